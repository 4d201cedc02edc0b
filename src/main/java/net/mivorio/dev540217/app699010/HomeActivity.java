/*
 * The launcher screen: it shows the titles from one string array in a plain list and, when one is
 * tapped, starts the activity whose class name sits at the same position in a second array.
 */
package net.mivorio.dev540217.app699010;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the audio screens by title and opens the one picked.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListView list = new ListView(this);
		// The list is built in code with no layout file; each title is one text row.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.home_screen_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Both arrays must have the same order and length. A class name that is not a declared
		// activity of this package makes startActivity throw.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_screen_classes)[position]));
	}
}
