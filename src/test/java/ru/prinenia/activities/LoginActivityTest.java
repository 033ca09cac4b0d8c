/*
 * Checks that the package's launch intent targets LoginActivity and that tapping the login button
 * with every field empty shows the expected toast.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.prinenia.R;

public class LoginActivityTest extends AppTest {
	@Test
	public void startShowsFormAndEmptyFieldsToast() {
		// The intent comes from the package manager, as a launcher would get it, so the manifest
		// entry is tested too.
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.prinenia");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(activity.findViewById(R.id.subdomen) instanceof EditText);
		// No field has been filled before the tap.
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals("\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u0432\u0441\u0435 \u043f\u043e\u043b\u044f.", ShadowToast.getTextOfLatestToast());
	}
}
