/*
 * Opens the launcher activity that the package manager resolves from the manifest, then the second
 * entry of its page list, and dumps both screens. Native graphics mode is what lets drawing the
 * decor view into a bitmap give real pixels. show() prints the visible texts depth-first and
 * writes the picture. The RSS screen is shown only after waitFor sees the refresh finished and a
 * thumbnail loaded.
 */
package com.mivorio.dev768336.app859003;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app started as a device starts it: the manifest's launcher page, then the RSS page opened
 * from it, against the stand-in server. Prints each screen's texts and saves its picture as
 * target/start-home.png and target/start-rss.png. Not a test of the normal run; run it with
 * mvn -o test -Dtest=DeviceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent is limited to this package; get(0) takes the first match and throws
		// if the manifest declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		// Setting the class makes the intent handed to the activity an explicit one, like the
		// launcher's.
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// The class is known only as a name at run time, so it is loaded and checked to be an
		// Activity before it is built.
		Activity home = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		show(home, "start-home");

		ListView pages = (ListView) home.findViewById(R.id.activity_000_pages);
		// Position 1 and id 1 select the second page in the list; the click listener needs no row
		// view.
		pages.performItemClick(null, 1, 1);
		// The intent the click started is used to build the RSS page.
		Rss92328 rss = Robolectric.buildActivity(Rss92328.class, shadowOf(home).getNextStartedActivity()).setup().get();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) rss.findViewById(R.id.swipe_container);
		RecyclerView list = (RecyclerView) rss.findViewById(R.id.rss_list);
		// the first entry with a thumbnail is the second, after the undated one
		Rss92328Test.waitFor(() -> !swipe.isRefreshing() && list.findViewHolderForAdapterPosition(1) != null
				&& ((ImageView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.entry_thumb)).getDrawable() != null);
		show(rss, "start-rss");
	}

	private static void show(Activity activity, String name) throws IOException {
		View window = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		printTexts(window);
		// The bitmap takes the laid-out decor view's size; createBitmap throws if either side is
		// zero.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory; the target directory must exist, or the
		// stream cannot be opened.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is INVISIBLE or GONE hides its whole subtree, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons and other TextView subclasses print too; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
