/*
 * Lists the properties held in the local AccountDatabase, each paired with the first matching row
 * from its services table. onCreate creates and initializes the database helper, puts a
 * SwingBottomInAnimationAdapter-wrapped PropertyAdapter on the list and sets up the toolbar.
 * Loading starts in onResume, so the list is rebuilt every time the screen returns to the front.
 * LoadPropertiesTask queries EFLPROPERTIES in doInBackground. onPostExecute then runs one
 * EFLSERVICES query per row, fills the shared items list and picks between the list and the
 * empty view.
 */
package com.taldanex.noqu.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import com.taldanex.noqu.R;

import java.util.ArrayList;

import app.accounts.PropertyAdapter;

import app.core.AccountDatabase;

import model.PropertyItem;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class PropertyActivity extends AppCompatActivity {
	
	ListView	listView;
	ScrollView	emptyView;
	private ProgressBar				progressBar;
	
	RelativeLayout		parentView;
	
	/**
	 * Created and initialized once in onCreate; each load opens it and closes it again after
	 * reading.
	 */
	AccountDatabase dbHelper;

	/**
	 * Passed to the PropertyAdapter constructor and cleared in place both by loadProperties and at
	 * the start of each task result.
	 */
	ArrayList<PropertyItem>	items = new ArrayList<>();
	private PropertyAdapter adapter;
	
	private void setupToolbar(){

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getResources().getString(R.string.properties));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActivityThemeHelper.applyStatusBarColor(this);

		// Swiping right on the list closes the screen
		findViewById(R.id.listviewproperties).setOnTouchListener(new ListTouchCallback(PropertyActivity.this){
			@Override
			public void onSwipeRight() {
				hideKeyboard();
				finish();
				PropertyActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}
		});
	}
	
	/**
	 * Clears the items and the adapter and shows the spinner before the task starts, so old rows
	 * are not shown while a reload runs.
	 */
	private void loadProperties(){

		items.clear();
		adapter.clear();
		progressBar.setVisibility(View.VISIBLE);
		new LoadPropertiesTask().execute();

	}
	
	private class LoadPropertiesTask extends AsyncTask<String, String, Cursor> {
		
		@Override
		protected Cursor doInBackground(String... params) {

			// Columns are read back by position: getString(0) is ID, 1 is PROPERTYIDENTIFIER, 2 is
			// SHORTADDRESS. "ID DESC" is passed as the third argument to query.
			String[] columns = new String[] { "ID", "PROPERTYIDENTIFIER",
					"SHORTADDRESS" };
			String orderBy = "ID DESC";
			// open() is called here and again for each row below; close() runs once after the
			// loop, or at once when no cursor came back.
			dbHelper.open();

			return dbHelper.query("EFLPROPERTIES", columns, orderBy);
		}
		
		@Override
		protected void onPostExecute(Cursor propertyCursor) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					items.clear();
					
					// A null cursor skips the loop, leaving items empty, so the empty view is
					// shown.
					if(propertyCursor!=null){
						
						Cursor serviceCursor = null;
						try {
							for (int i = 0; i < propertyCursor.getCount(); i++) {
								propertyCursor.moveToPosition(i);
								
								// Look up the service details stored for this property
								String selection = "PROPERTYIDENTIFIER = ?";
								String[] selectionArgs = { propertyCursor.getString(1) };
								String columns[] = { "SERVICEIDENTIFIER",
										"INVOICEDUPTO", "NEXTONSITEMETERREADING",
										"NEXTINVOICEEXPECTED" };
								
								dbHelper.open();
								
								serviceCursor = dbHelper.query("EFLSERVICES", columns,
										selection, selectionArgs, null);
								if (serviceCursor != null) {
									// Only the first service row is read. If the query matched
									// nothing, getString throws, and the catch below handles it.
									serviceCursor.moveToFirst();
									
									// The property's first column is parsed with Long.parseLong; a
									// non-numeric value throws and is handled by the same catch.
									items.add(new PropertyItem(Long.parseLong(propertyCursor.getString(0)),propertyCursor.getString(1),propertyCursor.getString(2),serviceCursor.getString(0),serviceCursor.getString(1),serviceCursor.getString(2),serviceCursor.getString(3)));
									
								}
								serviceCursor.close();
							}
							propertyCursor.close();
							dbHelper.close();
						} catch (Exception e) {
							// Any failure inside the loop ends this pass with the rows read so far;
							// the list-or-empty check below still runs.
							if (serviceCursor != null) {
								serviceCursor.close();
							}
							propertyCursor.close();
							dbHelper.close();
						}
					}
					else{
						dbHelper.close();
					}
					
					
					// With one or more items, the empty view is hidden and the adapter is told to
					// redraw. Otherwise emptyView is attached to the list and made visible.
					if (items.size() > 0) {
						progressBar.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					} else {
						progressBar.setVisibility(View.GONE);
						listView.setEmptyView(emptyView);
						emptyView.setVisibility(View.VISIBLE);
					}
					
				}
			});
			

		}
	}
	
	

	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// When no view has focus, getCurrentFocus() is null; the catch absorbs that, so this
			// is harmless to call at any time.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * No load starts here. onResume, which always follows onCreate, triggers the first load, so
	 * dbHelper must be initialized before then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_properties);
		
		dbHelper = new AccountDatabase(this);
		dbHelper.initTables();
		
		
		listView = (ListView)findViewById(R.id.listviewproperties);
		emptyView = (ScrollView)findViewById(android.R.id.empty);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		parentView = (RelativeLayout)findViewById(R.id.parentview);
		
	
		// PropertyAdapter receives this activity twice; the list itself is given the
		// SwingBottomInAnimationAdapter wrapper, set up with the value 300.
		adapter = new PropertyAdapter(PropertyActivity.this,items,this);
		SwingBottomInAnimationAdapter animationAdapter;
			
		animationAdapter = new SwingBottomInAnimationAdapter(adapter);
		animationAdapter.setAbsListView(listView);
		animationAdapter.getViewAnimator().setInitialDelayMillis(300);
		
		listView.setClipToPadding(false);
		listView.setDivider(null);
		// 8 dp and 12 dp become pixels by screen density: at density 3.0 that is 24 px of spacing
		// and 36 px of padding per side.
		listView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		listView.setFadingEdgeLength(0);
		listView.setFitsSystemWindows(true);
		
		listView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		listView.setAdapter(animationAdapter);
		

		setupToolbar();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			hideKeyboard();
			this.finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads on every return to the screen, so rows added elsewhere in the database show without
	 * restarting the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadProperties();
	}
}
