/*
 * Wrappers around org.json where each try block catches any Throwable, prints its stack trace and
 * returns a fallback instead of throwing. The fallback is null for the parsers and the getters
 * without a default, the given default for the others, and the argument itself for put. Callers
 * must check results for null.
 */
package ru.prinenia.Tools;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.Target;

public abstract class JSON implements Target {

  @NonNull
  public static JSONObject new_JSONObject() {
    return new JSONObject();
  }

  public static JSONObject new_JSONObject(String content) {
    // Stays null when parsing fails, so bad content yields null rather than an exception.
    JSONObject json = null;
    try {
      json = new JSONObject(content);
    } catch (Throwable x) { x.printStackTrace(); }
    return json;
  }

  public static JSONArray new_JSONArray() {
    JSONArray json = null;
    try {
      json = new JSONArray();
    } catch (Throwable x) { x.printStackTrace(); }
    return json;
  }
  
  public static JSONArray new_JSONArray(String content) {
    JSONArray json = null;
    try {
      json = new JSONArray(content);
    } catch (Throwable x) { x.printStackTrace(); }
    return json;
  }

  public static JSONArray getJSONArray(JSONObject json, String key) {
    JSONArray res = null;
    try {
      // Null here means either the key is missing or its value is not an array.
      res = json.getJSONArray(key);
    } catch (Throwable x) { x.printStackTrace(); }
    return res;
  }

  public static String getString(JSONObject json, String key) {
    String res = null;
    try {
      res = json.getString(key);
    } catch (Throwable x) { x.printStackTrace(); }
    return res;
  }

  public static JSONArray put(JSONArray json, Object value) {
    try {
      json.put(value);
    } catch (Throwable x) { x.printStackTrace(); }
    return json;
  }

  public static JSONObject put(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (Throwable x) { x.printStackTrace(); }
    return json;
  }

  public static int getInt(JSONObject json, String key, int def) {
    // def survives when the key is missing or the value can't be read as an int.
    int res = def;
    try {
      res = json.getInt(key);
    } catch (Throwable x) { x.printStackTrace(); }
    return res;
  }

  public static String getStringNoNull(JSONObject json, String key, String def) {
    // A stored value can come back as the text "null", so that text is treated like a missing one:
    // with def "x", "null" becomes "x".
    String res = getString(json, key, def);
    if (res == null || "null".equals(res))
      res = def;
    return res;
  }

  public static String getString(JSONObject json, String key, String def) {
    try {
      // Checking has() first lets a missing key return def without an exception being thrown and
      // logged.
      if (json.has(key))
          return json.getString(key);
    } catch (Throwable x) { x.printStackTrace(); }
    return def;
  }

  // Returns the value mapped by name if it exists and is a boolean or can be coerced to a boolean. 
  // Returns def otherwise.
  public static boolean getBoolean(JSONObject json, String key, boolean def) {
    try {
      if (json.has(key))
          return json.getBoolean(key);
    } catch (Throwable x) { x.printStackTrace(); }
    return def;
  }
}
