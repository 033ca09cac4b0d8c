/*
 * Downloads the client list in pages and then shows it. loadData builds the request URL from the
 * paging and sync fields of the "Client" Info record and starts a Task. onTaskClients saves each
 * non-empty page and asks for the next one. When a page comes back empty, it binds ClientsAdapter
 * to the list. The loadInProcess flag keeps only one request running at a time.
 */
package ru.prinenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import ru.prinenia.Debug;
import ru.prinenia.ListAdapters.ClientsAdapter;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.Task;
import ru.prinenia.db.Client;
import ru.prinenia.db.Info;

public final class ClientsActivity extends NaviActivity implements Target {
	/**
	 * Page size, sent as per_page on every request.
	 */
	private static final int PER_PAGE = 50;
	protected static final String TAG = "clients";
	/**
	 * Set while a request is running and cleared in onTaskClients, so repeated calls to loadData
	 * start no second request.
	 */
	private boolean loadInProcess;

	/**
	 * Replaces the calling screen instead of stacking on top of it.
	 */
	protected static void invoke(MyActivity context) {
		context.startActivity(new Intent(context, ClientsActivity.class));
		context.finish();
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		onCreate(bundle, R.layout.clients);

		setCoolTitle("Клиенты");
		setMeOnClick(R.id.imgBtnExit);

		loadData();
		resetMenu(TAG, bundle);
	}

	private void loadData() {
		if (!loadInProcess) {
			loadInProcess = true;

			Info info = Info.get("Client");
			StringBuilder sb = new StringBuilder("/admin/clients.json");
			// The base path has no '?', so the first parameter added gets '?' and every later one
			// gets '&'. For example, from_id 10 with no updated_since gives
			// /admin/clients.json?from_id=10&per_page=50.
			if (info.from_id != null)
				sb.append((sb.indexOf("?") > 0) ? "&from_id=" : "?from_id=")
						.append(info.from_id);

			if (info.updated_since != null)
				sb.append((sb.indexOf("?") > 0) ? "&updated_since=" : "?updated_since=")
						.append(info.updated_since);
			sb.append((sb.indexOf("?") > 0) ? "&per_page=" : "?per_page=")
					.append(PER_PAGE);

			Task.run(this, makeUrl(sb.toString()), TAG, null, "", subdomen());
		}
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuItem:
			onMenuItemClick(v);
			break;
		case R.id.imgBtnExit:
			menuToggle();
			break;
		case R.id.accounts_btn:
			onAccountsBtnClick();
			break;
		}
	}

	@Override
	public final void onTaskSuccess(@NonNull Task task,
			@NonNull String taskType) {
	}

	@Override
	public final void onTaskError(@NonNull Task task) {
	}

	@Override
	public final void onTaskClients(@NonNull Task task) {
		// The flag is cleared first so that the loadData call below gets past its guard and
		// requests the next page.
		loadInProcess = false;
		try {
			Client.Set set = new Client.Set(task.getTaskAnswer());
			// A non-empty page is stored and followed by another request, which reads the Info
			// record again. Only an empty page ends the loop and fills the list.
			if (set.size() > 0) {
				set.createOrUpdate();
				loadData();
			} else {
				Debug.trace("Data saved ok");
				ListView lv = (ListView) findViewById(R.id.list);
				lv.setAdapter(new ClientsAdapter(this));
			}
		} catch (Throwable x) {
			// Parse or save failures are only logged. The list is not filled, but the flag is
			// already cleared.
			x.printStackTrace();
		}
	}

}
