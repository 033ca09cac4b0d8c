// Stand-in for outside code that no registry serves: the cover-flow carousel. A plain horizontal
// strip of the adapter's views that snaps the nearest one to the centre, reports that settled
// position through onScrolledToPosition, reports onScrolling while it moves, and passes taps on
// to the OnItemClickListener (with a null parent, since this is no AdapterView).
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * This stub passes attrs only to HorizontalScrollView and reads none of the carousel's own styling
 * attributes, which the library uses to size and scale its covers.
 */
public class FeatureCoverFlow extends HorizontalScrollView {

    public interface OnScrollPositionListener {
        void onScrolledToPosition(int position);

        void onScrolling();
    }

    private static final int SETTLE_DELAY_MS = 100;

    private final LinearLayout row;
    private Adapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private OnScrollPositionListener scrollPositionListener;
    private boolean touching;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (touching || row.getChildCount() == 0) return;
            final int pos = centredPosition();
            final View child = row.getChildAt(pos);
            final int before = getScrollX();
            scrollTo(child.getLeft() + child.getWidth() / 2 - getWidth() / 2, 0);
            // A moved strip settles again from onScrollChanged.
            if (getScrollX() == before && scrollPositionListener != null)
                scrollPositionListener.onScrolledToPosition(pos);
        }
    };

    public FeatureCoverFlow(Context context) {
        this(context, null);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        scrollPositionListener = listener;
    }

    /**
     * Each adapter item is laid out once, end to end, so the strip stops at the first and last
     * item, unlike the library's carousel, which loops round endlessly.
     */
    private void fill() {
        row.removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int pos = i;
            final View v = adapter.getView(i, null, row);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(null, view, pos, adapter.getItemId(pos));
                }
            });
            row.addView(v);
        }
        scheduleSettle();
    }

    private int centredPosition() {
        final int centre = getScrollX() + getWidth() / 2;
        int best = 0;
        for (int i = 1; i < row.getChildCount(); i++) {
            final View c = row.getChildAt(i), b = row.getChildAt(best);
            if (Math.abs(c.getLeft() + c.getWidth() / 2 - centre) < Math.abs(b.getLeft() + b.getWidth() / 2 - centre))
                best = i;
        }
        return best;
    }

    private void scheduleSettle() {
        removeCallbacks(settle);
        postDelayed(settle, SETTLE_DELAY_MS);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half a screen of room at both ends lets the first and last views reach the centre.
        row.setPadding(w / 2, 0, w / 2, 0);
        scheduleSettle();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollPositionListener != null) scrollPositionListener.onScrolling();
        scheduleSettle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        touching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        if (!touching) scheduleSettle();
        return super.onTouchEvent(ev);
    }
}
