package ru.prinenia.Tools;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.Closeable;
import java.net.URLEncoder;
import java.util.Locale;

import ru.prinenia.Files.Login;
import ru.prinenia.Target;

public abstract class Util implements Target {

  /**
   * Returns the index of the first match. Elements must be non-null; a null key never matches and
   * yields def.
   */
  public static int findInStringArray(
      @NonNull String[] arr, String key, int def) {

    for (int i=0; i<arr.length; i++) {
      if (arr[i].equals(key)) {
        return i;
      }
    }
    return def;
  }

  /**
   * Form-style encoding, so spaces become '+'. Any exception yields "", which cannot be told apart
   * from empty input.
   */
  public static String encodeUtf8(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (Throwable x) {
      x.printStackTrace();
      return "";
    }
  }

  public static String noempty(String s, String def) {
    return !isEmpty(s)? s : def;
  }

  public static String nonull(String s) {
    return s==null? "" : s;
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Every exception is swallowed, including the NullPointerException from a null argument.
   */
  public static void close(Closeable closeable) {
    try {
      closeable.close();
    } catch (Throwable e) {
    }
  }

  public static void close(Cursor cursor) {
    try {
      cursor.close();
    } catch (Throwable e) {
    }
  }

  public static TextView findTextViewById(View v, int id) {
    return (TextView) v.findViewById(id);
  }

  public static Button findButtonById(View v, int id) {
    return (Button) v.findViewById(id);
  }

  /**
   * Throws if no view with this id exists under v or it is not a TextView.
   */
  public static void setText(View v, int id, String data) {
    findTextViewById(v, id).setText(data);
  }

  // lower-cases the domain and strips a leading "www."
  public static String normalizeDomain(String s) {
    s = s.toLowerCase(Locale.ROOT);
    if (s.startsWith("www.")) s = s.substring(4);
    return s;
  }

  /**
   * Listener that does nothing, for dialog buttons that only need to dismiss.
   */
  public static DialogInterface.OnClickListener empty() {
    return new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int whichButton) {
        }
    };
  }

  @NonNull
  public static String getCurrencyName() {
    return getCurrencyName(Login.getLoginData().getCurrencyCode());
  }

  @NonNull
  private static String getCurrencyName(String code) {
    if (isEmpty(code)) return "руб.";
    switch (code) {
      case "RUR": return "руб.";   // Russian rublel
      case "USD": return "$";     // US dollar
      case "UAH": return "грн.";  // Ukrainian hryvna
      case "KZT": return "тг.";   // Kazakhstani tengi
      case "BYR": return "Br";    // Belarusian rublel
      case "KGS": return "сом КР";    // Soms
      case "MDL": return "leu";   // Moldavan leu
      case "EUR": return "€";    // Euro
      case "CNY": return "￥";    // Chinese Yuan
      case "CAD": return "С$";     // Canadian dollar
      case "TRY": return "TL";    // Turkish lyra

      case "LVL": return "ls";    // Latvian Lats
      case "EEK": return "EEK";   // Estonian kroon
      case "LTL": return "Lt";    // Lithuanian Lit
      case "AMD": return "др.";   // Armenian dram
      case "GBP": return "£";    // English pound
      case "EGP": return "LE";    // Egyptian pound
      case "JPY": return "¥";    // Japanese yen
      case "TNB": return "฿";    // Thailand Baht
      case "TLS": return "₪";    // Iraelian shekel
      case "AZN": return "манат";  // Azerbaijan manat
      case "PLN": return "zł";    // Polish zloty
      default:    return "руб.";   // Russian rublel
    }
  }

  public static String fmtPriceWithCurrency(String value) {
    return fmtPriceWithCurrency(value, Login.getLoginData().getCurrencyCode());
  }

  /**
   * An empty code returns value unchanged, while an unknown code gets " руб." appended. A null
   * value becomes the text "null" once a symbol is added.
   */
  private static String fmtPriceWithCurrency(String value, String code) {
    if (!isEmpty(code)) {
      switch (code) {
        // USD and GBP are prefixed with no space ("$100"), EUR and CNY are prefixed with a space
        // ("€ 100"), and all others are suffixed with a space ("100 руб.").
        case "RUR": value += " руб."; break;  // Russian rublel
        case "USD": value = "$" + value; break;     // US dollar
        case "UAH": value += " грн."; break;  // Ukrainian hryvna
        case "KZT": value += " тг."; break;   // Kazakhstani tengi
        case "BYR": value += " Br"; break;    // Belarusian rublel
        case "KGS": value += " сом КР"; break;    // Soms
        case "MDL": value += " leu"; break;   // Moldavan leu
        case "EUR": value = "€ " + value; break;    // Euro
        case "CNY": value = "￥ " + value; break;    // Chinese Yuan
        case "CAD": value += " С$"; break;     // Canadian dollar
        case "TRY": value += " TL"; break;    // Turkish lyra

        case "JPY": value += " ¥"; break;            // Japanese yen
        case "EEK": value += " EEK"; break;   // Estonian kroon
        case "LTL": value += " Lt"; break;    // Lithuanian Lit
        case "AMD": value += " др."; break;   // Armenian dram
        case "GBP": value = "£"+value; break; // English pound без пробела
        case "LVL": value += " ls"; break;    // Latvian Lats
        case "EGP": value += " LE"; break;    // Egyptian pound
        case "TNB": value += " ฿"; break;             // Thailand Baht
        case "TLS": value += " ₪"; break;             // Iraelian shekel
        case "AZN": value += " манат"; break;     // Azerbaijan manat
        case "PLN": value += " zł"; break;            // Polish zloty
        default:    value += " руб."; break;   // Russian rublel
      }
    }
    return value;
  }
}
