package ru.prinenia.data;

import android.support.annotation.NonNull;

import ru.prinenia.Target;
import ru.prinenia.Threads.AsyncTaskManager;
import ru.prinenia.Threads.Task;

/**
 * Общее для данных аккаунта: каждый объект сам грузит свой адрес https://<subdomen>/admin/...
 * и разбирает ответ на главном потоке, заполняя себя на месте. До ответа (и после ошибки)
 * объект остаётся пустым.
 */
abstract class AccountData implements Target, AsyncTaskManager.OnTaskCompleteListener {

    /**
     * Called at the end of the subclass constructor, once its fields exist.
     */
    protected final void load(String subdomen, String path, @NonNull String taskType) {
        Task.run(this, "https://" + subdomen + path, taskType, null, null, subdomen);
    }

    /**
     * Разбор ответа сервера. Runs on the main thread.
     */
    protected abstract void parse(@NonNull String answer);

    // Each object runs one task, so whichever of these callbacks comes is its own answer.
    @Override public final void onTaskCurrencyCode(@NonNull Task task) { parse(task.getTaskAnswer()); }

    @Override public final void onTaskOrderViews(@NonNull Task task) { parse(task.getTaskAnswer()); }

    @Override public final void onTaskBillingInfo(@NonNull Task task) { parse(task.getTaskAnswer()); }

    @Override public final void onTaskDeliveryVariants(@NonNull Task task) { parse(task.getTaskAnswer()); }

    @Override public final void onTaskPaymentGateways(@NonNull Task task) { parse(task.getTaskAnswer()); }

    @Override public final void onTaskOrderFields(@NonNull Task task) { parse(task.getTaskAnswer()); }

    @Override public final void onTaskAccountCountries(@NonNull Task task) { parse(task.getTaskAnswer()); }

    // A failed load leaves the object empty.
    @Override public final void onTaskError(@NonNull Task task) { }

    @Override public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType) { }

    @Override public final void onTaskDashboard(@NonNull Task task) { }

    @Override public final void onTaskAccountInfo(@NonNull Task task) { }

    @Override public final void onTaskProduct(@NonNull Task task) { }

    @Override public final void onTaskProductChars(@NonNull Task task) { }

    @Override public final void onTaskProductImages(@NonNull Task task) { }

    @Override public final void onTaskClients(@NonNull Task task) { }
}
