/*
 * Builds a hidden error panel in code: a clickable, vertically centred layout on the error
 * background that holds one bold, yellow, 18 sp text view. No text is set here; the view starts
 * empty and is reached through its id.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class ErrorLayout extends LinearLayout implements Target {

    public ErrorLayout(Context context) {
        this(context, null);
    }

    public ErrorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Fixed ids let findViewById locate the panel and its text view; two panels in one
        // hierarchy would carry the same ids.
        setId(R.id.errorLayout);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.error_bg));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // Being clickable, the panel takes touches once shown, so views behind it do not react; it
        // starts GONE until a caller shows it.
        setClickable(true);
        setVisibility(GONE);

        addView(createTextView());
    }

    private View createTextView() {
        final TextView tv = new TextView(getContext());
        tv.setId(R.id.errorView);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.custom_text));
        tv.setTextSize(18);

        // This runs after the resource color, so the text ends up yellow.
        tv.setTextColor(Color.YELLOW);
        tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

}
