package com.mivorio.dev768336.app859003;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's layout, makes its Toolbar (id toolbar) the action bar
 * and shows Up to the page's parent when that parent can be started.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a page's parent is a page of this app that can be started, that is, one
	 * declared in the manifest.
	 */
	public static class ParentReachabilityChecker {

		/**
		 * The theme names the look the parent pages are built in; this app has only "material",
		 * so it does not narrow the search.
		 */
		public boolean isReachable(Activity activity, String theme) {
			PackageManager packageManager = activity.getPackageManager();
			for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
				try {
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not a page of this app: try the next name
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	/**
	 * The toolbar's colours are handed over once the page's onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue toolbarColor = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorPrimary, toolbarColor, true);
		onToolbarSwatchReady(toolbarColor.data, ColorUtils.blendARGB(toolbarColor.data, Color.WHITE, 0.6f));
	}

	/**
	 * Sets the page's layout.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The page's parents, by class name; Up goes to the first.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Runs once the page is on screen, the time to load its ads.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Hands the page its toolbar's colour and a lighter shade of it.
	 */
	protected void onToolbarSwatchReady(int parentToolbarColor, int lightColor) {
	}

	/**
	 * Called by pages once they have filled the menu. The base adds no items of its own, so the
	 * flag that would ask for them is not read.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
