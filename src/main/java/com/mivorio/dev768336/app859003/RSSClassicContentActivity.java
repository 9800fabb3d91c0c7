package com.mivorio.dev768336.app859003;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one stored feed entry, named by the intent's data (an entries/# uri of RSSFeedProvider):
 * its title, its date and its content, or its description when the feed gave no content.
 */
public class RSSClassicContentActivity extends MivorioActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor entry = getContentResolver().query(getIntent().getData(), null, null, null, null);
		try {
			if (entry.moveToFirst()) {
				((TextView) findViewById(R.id.content_title)).setText(entry.getString(entry.getColumnIndexOrThrow("title")));
				((TextView) findViewById(R.id.content_date)).setText(entry.getString(entry.getColumnIndexOrThrow("pubdate")));
				String content = entry.getString(entry.getColumnIndexOrThrow("content"));
				if (content.isEmpty())
					content = entry.getString(entry.getColumnIndexOrThrow("description"));
				((ExtendedWebView) findViewById(R.id.content_web)).loadDataWithBaseURL(
						entry.getString(entry.getColumnIndexOrThrow("link")), content, "text/html", "utf-8", null);
			}
		} finally {
			entry.close();
		}
	}
}
