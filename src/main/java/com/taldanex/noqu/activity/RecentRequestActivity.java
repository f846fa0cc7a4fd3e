/*
 * Shows a summary of the user's recent service requests, fetched from a remote endpoint. onCreate
 * wraps a RecentRequestAdapter in SwingBottomInAnimationAdapter and calls reload(). reload() clears the shared items
 * list, shows only the spinner and calls fetchRequests(). That method sends email, device id and
 * account list from default preferences, with the stored token attached separately. The callbacks
 * move to the UI thread and read a JSON array: the first object holds STATUS and the second
 * element holds the requests. The outcome is the filled list, the empty view, the retry state from
 * showError(), or on EXPIRED a cleared preference store and a jump to LoginActivity.
 */
package com.taldanex.noqu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.accounts.RecentRequestAdapter;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import model.RecentRequestItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class RecentRequestActivity extends AppCompatActivity {

	ListView	listView;
	/**
	 * Looked up by android.R.id.empty and attached to the list only when a successful load ends
	 * with no items.
	 */
	ScrollView	emptyView;
	private ProgressBar				progressBar;
	private Button					retryButton;
	private TextView				errorMessage;
	
	/**
	 * Handed to the RecentRequestAdapter constructor and only cleared or appended to in place; all
	 * writes happen on the UI thread.
	 */
	ArrayList<RecentRequestItem> items = new ArrayList<RecentRequestItem>();
	private RecentRequestAdapter			adapter;

	/**
	 * Needs the layout set first, since it finds the toolbar and the list by id; it also attaches
	 * the swipe-to-close listener.
	 */
	private void setupToolbar(){

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getResources().getString(R.string.summaryrecentrequests));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActivityThemeHelper.applyStatusBarColor(this);

		// Swiping right on the list closes the screen
		findViewById(R.id.listviewrecentrequest).setOnTouchListener(new ListTouchCallback(RecentRequestActivity.this){
			@Override
			public void onSwipeRight() {
				hideKeyboard();
				finish();
				RecentRequestActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}
		});
	}

	/**
	 * Called from onCreate and from each retry tap; the retry button and message stay hidden until
	 * the next failure.
	 */
	private void reload(){
		items.clear();
		adapter.clear();
		progressBar.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		errorMessage.setVisibility(View.GONE);
		fetchRequests();
	}

	private void fetchRequests(){
		// Missing preference values become empty strings, so a request still goes out with empty
		// parameters.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecentRequestActivity.this);
		final String address = prefs.getString("EMAILADDRESS", "");
		final String userDevice = prefs.getString("DEVICEID", "");
		final String userToken = prefs.getString("token", "");
		final String activeAccounts = prefs.getString("ACTIVEACCESSIBLEACCOUNTS", "");

		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
		okHttpClient.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

		// Three query values are added to a builder made from the fixed endpoint; the token goes
		// on the request builder through header rather than into the query.
		final HttpUrl.Builder urlRequests = HttpUrl.parse("https://apps.utility.example:18082/v10/requestsummarylist.php").newBuilder();
		urlRequests.addQueryParameter("email", address);
		urlRequests.addQueryParameter("deviceid", userDevice);
		urlRequests.addQueryParameter("accountidentifier", activeAccounts);

		final Request requestRequests = new Request.Builder()
			.header("token", userToken)
			.url(urlRequests.build().toString())
			.build();

		// onFailure receives the IOException path and onResponse the response; each hands its work to runOnUiThread
		// so views and items are only changed on the UI thread.
		okHttpClient.newCall(requestRequests).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showError();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// When isSuccessful() is false, the body is skipped and the retry state is shown.
				if (!response.isSuccessful()) {
					response.body().close();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showError();
						}
					});
					return;
				}

				try {
					// The body must be a JSON array starting with an object that has STATUS, e.g.
					// [{"STATUS":"SUCCESS"},[{...}]]. Anything else throws JSONException here, and
					// the outer catch shows the error.
					final String json_response = response.body().string();
					final JSONArray root = new JSONArray(json_response);

					final String status = root.getJSONObject(0).getString("STATUS");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// Comparison ignores case; a status matching none of the four names
							// falls through to the final else and shows the error.
							if (status.equalsIgnoreCase("EXPIRED")) {
								Toast.makeText(RecentRequestActivity.this, "Please login again", Toast.LENGTH_LONG)
										.show();

								// The Firebase calls run only when ALERTS is true; an IOException
								// from them is ignored, so the logout below always completes.
								if (prefs.getBoolean("ALERTS", false)) {
									try {
										FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");

										FirebaseInstanceId.getInstance().deleteInstanceId();
									} catch (IOException e) {

									}
								}

								// Session expired: drop stored credentials and return to login
								SharedPreferences.Editor ed = prefs.edit();
								// Every key in the default preferences is removed, including
								// EMAILADDRESS and ALERTS, not just the token.
								ed.clear();
								ed.apply();

								startActivity(new Intent(RecentRequestActivity.this, LoginActivity.class));
								RecentRequestActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
								// finish() after startActivity removes this screen, so it is not
								// left behind LoginActivity.
								RecentRequestActivity.this.finish();

							}
							else if(status.equalsIgnoreCase("UNAVAILABLE")){
								showError();
							}
							else if(status.equalsIgnoreCase("ERROR")){
								showError();
							}
							else if(status.equalsIgnoreCase("SUCCESS")){

								try {

									// Element 1 must be an array of objects, each with eight
									// string fields. Note that the per-request field is "status",
									// not the top-level "STATUS". The loop index i becomes the
									// item's first argument, so ids follow server order from 0.
									JSONArray arrayOfRequests =  root.getJSONArray(1);

									for(int i = 0; i < arrayOfRequests.length(); i++){

										JSONObject objectInArray = arrayOfRequests.getJSONObject(i);

										String referenceNumber = objectInArray.getString("referenceNumber");

										String timeRaisedDate = objectInArray.getString("timeRaisedDate");

										String timeRaisedTime = objectInArray.getString("timeRaisedTime");

										String serviceOrderType = objectInArray.getString("serviceOrderType");

										String requestStatus = objectInArray.getString("status");

										String state  = objectInArray.getString("state");

										String lastStatusChangeDate = objectInArray.getString("timeOfLastStatusChangeDate");

										String lastStatusChangeTime = objectInArray.getString("timeOfLastStatusChangeTime");

										items.add(new RecentRequestItem(i, referenceNumber, timeRaisedDate, timeRaisedTime, serviceOrderType,
												requestStatus, state, lastStatusChangeDate, lastStatusChangeTime));

									}

								}
								catch (JSONException e) {
									showError();
									return;
								}
								catch (Exception e) {
									// Other exceptions show the retry controls too, without the
									// empty view.
									showError();
									return;
								}

								// One or more items hides the empty view and redraws through the
								// adapter. Zero items, e.g. element 1 is [], attaches emptyView
								// and shows it.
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
							else {
								showError();
							}
						}
					});
				}
				catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showError();
						}
					});
				}
			}
		});
	}

	/**
	 * Discards any partial rows and swaps the spinner for the retry button and message; emptyView
	 * is left untouched.
	 */
	private void showError(){
		items.clear();
		adapter.clear();
		progressBar.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
		errorMessage.setVisibility(View.VISIBLE);
	}

	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() may be null; the catch absorbs that, so this can be called whether
			// or not a field has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Each tap runs reload(), which clears the old rows and starts a fresh request.
	 */
	void setupRetryButton() {
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recentrequest);

		listView = (ListView)findViewById(R.id.listviewrecentrequest);
		emptyView = (ScrollView)findViewById(android.R.id.empty);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		retryButton = (Button)findViewById(R.id.btnRetry);
		errorMessage = (TextView)findViewById(R.id.errorMessage);

		// RecentRequestAdapter receives this activity twice; the list is given the SwingBottomInAnimationAdapter wrapper,
		// which also gets the list through setAbsListView and 300 through getViewAnimator().setInitialDelayMillis.
		adapter = new RecentRequestAdapter(this, items, this);
		final SwingBottomInAnimationAdapter animationAdapter;

		animationAdapter = new SwingBottomInAnimationAdapter(adapter);
		animationAdapter.setAbsListView(listView);
		animationAdapter.getViewAnimator().setInitialDelayMillis(300);

		listView.setClipToPadding(false);
		listView.setDivider(null);
		// At density 2.0, 8 dp becomes 16 px of divider spacing and 12 dp becomes 24 px of padding
		// on each side, truncated to int.
		listView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		listView.setFadingEdgeLength(0);
		listView.setFitsSystemWindows(true);
		listView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		listView.setAdapter(animationAdapter);

		setupToolbar();
		setupRetryButton();
		// reload() must come after the adapter and the views are assigned, since it clears the
		// adapter and toggles the spinner, button and message.
		reload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the slide animation; the event is still passed on to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen like back and returns true to mark the event handled.
		if (item.getItemId() == android.R.id.home) {
			hideKeyboard();
			this.finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
