/*
 * Shows one statistic as three stacked, centred lines: a small brown title, a large bold lime
 * value and a small grey third line. The views are built and added once in the constructor, and
 * setText only replaces their text.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class StatisticCell extends LinearLayout implements Target {

    /**
     * These three are assigned in the constructor, so setText can run any time after construction.
     */
    private final TextView titleView, valueView, prcntView;

    public StatisticCell(Context context) {
        this(context, null);
    }

    public StatisticCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatisticCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This gives the value line a 5 px gap above it; the title and third line use plain
        // wrap-content params with no margin.
        ViewGroup.MarginLayoutParams valueParams = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = 5;

        setOrientation(VERTICAL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        titleView = title();
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        valueView = value();
        addView(valueView, valueParams);

        prcntView = prcnt();
        addView(prcntView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Arguments go in display order from top to bottom: text1 into the title, text2 into the
     * value, text3 into the third line.
     */
    public void setText(@NonNull String text1, @NonNull String text2, @NonNull String text3) {
        titleView.setText(text1);
        valueView.setText(text2);
        prcntView.setText(text3);
    }

    private TextView title() {
        final TextView tv = new TextView(getContext());
        tv.setTextColor(getResources().getColor(R.color.brown_text));
        // setTextSize(float) uses sp, so these sizes scale with the user's font setting: 10 for
        // the title, 28 for the value and 12 for the third line.
        tv.setTextSize(10);
        return tv;
    }

    private TextView value() {
        final TextView tv = new TextView(getContext());
        tv.setTextColor(getResources().getColor(R.color.lime_text));
        tv.setTextSize(28);
        tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    private TextView prcnt() {
        final TextView tv = new TextView(getContext());
        tv.setTextColor(getResources().getColor(R.color.dark_gray_text));
        tv.setTextSize(12);
        return tv;
    }

}
