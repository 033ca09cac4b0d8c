/*
 * Builds in code a hidden loading panel on the info background colour. It is a vertical, centred
 * layout with a spinning progress bar above an 18 sp caption, and it takes touches while shown.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class LoadingLayout extends LinearLayout implements Target {

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The fixed id lets other code find the panel and toggle its visibility.
        setId(R.id.loading_layout);
        setBackgroundColor(getResources().getColor(R.color.info_bg));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setVisibility(GONE);

        // The order of these two calls sets the stacking: the progress bar goes on top and the
        // caption below it.
        addView(createProgressBar());
        addView(createTextView());
    }

    private View createProgressBar() {
        final ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setId(R.id.progressBar2);
        // Wrap-content sizing keeps the spinner at its own default size, centred by the parent's
        // gravity.
        progressBar.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return progressBar;
    }

    private View createTextView() {
        final TextView textView = new TextView(getContext());
        textView.setId(R.id.title);
        textView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.custom_text));
        textView.setTextSize(18);
        // The caption is a literal rather than a resource, so it shows the same whatever the
        // device locale.
        textView.setText("Загрузка ...");
        return textView;
    }

}
