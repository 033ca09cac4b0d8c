/*
 * Builds in code a hidden, clickable panel on the info background colour. It centres one 18 sp
 * text view, which has no text here and is reached through its id.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class InfoLayout extends LinearLayout implements Target {

    public InfoLayout(Context context) {
        this(context, null);
    }

    public InfoLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Fixed ids are how findViewById finds the panel and its text view.
        setId(R.id.info_layout);
        setBackgroundColor(getResources().getColor(R.color.info_bg));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // The panel stays hidden until a caller changes its visibility, and while it shows it
        // takes touches meant for views behind it.
        setVisibility(GONE);

        addView(createTextView());
    }

    private View createTextView() {
        final TextView tv = new TextView(getContext());
        tv.setId(R.id.info_text);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.custom_text));
        tv.setTextSize(18);
        return tv;
    }

}
