/*
 * Shows a notification message for the current shop: invoke passes the text as the NOTIFY_TEXT
 * extra, and onCreate shows it under the shop subdomain.
 */
package ru.prinenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Threads.Task;

public final class NotifyActivity extends NaviActivity implements Target
{
    public static void invoke(Activity context, String message)
    {
        context.startActivity(new Intent(context, NotifyActivity.class).putExtra("NOTIFY_TEXT", message));
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.notify);
        setCoolTitle("Уведомление");
        setMeOnClick(R.id.headerBackBtn);
        setText(R.id.notify_domain, String.format("%s:", subdomen()));

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or key shows empty text rather than failing.
        boolean hasMessage = extras != null && extras.containsKey("NOTIFY_TEXT");
        String message = hasMessage ? extras.getString("NOTIFY_TEXT") : "";

        setText(R.id.notify_text, message);
    }


    /**
     * Task callbacks required by Target; this screen runs no tasks, so they are empty.
     */
    @Override
    public final void onTaskSuccess(@NonNull Task task, @NonNull String taskType)
    {

    }

    @Override
    public final void onTaskError(Task task)
    {
    }

    @Override
    public final void onClick(View v)
    {
        // Only the header back button is handled, and it just closes this screen.
        if (v.getId() == R.id.headerBackBtn)
            finish();
    }
}
