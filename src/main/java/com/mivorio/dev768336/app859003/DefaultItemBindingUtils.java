package com.mivorio.dev768336.app859003;

import android.database.Cursor;
import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Shows an entry's title, its date and, when it has one, its thumbnail.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

	@Override
	public void bindEntry(FeedAdapter.EntryHolder holder, Cursor cursor) {
		holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
		if (thumb.isEmpty()) {
			// a recycled row may still be loading another entry's thumbnail
			Glide.clear(holder.thumb);
			holder.thumb.setVisibility(View.GONE);
		} else {
			holder.thumb.setVisibility(View.VISIBLE);
			Glide.with(holder.thumb.getContext()).load(thumb).into(holder.thumb);
		}
	}
}
