/*
 * Rows come from the cursor handed to changeCursor. With no entries, the adapter reports one empty
 * row when refresh is enabled and no rows otherwise. Entry rows carry stable ids from the cursor's
 * _id column, and a tap passes that id to the click listener. The ItemBindingProvider fills each
 * entry row's views.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the RSS list, one per entry of a cursor over RSSFeedProvider. While there is no
 * entry and the page can refresh, one row tells how to fetch the feed.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface OnEntryClickListener {
		void onEntryClick(long entryId);
	}

	public interface ItemBindingProvider {
		ItemBindingUtils getItemBindingUtils();
	}

	public static class EntryHolder extends RecyclerView.ViewHolder {

		public final ImageView thumb;
		public final TextView title;
		public final TextView date;

		EntryHolder(View row) {
			super(row);
			thumb = (ImageView) row.findViewById(R.id.entry_thumb);
			title = (TextView) row.findViewById(R.id.entry_title);
			date = (TextView) row.findViewById(R.id.entry_date);
		}
	}

	private static final int TYPE_ENTRY = 0;
	private static final int TYPE_EMPTY = 1;

	private final LayoutInflater inflater;
	private final OnEntryClickListener clickListener;
	private final ItemBindingProvider bindingProvider;
	private final boolean refreshEnabled;
	private final int ratioWidth;
	private final int ratioHeight;
	private Cursor cursor;

	/**
	 * aspectRatio is the thumbnails' width to height, written "16:9".
	 */
	public FeedAdapter(Context context, OnEntryClickListener clickListener, ItemBindingProvider bindingProvider,
			boolean refreshEnabled, String aspectRatio) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.bindingProvider = bindingProvider;
		this.refreshEnabled = refreshEnabled;
		// For "16:9", ratioWidth is 16 and ratioHeight is 9. A string without ':' throws
		// ArrayIndexOutOfBoundsException, and a part that is not a number throws
		// NumberFormatException.
		String[] ratio = aspectRatio.split(":");
		ratioWidth = Integer.parseInt(ratio[0]);
		ratioHeight = Integer.parseInt(ratio[1]);
		// Stable ids require getItemId to give each entry its own id, which the _id column
		// supplies.
		setHasStableIds(true);
	}

	/**
	 * Shows the entries of newCursor and closes the cursor shown before.
	 */
	public void changeCursor(Cursor newCursor) {
		if (cursor != null)
			cursor.close();
		cursor = newCursor;
		notifyDataSetChanged();
	}

	private int getEntryCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public int getItemCount() {
		int count = getEntryCount();
		// With zero entries and refresh enabled this gives 1, the empty row; with refresh disabled
		// it gives 0. Otherwise it gives the cursor's count.
		return count == 0 && refreshEnabled ? 1 : count;
	}

	@Override
	public int getItemViewType(int position) {
		// With no entries the only row is the empty one, so the position does not matter.
		return getEntryCount() == 0 ? TYPE_EMPTY : TYPE_ENTRY;
	}

	@Override
	public long getItemId(int position) {
		if (getEntryCount() == 0)
			return RecyclerView.NO_ID;
		// The cursor's position is shared with onBindViewHolder, so each method moves the cursor
		// itself before reading.
		cursor.moveToPosition(position);
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_EMPTY)
			return new RecyclerView.ViewHolder(inflater.inflate(R.layout.rss_empty, parent, false)) {
			};
		final EntryHolder holder = new EntryHolder(inflater.inflate(R.layout.rss_item, parent, false));
		ViewGroup.LayoutParams thumbParams = holder.thumb.getLayoutParams();
		// The thumbnail's height follows its layout width. For example, a width of 320 with 16:9
		// gives 320 * 9 / 16 = 180.
		thumbParams.height = thumbParams.width * ratioHeight / ratioWidth;
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read when the tap happens, so a recycled row reports the entry it
				// shows now.
				clickListener.onEntryClick(holder.getItemId());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof EntryHolder) {
			cursor.moveToPosition(position);
			// The ItemBindingUtils is fetched from the provider on every bind.
			bindingProvider.getItemBindingUtils().bindEntry((EntryHolder) holder, cursor);
		}
	}
}
