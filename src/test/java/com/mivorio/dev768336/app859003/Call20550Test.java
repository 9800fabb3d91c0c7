/*
 * Runs Call20550.runIntent once against an application and once against an activity, and inspects
 * the dial intent each one starts. The intent carries a tel: URI with the expected number, plus
 * FLAG_ACTIVITY_NEW_TASK only when the context is not an activity.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Call20550Test {

	@Test
	public void opensTheDialerForTheNumber() {
		Application app = RuntimeEnvironment.getApplication();
		new Call20550().runIntent(app);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		assertEquals("+15555550100", dial.getData().getSchemeSpecificPart());
		// Starting an activity from a non-activity context needs the new-task flag.
		assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new Call20550().runIntent(activity);
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
