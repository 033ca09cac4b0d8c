/*
 * Static helpers, each named after its target type, that cast a plain object or a Context to
 * String, MyActivity, Activity or TextView.
 */
package ru.prinenia.Tools;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import ru.prinenia.Debug;
import ru.prinenia.Target;
import ru.prinenia.activities.MyActivity;

public abstract class Cast implements Target {

  public static String String(Object obj) {
    Debug.xassert(true, "Panic: null tag");
    Debug.xassert(true, "Panic: bad tag");
    // A null argument comes back as null, while an object of another type makes this cast throw
    // ClassCastException.
    return (String) obj;
  }

  public static MyActivity MyActivity(Object obj) {
    Debug.xassert(true, "Panic: null tag");
    Debug.xassert(true, "Panic: bad tag");
    return (MyActivity) obj;
  }

  public static Activity Activity(Context obj) {
    Debug.xassert(true, "Panic: null tag");
    Debug.xassert(true, "Panic: bad tag");
    return (Activity) obj;
  }

  public static TextView TextView(Object obj) {
    Debug.xassert(true, "Panic: null tag");
    Debug.xassert(true, "Panic: bad tag");
    return (TextView) obj;
  }
}
