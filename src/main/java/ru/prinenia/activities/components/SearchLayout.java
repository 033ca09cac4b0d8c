/*
 * Builds in code a hidden search bar on the top background. The outer horizontal layout holds a
 * grey inner row with a text field that stretches and a fixed-size search button to its right.
 * Both children carry ids, so other code reads the query and attaches the click handler through
 * findViewById.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class SearchLayout extends LinearLayout implements Target {

    public SearchLayout(Context context) {
        this(context, null);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        setId(R.id.searchLayout);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        setClickable(true);
        // Padding is in pixels: 1 above and 5 below the inner row, none at the sides.
        setPadding(0, 1, 0, 5);

        // Match-parent width makes the inner row span the whole bar, so the weighted field below
        // has the full width to share out.
        final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        marginParams.setMargins(0, 0, 0, 0);

        addView(searchLayout(), marginParams);
    }

    private View searchLayout() {
        final LinearLayout layoutSearch = new LinearLayout(getContext());
        layoutSearch.setOrientation(LinearLayout.HORIZONTAL);
        layoutSearch.setGravity(Gravity.CENTER);
        layoutSearch.setClickable(true);
        layoutSearch.setPadding(0, 0, 0, 0);
        layoutSearch.setBackgroundColor(0xFF717171);

        // Zero width with weight 1 gives the field all space the button leaves. Example: a 480 px
        // row with the button at its 71 px minimum leaves the field 409 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        layoutParams.topMargin = 0;
        layoutSearch.addView(searchText(), layoutParams);

        // Match-parent height stretches the button to the row's height, which the field sets.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = 0;
        layoutSearch.addView(searchRunBtn(), layoutParams);

        return layoutSearch;
    }

    private View searchText() {
        final EditText editText = new EditText(getContext());
        editText.setId(R.id.searchText);
        editText.setBackgroundColor(getResources().getColor(R.color.main_bg));
        editText.setTextSize(14);
        editText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        return editText;
    }

    private View searchRunBtn() {
        final Button button = new Button(getContext());
        button.setId(R.id.searchRunBtn);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_btn));
        // These minimums are raw pixels, so the button looks smaller on denser screens; longer
        // text makes it wider.
        button.setMinHeight(31);
        button.setMinWidth(71);
        button.setTextColor(0xFF222222);
        button.setText("Поиск");
        button.setTextSize(14);
        return button;
    }

}
