/*
 * Shows shop statistics for today, the week and the month. loadData requests dashboard.json and
 * switches to the loading layout. onTaskDashboard then shows the dashboard layout and fills nine
 * statistic widgets, each with a value and a percent change. Exactly one of the loading, info,
 * error and dashboard layouts is visible at a time. On errors, 401 and 404 answers to ordinary
 * requests log the user out, failures of GCM registration tasks are mostly ignored, and any other
 * error shows a retry message.
 */
package ru.prinenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import ru.prinenia.Debug;
import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;
import ru.prinenia.Tools.JSON;
import ru.prinenia.activities.components.SubheaderLayout;

// Панель
public final class DashboardActivity extends NaviActivity implements Target, AsyncTaskManager.OnTaskCompleteListener {
	protected static final String TAG = "dashboard";
	/**
	 * True between the start of a dashboard request and its success or non-GCM error. It stops
	 * overlapping requests from refresh and from taps on the info layout.
	 */
	private boolean loadInProcess;

	// Загружаем Dashboard
	// ------------------------------------------------------------------------------------------
	protected static void invoke(MyActivity context) {
		context.startActivity(new Intent(context, DashboardActivity.class));
		context.finish();
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		onCreate(bundle, R.layout.dashboard);

		setMeOnClick(R.id.imgBtnExit);
		setMeOnClick(R.id.info_layout);
		setCoolTitle("Показатели");
		((SubheaderLayout) findViewById(R.id.h_today)).setText("СЕГОДНЯ");
		((SubheaderLayout) findViewById(R.id.h_week)).setText("НЕДЕЛЯ");
		((SubheaderLayout) findViewById(R.id.h_month)).setText("МЕСЯЦ");

		loadData();
		getOrderFilters();
		resetMenu(TAG, bundle);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Push registration is repeated each time the screen returns to the foreground.
		registerAllInGCM();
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
		case R.id.info_layout:
			// The info layout carries the error message, so tapping it retries the load.
			loadData();
			break;
		}
	}

	@Override
	public final void onRefresh() {
		super.onRefresh();
		if (loadInProcess == false) {
			loadData();
		}
	}

	/**
	 * Reads data[name][param] as text. A missing section or key, or any other failure, is logged
	 * and yields an empty string, so the widget shows a blank.
	 */
	private String getString(JSONObject data, String name, String param) {
		String val = "";
		try {
			JSONObject jsonObj = (JSONObject) data.get(name);
			val = jsonObj.getString(param);
		} catch (Throwable x) {
			x.printStackTrace();
		}
		return val;
	}

	/**
	 * Like getString, but the number is formatted as a percentage by prepareConversion.
	 */
	private String getConversion(JSONObject data, String name, String param) {
		String val = "";
		try {
			JSONObject jsonObj = (JSONObject) data.get(name);
			double num = jsonObj.getDouble(param);
			val = prepareConversion(num);
		} catch (Throwable x) {
			x.printStackTrace();
		}
		return val;
	}

	/**
	 * Like getString, but the number is formatted as a signed change by prepareDiff.
	 */
	private String getDiff(JSONObject data, String name, String param) {
		String val = "";
		try {
			JSONObject jsonObj = (JSONObject) data.get(name);
			double num = jsonObj.getDouble(param);
			val = prepareDiff(num);
		} catch (Throwable x) {
			x.printStackTrace();
		}
		return val;
	}

	/* После получения успешного результата */
	@Override
	public final void onTaskSuccess(@NonNull Task task, String taskType) {
	}

	@Override
	public final void onTaskDashboard(@NonNull Task task) {
		loadInProcess = false;

		// Switches from whatever layout is showing to the statistics, before the answer is parsed.
		gone(R.id.loading_layout);
		gone(R.id.info_layout);
		gone(R.id.errorLayout);
		visible(R.id.dashboardLayout);

		// Rows 1–3 show the day, 4–6 the week and 7–9 the month. Each row gives visits, orders and
		// conversion, and each value comes with its *_percent change.
		JSONObject data = JSON.new_JSONObject(task.getTaskAnswer());

		this.findStatistic(R.id.stat1).setText("ВИЗИТОВ",
				getString(data, "day", "visits"),
				getDiff(data, "day", "visits_percent"));
		this.findStatistic(R.id.stat2).setText("ЗАКАЗОВ",
				getString(data, "day", "orders"),
				getDiff(data, "day", "orders_percent"));
		this.findStatistic(R.id.stat3).setText("КОНВЕРСИЯ",
				getConversion(data, "day", "conversion"),
				getDiff(data, "day", "conversion_percent"));
		this.findStatistic(R.id.stat4).setText("ВИЗИТОВ",
				getString(data, "week", "visits"),
				getDiff(data, "week", "visits_percent"));
		this.findStatistic(R.id.stat5).setText("ЗАКАЗОВ",
				getString(data, "week", "orders"),
				getDiff(data, "week", "orders_percent"));
		this.findStatistic(R.id.stat6).setText("КОНВЕРСИЯ",
				getConversion(data, "week", "conversion"),
				getDiff(data, "week", "conversion_percent"));
		this.findStatistic(R.id.stat7).setText("ВИЗИТОВ",
				getString(data, "month", "visits"),
				getDiff(data, "month", "visits_percent"));
		this.findStatistic(R.id.stat8).setText("ЗАКАЗОВ",
				getString(data, "month", "orders"),
				getDiff(data, "month", "orders_percent"));
		this.findStatistic(R.id.stat9).setText("КОНВЕРСИЯ",
				getConversion(data, "month", "conversion"),
				getDiff(data, "month", "conversion_percent"));

		showRateDialogIfNeed();
	}

	@Override
	public final void onTaskError(@NonNull Task task) {
		// A 401 answer to an unregister task is ignored. For a registration task on a subdomain
		// other than the current one, that subdomain is dropped locally. Any other 401 logs the
		// user out.
		if (task.getTaskResult_httpStatus() == SC_UNAUTHORIZED_401) {
			if (task.isGCM_UNREG()) {
				this.noop();
			} else if (task.isGCM_REG()
					&& task.getTaskResult_subdomen().equals(subdomen()) == false) {
				// Если пытались зарегистрировать, а домен уже удалён из
				// учётки, то удаляем его из списка локально, дабы не делать
				// лишний запрос
				delSubdomenFromList(task.getTaskResult_subdomen());
			} else {
				LoginActivity.unlogin(this);
			
			}
		} else if (task.getTaskResult_httpStatus() == SC_NOT_FOUND_404) {
			// A 404 answer logs out only for non-GCM tasks.
			if (task.isGCM_REG() || task.isGCM_UNREG()) {
				this.noop();
			} else {
				LoginActivity.unlogin(this);
			}
		} else if (task.isGCM_REG() || task.isGCM_UNREG()) {
			// Other failures of GCM tasks leave the screen and the flag unchanged.
			this.noop();
		} else {
			Debug.trace("DashBoardActivity error");
			// Clearing the flag lets a tap on the info message, or a refresh, start a new load.
			loadInProcess = false;
			showInfoWindow("Ошибка соединения");
		}
	}

	private void loadData() {
		if (loadInProcess == false) {
			loadInProcess = true;
			// The request is started before the layouts switch to the loading indicator.
			Task.run(this, makeUrl("/admin/dashboard.json"), TAG, null, "", subdomen());

			this.gone(R.id.info_layout);
			this.gone(R.id.dashboardLayout);
			this.gone(R.id.errorLayout);
			this.visible(R.id.loading_layout);
		}
	}

	private void showInfoWindow(String message) {
		gone(R.id.loading_layout);
		gone(R.id.errorLayout);
		gone(R.id.dashboardLayout);
		visible(R.id.info_layout);

		setText(R.id.info_text, message);
	}

	/**
	 * Exact 0 and 100 print with no decimals. Other values get one decimal place in the default
	 * locale, for example 12.345 becomes "12.3%" and 0 becomes "0%".
	 */
	private String prepareConversion(double num) {
		String s = (num == 0) ? "0" : ((num == 100) ? "100" : String.format(
				"%.1f", num));
		return s + "%";
	}

	/**
	 * Rounds to a whole percent and adds a '+' for growth. For example, 4.6 becomes "+5%" and -2.4
	 * becomes "-2%". Anything that rounds to 0, such as 0.4, gives an empty string, so no change
	 * is shown.
	 */
	private String prepareDiff(double numD) {
		long num = Math.round(numD);
		String s = "";
		if (num != 0) {
			if (num > 0)
				s += "+";
			s += Long.toString(num);
			s += "%";
		}
		return s;
	}
}
