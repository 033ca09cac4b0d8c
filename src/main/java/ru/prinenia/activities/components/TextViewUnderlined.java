/*
 * Draws a label with a rule under it: a vertical layout with the text, a 10 px transparent spacer
 * and a 1 px full-width line. When the view is inflated from XML, its custom attributes set the
 * text, caps, color, size, bold style, asset font and whether the line shows. Each helper forwards
 * one attribute to the text view or the line.
 */
package ru.prinenia.activities.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.prinenia.R;
import ru.prinenia.Target;

public final class TextViewUnderlined extends LinearLayout implements Target {

    private final TextView text;
    private final View     line;

    public TextViewUnderlined(Context context) {
        this(context, null);
    }

    public TextViewUnderlined(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewUnderlined(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setGravity(Gravity.LEFT);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        text = new TextView(context);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The empty view only adds a fixed 10 px gap between the text and the line.
        addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, 10));

        line = new View(context);
        // The line's visibility depends only on its background color, which textUnderline sets.
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        // A view created in code gets no attributes, so none of the helpers run: the text keeps
        // the TextView defaults and the line keeps no background.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewUnderlined);
            text(a.getText(R.styleable.TextViewUnderlined_text));
            textAllCaps(a.getBoolean(R.styleable.TextViewUnderlined_allCaps, false));
            textColor(a.getColor(R.styleable.TextViewUnderlined_textColor, Color.YELLOW));
            // getDimension returns pixels already scaled for the screen, which is why textSize
            // applies them as px. Example: 16sp at scaled density 2 gives 32 px; the default 14
            // stays 14 px on every screen.
            textSize(a.getDimension(R.styleable.TextViewUnderlined_textSize, 14));
            textStyle(a.getText(R.styleable.TextViewUnderlined_textStyle));
            textFont(a.getText(R.styleable.TextViewUnderlined_textTypeface));
            textUnderline(a.getBoolean(R.styleable.TextViewUnderlined_textUnderline, true));
            // The TypedArray goes back to the system here, so every read must come before this
            // call.
            a.recycle();
        }
    }

    private void text(CharSequence value) {
        text.setText(value);
    }

    private void textAllCaps(boolean value) {
        text.setAllCaps(value);
    }

    private void textColor(int value) {
        text.setTextColor(value);
    }

    private void textSize(float value) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
    }

    private void textStyle(CharSequence value) {
        if (value != null) {
            // Only the exact value "bold" has an effect; any other style, or none, keeps the
            // current typeface.
            if ("bold".equals(value.toString())) {
                text.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    private void textFont(CharSequence value) {
        if (value != null) {
            // The attribute value is used as a path inside the app's assets, and the font loaded
            // from it replaces the text view's typeface.
            text.setTypeface(Typeface.createFromAsset(getContext().getAssets(), value.toString()));
        }
    }

    private void textUnderline(boolean underlined) {
        // Underline on paints the line white; off makes it transparent, so the 1 px line still
        // takes up its space.
        if ( underlined ) {
            line.setBackgroundColor(Color.WHITE);
        }
        else {
            line.setBackgroundColor(Color.TRANSPARENT);
        }
    }

}
