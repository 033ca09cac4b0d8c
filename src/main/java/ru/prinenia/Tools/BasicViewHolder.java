/*
 * Base for holders that inflate one layout at construction and look up child views only within
 * that root.
 */
package ru.prinenia.Tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import ru.prinenia.Target;

public abstract class BasicViewHolder implements Target {
  
  private final View root;

  protected BasicViewHolder(Context context, int resource) {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    root = inflater.inflate(resource, null);
    // The tag lets code holding only the view get this holder back.
    root.setTag(this);
  }

  @NonNull
  public final View getView() {
    return root; 
  }

  protected final View findViewById(int resource) {
    return root.findViewById(resource);
  }
}
