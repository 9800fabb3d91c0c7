/*
 * Starts the home activity under Robolectric and checks that it is the package's launcher entry,
 * shows no up arrow, lists three pages and starts the right intent for each tap.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

	@Test
	public void homeListsThePagesAndOpensThem() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.mivorio.dev768336.app859003");
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		// get(0) needs at least one launcher match, and the first match must be the home activity.
		assertEquals(Activity000.class.getName(),
				home.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
		// Zero after the mask means the home-as-up option is off.
		assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		ListView pages = (ListView) home.findViewById(R.id.activity_000_pages);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals("Radio", pages.getAdapter().getItem(0));
		assertEquals("News", pages.getAdapter().getItem(1));
		assertEquals("Call", pages.getAdapter().getItem(2));

		// Each tap's intent is taken off the shadow's queue of started activities in order, so
		// each check sees only the tap just made.
		pages.performItemClick(null, 0, 0);
		assertEquals(Radio243879.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		pages.performItemClick(null, 1, 1);
		assertEquals(Rss92328.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		pages.performItemClick(null, 2, 2);
		// The third page starts the dialer instead of an activity of the app; the number is the
		// data uri's scheme-specific part.
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+15555550100", dial.getData().getSchemeSpecificPart());
	}
}
