/*
 * Shows a list of carousel items as rows that each hold a title and an image. getView reuses the
 * recycled row the list view passes in, or builds a new ViewHolder, then takes the holder from the
 * row's tag and binds the item at that position. The list is stored by reference, so changes to it
 * show on the next getCount or getView call.
 */
package ru.prinenia.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.BasicViewHolder;

public final class CoverFlowAdapter extends BaseAdapter implements Target {

    private final Context context;
    private final List<? extends CarouselItem> items;

    public CoverFlowAdapter(@NonNull Context context, @NonNull List<? extends CarouselItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * A row needs a title and an image; the drawable is read only when getBitmap returns null.
     */
    public interface CarouselItem {
        String getTitle();

        Bitmap getBitmap();

        Drawable getDrawable();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to the same item only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The cast needs each row's tag to be its ViewHolder, so a recycled view handed in must be
        // one this adapter built.
        return ((ViewHolder) (view != null ? view : new ViewHolder(context).getView())
                .getTag())
                .set(items.get(position));
    }

    private static final class ViewHolder extends BasicViewHolder {

        private final TextView text;
        private final ImageView image;

        private ViewHolder(Context context) {
            super(context, R.layout.item_coverflow);
            text = (TextView) findViewById(R.id.label);
            image = (ImageView) findViewById(R.id.image);
        }

        private View set(CarouselItem item) {
            text.setText(item.getTitle());
            final Bitmap bmp = item.getBitmap();
            // A null bitmap falls back to the drawable; a null drawable clears the image, so an
            // old picture never lingers on a reused row.
            if (bmp != null)
                image.setImageBitmap(bmp);
            else
                image.setImageDrawable(item.getDrawable());
            return getView();
        }

    }

}
