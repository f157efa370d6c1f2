/*
 * Hosts the schedule tutorial as a single AirConditionerScheduleTutorialFragment under a toolbar
 * with a back chevron and a close menu item. onCreate adds the fragment tagged with its class's
 * simple name. Back press and the toolbar icon both call closeTutorialFragment, which finds the
 * fragment by that tag and steps back one page; from the first page the fragment finishes this
 * activity. The close item finishes at once.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ge.haierapp.R;

public class AirConditionerScheduleTutorialActivity extends android.support.v7.app.AppCompatActivity {

	@Override
	public void onBackPressed() {
		closeTutorialFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_main);

		Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar);
		toolbar.setNavigationIcon(R.drawable.ic_action_chevron_left);
		toolbar.setTitle("");
		toolbar.setPadding(toolbar.getPaddingLeft(), 0, toolbar.getRight(), toolbar.getBottom());

		TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
		title.setText(R.string.air_conditioner_schedule_tutorial_header);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTutorialFragment();
			}
		});

		// The tag here must match the lookup in closeTutorialFragment, or back navigation finds
		// nothing.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, AirConditionerScheduleTutorialFragment.newInstance(), AirConditionerScheduleTutorialFragment.class.getSimpleName())
				.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_kitchen_popup, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// After finish(), control continues to the superclass handler; other item ids go
			// straight there.
			case (R.id.close): {
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when no fragment holds the tag, so back press then neither pages back nor
	 * finishes.
	 */
	private void closeTutorialFragment() {

		AirConditionerScheduleTutorialFragment fragment =
				(AirConditionerScheduleTutorialFragment)getSupportFragmentManager().findFragmentByTag(AirConditionerScheduleTutorialFragment.class.getSimpleName());

		if (fragment != null) {
			fragment.goToPreviousPage();
		}

	}

}
