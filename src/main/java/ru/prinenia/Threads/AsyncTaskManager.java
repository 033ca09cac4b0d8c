/*
 * Starts one Task on the shared thread pool and passes its outcome to a listener callback chosen
 * by the task type. Task.run creates one manager per task. The constructor registers the manager
 * as the task's tracker, then runTask trims the shared running list and executes the task. When
 * the task ends, Task calls onComplete, which picks the callback and drops the task reference. All
 * managers share a static per-URL status table, and Task frees a URL's entry when it finishes or
 * is cancelled.
 */
package ru.prinenia.Threads;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.Properties;

import ru.prinenia.Target;

/**
 * Объект для управления потоками
 */
public final class AsyncTaskManager implements Target {
	/**
	 * When Task.running holds more than this many entries, cleanImageTasks evicts one
	 * image-loading task each time a new task starts.
	 */
	private static final int MAX_RUNNING = 50;
	/**
	 * Maps a URL to a status text. A URL whose value is "Running" is not started again, and
	 * urlFree resets the value to an empty string.
	 */
	private static final Properties urlProcessing = new Properties();
	/**
	 * Stays null when the constructor skipped the start, and is set back to null by onComplete.
	 */
	private Task mAsyncTask;
	@NonNull
	private final OnTaskCompleteListener listener;

	/**
	 * Колбэк
	 */
	public interface OnTaskCompleteListener {

		void onTaskError(@NonNull Task task);

		void onTaskSuccess(@NonNull Task task, @NonNull String taskType);

		void onTaskDashboard(@NonNull Task task);

		void onTaskCurrencyCode(@NonNull Task task);

		void onTaskOrderViews(@NonNull Task task);

		void onTaskAccountInfo(@NonNull Task task);

		void onTaskBillingInfo(@NonNull Task task);

		void onTaskDeliveryVariants(@NonNull Task task);

		void onTaskProduct(@NonNull Task task);

		void onTaskProductChars(@NonNull Task task);

		void onTaskProductImages(@NonNull Task task);

		void onTaskPaymentGateways(@NonNull Task task);

		void onTaskOrderFields(@NonNull Task task);

		void onTaskAccountCountries(@NonNull Task task);

		void onTaskClients(@NonNull Task task);
	}

	/**
	 * Создает новый объект для управления потоками и запускает задачу,
	 * если по её адресу задача ещё не выполняется
	 */
	public AsyncTaskManager(@NonNull OnTaskCompleteListener listener, @NonNull Task task) {
		this.listener = listener;
		// The default "" keeps an unknown URL startable. When the start is skipped, this manager
		// never calls the listener.
		if (!urlProcessing.getProperty(task.getTaskResult_url(), "").equals("Running")) {
			mAsyncTask = task;
			// The tracker is set before execution so that onPostExecute has a manager to report
			// to.
			mAsyncTask.setProgressTracker(this);
			runTask();
		}
	}

	/**
	 * Событие окончания загрузки
	 * @param wasSuccess True, если задание удалось
	 */
    public void onComplete(Task task, boolean wasSuccess) {
		if (wasSuccess) {
			// Types without a dedicated callback, such as CATALOG or LOGIN, fall through to
			// onTaskSuccess along with their type string.
			switch (task.getTaskType()) {
				case Task.DASHBOARD:
					listener.onTaskDashboard(task);
					break;
				case Task.GET_CURRENCY:
					listener.onTaskCurrencyCode(task);
					break;
				case Task.ORDER_VIEWS:
					listener.onTaskOrderViews(task);
					break;
				case Task.PRODUCT:
					listener.onTaskProduct(task);
					break;
				case Task.DETAIL_PRODUCT_CHAR:
					listener.onTaskProductChars(task);
					break;
				case Task.DETAIL_PRODUCT_IMGS:
					listener.onTaskProductImages(task);
					break;
				case Task.ACCOUNT_INFO:
					listener.onTaskAccountInfo(task);
					break;
				case Task.BILLING_INFO:
					listener.onTaskBillingInfo(task);
					break;
				case Task.PAYMENT_GATEWAYS:
					listener.onTaskPaymentGateways(task);
					break;
				case Task.FIELDS:
					listener.onTaskOrderFields(task);
					break;
				case Task.DELIVERY_VARIANTS:
					listener.onTaskDeliveryVariants(task);
					break;
				case Task.ACCOUNT_COUNTRIES:
					listener.onTaskAccountCountries(task);
					break;
				case Task.CLIENTS:
					listener.onTaskClients(task);
					break;
				default:
					listener.onTaskSuccess(task, task.getTaskType());
					break;
			}
		}
		else listener.onTaskError(task);
		mAsyncTask = null;
	}

	public static void urlFree(String url) {
		// The entry is kept with an empty value, which the constructor treats the same as an
		// absent one.
		urlProcessing.put(url, "");
	}

	private void runTask() {
		// Eviction runs before the add, so the task being started can never be the one evicted.
		cleanImageTasks();
		Task.running.add(mAsyncTask);
		try {
			mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Throwable x) {
			x.printStackTrace();
			// A task the pool refuses is reported as failed, so its listener still hears of it.
			Task.running.remove(mAsyncTask);
			urlFree(mAsyncTask.getTaskResult_url());
			onComplete(mAsyncTask, false);
		}
	}

	/**
	 * Выкидываем один из потоков для загрузки изображений
	 */
	private void cleanImageTasks() {
		// Example: with 51 running, indexes 0 to 45 are scanned and the five newest are left
		// alone. The first image task found is removed, its URL freed and the task cancelled; at
		// most one is evicted per call.
		if (Task.running.size() > MAX_RUNNING) {
			for (int i = 0; i < Task.running.size() - 5; i++)
				if (Task.running.get(i).getTaskType().equals(Task.DETAIL_PRODUCT_IMGS)) {
					Task task = Task.running.remove(i);
					AsyncTaskManager.urlFree(task.getTaskResult_url());
					// Task.onCancelled then repeats the URL free and list removal, which have no
					// further effect.
					task.cancel(true);
					return;
				}
		}
	}

}
