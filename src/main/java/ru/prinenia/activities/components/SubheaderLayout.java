/*
 * Shows a heading strip: a light-background vertical layout with 10 px padding that centres one
 * brown, all-caps text view; setText is the only way to change the text.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class SubheaderLayout extends LinearLayout implements Target {

    private final TextView text;

    public SubheaderLayout(Context context) {
        this(context, null);
    }

    public SubheaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubheaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundColor(getResources().getColor(R.color.light_bg));
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        setPadding(10, 10, 10, 10);

        text = new TextView(context);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        text.setTextColor(getResources().getColor(R.color.brown_text));
        // All caps changes only how the text is drawn; the string stored by setText keeps its
        // case.
        text.setAllCaps(true);
    }

    public void setText(String s) {
        text.setText(s);
    }

}
