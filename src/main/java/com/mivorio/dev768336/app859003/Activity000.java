package com.mivorio.dev768336.app859003;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's pages (the arrays activity_000_page_titles and
 * activity_000_page_classes, one entry each) and opens the one tapped.
 */
public class Activity000 extends MivorioActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] pageClasses = getResources().getStringArray(R.array.activity_000_page_classes);
		ListView pages = (ListView) findViewById(R.id.activity_000_pages);
		pages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_page_titles)));
		pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(pageClasses[position]);
			}
		});
	}

	private void openPage(String className) {
		// The call page is not an activity: it hands its number to the dialer.
		if (className.equals(Call20550.class.getName()))
			new Call20550().runIntent(this);
		else
			startActivity(new Intent().setClassName(this, className));
	}
}
