/*
 * Supplies RSSActivityBase with everything it needs to show one RSS feed in a recycler list: the
 * feed URL, title, adapter, item binding, and the grid span and decoration settings. In onCreate
 * it looks up an optional swipe container whose pull gesture calls refreshFeed(true). The base
 * class can then show and hide the spinner through the two indicator overrides.
 * RSSClassicContentActivity is named as the content activity class.
 */
package com.mivorio.dev768336.app859003;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss92328 extends RSSActivityBase {

    private boolean refreshEnabled = true;
    /**
     * Fixed at SHOW_RSS_CONTENT and handed back unchanged by getContentMode.
     */
    RSSActivityBase.ContentMode contentMode = RSSActivityBase.ContentMode.SHOW_RSS_CONTENT;

	private SwipeRefreshLayout swipeContainer;

    /**
     * Static, so one instance is created on the first getItemBindingUtils call and then shared by
     * every instance of this activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The same refreshEnabled flag reported by isRefreshEnabled is passed to the adapter,
		// together with a "16:9" ratio string.
		return new FeedAdapter(this, this, this, refreshEnabled, "16:9");
	}

	/**
	 * Static, so one checker is shared by every instance. isParentReachable asks it about the
	 * "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker =
			new MivorioActivity.ParentReachabilityChecker();

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected float getDecorationSize() {
		return 4.0F;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string-array resource, so they change with the resources rather
		// than the code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss92328_activity_title);
	}

    @Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss92328_rss_feed_url);
	}

    @Override
	protected final String getFeedType() {
		return "RSS";
	}

    @Override
	protected final boolean isRefreshEnabled() {
		return refreshEnabled;
	}

    @Override
	protected final RSSActivityBase.ContentMode getContentMode() {
		return contentMode;
	}

    @Override
	protected final Class<?> getContentActivityClass() {
		return RSSClassicContentActivity.class;
	}

    @Override
	protected final Intent createLaunchIntent() {
		Intent intent=new Intent(this,Rss92328.class);
		// If this activity already exists in the task, CLEAR_TOP removes the activities above it
		// so it is not stacked a second time. NEW_TASK lets the intent be started from a context
		// outside an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("HomeAsUp", true);
		return intent;
	}

    @Override
	protected final void showRefreshIndicator() {
		// Null when the layout has no swipe_container; the call is skipped then.
		if (swipeContainer!=null) {
			swipeContainer.setRefreshing(true);
		}
	}

    @Override
	protected final void hideRefreshIndicator() {
		if (swipeContainer!=null) {
			swipeContainer.setRefreshing(false);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=this.getMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss92328_activity_title);
		// The lookup returns null if the current layout has no view with this id. In that case no
		// refresh listener is set, and both indicator methods do nothing.
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
	    if (swipeContainer!=null) {
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		        @Override
		        public void onRefresh() {
		            //reload the feed
		        	Rss92328.this.refreshFeed(true);
		        }
		    });
	    }
	}

}
