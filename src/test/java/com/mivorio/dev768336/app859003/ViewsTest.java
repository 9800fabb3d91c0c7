/*
 * Checks the custom views: the column grid and the list that drops its adapter, the web view's
 * scroll ends, and the layout that reads bitmap limits once from a hardware canvas.
 */
package com.mivorio.dev768336.app859003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	@Config(qualifiers = "xlarge-land")
	public void gridFitsColumnsOnTabletAndListDropsAdapterWhenDetached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		// The 3 passed here gives the grid its column count; the span of 6 below comes from the
		// list's width.
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
		list.setLayoutManager(grid);
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
			public int getItemCount() { return 0; }
		});
		// Twice the screen's width: six columns keep a third of the screen each.
		activity.setContentView(list, new ViewGroup.LayoutParams(2 * DeviceUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling runs the layout pass that sets the span count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, grid.getSpanCount());

		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void webViewKnowsItsEndsAndLayoutReadsLimitsOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A page 1000 wide in a view 400 wide, scrolled to offset[0].
		int[] offset = {0};
		ExtendedWebView web = new ExtendedWebView(activity) {
			protected int computeHorizontalScrollOffset() { return offset[0]; }
			protected int computeHorizontalScrollRange() { return 1000; }
			protected int computeHorizontalScrollExtent() { return 400; }
		};
		// At offset 0 the page cannot move left but can move right.
		assertFalse(web.canScrollInDirection(-1));
		assertTrue(web.canScrollInDirection(1));
		// The page can scroll 1000 - 400 = 600; the view is expected to count 599, one short of
		// that, as the right end.
		offset[0] = 599;
		assertTrue(web.canScrollInDirection(-1));
		assertFalse(web.canScrollInDirection(1));

		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
		software.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		// A bitmap canvas is not hardware accelerated: the layout reads no limits, leaves maxWidth
		// at 0, and still stops drawing.
		assertTrue(software.willNotDraw());
		assertEquals(0, BitmapLimits.maxWidth);
		MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, null);
		// A new layout draws until its first draw on a canvas.
		assertFalse(hardware.willNotDraw());
		RenderNode node = new RenderNode("layout");
		// NATIVE graphics mode gives a real RenderNode whose recording canvas is hardware
		// accelerated and reports GPU limits.
		RecordingCanvas canvas = node.beginRecording(4, 4);
		hardware.draw(canvas);
		node.endRecording();
		// After one read the layout stops drawing, so the limits are read only once.
		assertTrue(hardware.willNotDraw());
		assertTrue(BitmapLimits.maxWidth > 0);
		// The stored height is the recording canvas's own maximum bitmap height.
		assertEquals(canvas.getMaximumBitmapHeight(), BitmapLimits.maxHeight);
	}
}
