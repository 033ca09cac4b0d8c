/*
 * Shows the clients returned by Client.load() as a list of names, one row per client. The list is
 * loaded once in the constructor and never reloaded by this adapter. Rows use the client's own id
 * as item id and a small holder that fills one name field.
 */
package ru.prinenia.ListAdapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.BasicViewHolder;
import ru.prinenia.activities.ClientsActivity;
import ru.prinenia.db.Client;

@SuppressWarnings("WeakerAccess")
public final class ClientsAdapter extends BaseAdapter implements Target
{
    private final List<Client> list;
    private final ClientsActivity context;

    public ClientsAdapter(@NonNull final ClientsActivity context) {
        this.context =  context;
        list = Client.load();
    }

    private ClientsActivity getContext() {
        return this.context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @NonNull
    @Override
    public Client getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the client's database id rather than the position, so ids stay stable when rows
        // shift.
        return list.get(position).getId();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null)
            convertView = new ViewHolder(getContext()).getView();
        // The cast expects every row view to carry its ViewHolder as tag; views made here come
        // from a fresh ViewHolder.
        return ((ViewHolder) convertView.getTag()).set(getItem(position));
    }

    private static final class ViewHolder extends BasicViewHolder
    {
        private final TextView name;

        private ViewHolder(final Context context) {
            super(context, R.layout.client_item);
            this.name = (TextView) findViewById(R.id.name);
        }

        /**
         * Returns the holder's root view so getView can return it directly.
         */
        @NonNull
        private View set(@NonNull final Client item) {
            this.name.setText(item.getName());
            return getView();
        }
    }
}
