/*
 * Shows the signed-in user's upcoming payments, fetched from a remote endpoint. onCreate wraps a
 * PaymentsAdapter in SwingBottomInAnimationAdapter and sets the wrapper on the list, then calls reload(). reload() clears
 * the shared items list, shows only the spinner and calls fetchPayments(). That method builds a
 * request from four values kept in default shared preferences. Its callbacks move to the UI thread
 * and read a JSON array: the first object carries STATUS and the second element holds the
 * payments. The outcome is a filled list, the empty view, the retry state from showError(), or on
 * EXPIRED a wipe of preferences and a jump to LoginActivity.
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
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.accounts.PaymentsAdapter;

import model.PaymentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class PaymentsActivity extends AppCompatActivity {

	ListView	listView;
	/**
	 * Looked up by android.R.id.empty and handed to the list only when a successful load yields no
	 * items.
	 */
	ScrollView	emptyView;
	private ProgressBar				progressBar;
	private Button					retryButton;
	private TextView				errorMessage;
	
	/**
	 * Passed to the PaymentsAdapter constructor in onCreate and then only cleared or appended to
	 * in place; every write happens on the UI thread.
	 */
	ArrayList<PaymentItem> items = new ArrayList<PaymentItem>();
	private PaymentsAdapter			adapter;

	/**
	 * Must run after setContentView, because it finds the toolbar and the list by id; it also
	 * attaches the swipe-to-close listener to the list.
	 */
	private void setupToolbar(){

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getResources().getString(R.string.upcomingpayment));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActivityThemeHelper.applyStatusBarColor(this);

		// Swiping right on the list closes the screen
		findViewById(R.id.listviewpayments).setOnTouchListener(new ListTouchCallback(PaymentsActivity.this){
			@Override
			public void onSwipeRight() {
				hideKeyboard();
				finish();
				// The slide animation is applied right after finish(); the back key and the home
				// button use the same pair.
				PaymentsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}
		});
	}

	/**
	 * Called once from onCreate and again on each retry tap; it hides the retry button and message
	 * until the next failure.
	 */
	private void reload(){
		items.clear();
		adapter.clear();
		progressBar.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		errorMessage.setVisibility(View.GONE);
		fetchPayments();
	}

	private void fetchPayments(){
		// Each value falls back to an empty string when missing, so the request is still sent with
		// empty parameters.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PaymentsActivity.this);
		final String address = prefs.getString("EMAILADDRESS", "");
		final String activeAccounts = prefs.getString("ACTIVEACCESSIBLEACCOUNTS", "");
		final String userDevice = prefs.getString("DEVICEID", "");
		final String userToken = prefs.getString("token", "");
		
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
		okHttpClient.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
		
		// email, deviceid and accountidentifier go on the builder made from the fixed endpoint,
		// while the token is attached separately through header on the request builder.
		final HttpUrl.Builder urlPayments = HttpUrl.parse("https://apps.utility.example:18082/v10/upcomingpayments.php").newBuilder();
		urlPayments.addQueryParameter("email", address);
		urlPayments.addQueryParameter("deviceid", userDevice);
		urlPayments.addQueryParameter("accountidentifier", activeAccounts);
		
		final Request requestPayments = new Request.Builder()
			.header("token", userToken)
			.url(urlPayments.build().toString())
			.build();
		
		// The result comes back through the Callback: onFailure receives an IOException, onResponse receives a
		// response. Both post their work with runOnUiThread, so views and items change only on the
		// UI thread.
		okHttpClient.newCall(requestPayments).enqueue(new Callback() {
			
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
				// When isSuccessful() is false, the body is never read and the retry state is shown.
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
					// The body must parse as a JSON array whose element 0 is an object with
					// STATUS, e.g. [{"STATUS":"SUCCESS"},[...]]. A body that is malformed or is an
					// object throws JSONException, which the outer catch turns into showError().
					final String json_response = response.body().string();
					final JSONArray root = new JSONArray(json_response);
					
					final String status = root.getJSONObject(0).getString("STATUS");
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// Matching ignores case, so "expired" also counts. Any status other
							// than the four named ones reaches the last else and shows the error.
							if (status.equalsIgnoreCase("EXPIRED")) {
								Toast.makeText(PaymentsActivity.this, "Please login again", Toast.LENGTH_LONG)
										.show();
								
								// The two Firebase calls run only when ALERTS is true; an
								// IOException from them is ignored, so the logout below still
								// happens.
								if (prefs.getBoolean("ALERTS", false)) {
									try {
										FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");

										FirebaseInstanceId.getInstance().deleteInstanceId();
									} catch (IOException e) {
										
									}
								}
								
								// Session expired: drop stored credentials and return to login
								SharedPreferences.Editor ed = prefs.edit();
								// clear() removes every key in the default preferences, including
								// ALERTS and EMAILADDRESS, not only the token.
								ed.clear();
								ed.apply();
								
								startActivity(new Intent(PaymentsActivity.this, LoginActivity.class));
								PaymentsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
								PaymentsActivity.this.finish();
								
							}
							else if(status.equalsIgnoreCase("UNAVAILABLE")){
								showError();	
							}
							else if(status.equalsIgnoreCase("ERROR")){
								showError();
							}
							else if(status.equalsIgnoreCase("SUCCESS")){
								
								try {
									// Element 1 must be an array. Each entry needs the string
									// fields isOverdue, dueDate, dueAmount and message, and
									// getString throws if one is absent. The loop index becomes
									// the item's first argument, so ids run 0, 1, 2 in server
									// order.
									JSONArray arrayOfPayments =  root.getJSONArray(1);
									if(arrayOfPayments.length()>0){
										
										for(int i = 0; i < arrayOfPayments.length(); i++){
											
											JSONObject objectInArray = arrayOfPayments.getJSONObject(i);
											
											String isOverdue = objectInArray.getString("isOverdue");
											
											String dueDate = objectInArray.getString("dueDate");
												
											String dueAmount = objectInArray.getString("dueAmount");
											
											String message = objectInArray.getString("message");
												
											items.add(new PaymentItem(i,isOverdue,dueDate,dueAmount,message));
											
										}
										
									}
								} 
								catch (Exception e) {
									// showError() empties items, so the check below then takes the
									// empty branch, and the empty view appears along with the
									// retry button and message.
									showError();	
								}
								// With one or more items, the empty view is hidden and the adapter
								// is told to redraw. With none (e.g. element 1 is []), the list
								// gets emptyView to show in place of rows.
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
	 * Drops any partial results and swaps the spinner for the retry button and message; it leaves
	 * emptyView as it is.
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
			// getCurrentFocus() is null when nothing has focus; the catch absorbs the resulting
			// exception, so callers need no check.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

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
		setContentView(R.layout.activity_payments);

		listView = (ListView)findViewById(R.id.listviewpayments);
		emptyView = (ScrollView)findViewById(android.R.id.empty);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		retryButton = (Button)findViewById(R.id.btnRetry);
		errorMessage = (TextView)findViewById(R.id.errorMessage);


		// The list is given the SwingBottomInAnimationAdapter wrapper, not PaymentsAdapter itself; the wrapper also
		// receives the list through setAbsListView and the value 300 through getViewAnimator().setInitialDelayMillis.
		adapter = new PaymentsAdapter(this, items);
		final SwingBottomInAnimationAdapter animationAdapter;

		animationAdapter = new SwingBottomInAnimationAdapter(adapter);
		animationAdapter.setAbsListView(listView);
		animationAdapter.getViewAnimator().setInitialDelayMillis(300);

		listView.setClipToPadding(false);
		listView.setDivider(null);
		// dp values are scaled by screen density and truncated to int: at density 2.0, 8 dp gives
		// 16 px of divider spacing and 12 dp gives 24 px of padding on every side.
		listView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
		listView.setFadingEdgeLength(0);
		listView.setFitsSystemWindows(true);
		listView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		listView.setAdapter(animationAdapter);

		// reload() comes last because it calls adapter.clear() and touches the spinner, retry
		// button and message, all of which are set up above.
		setupToolbar();
		setupRetryButton();
		reload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the slide animation, and the event still goes on to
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
		// The toolbar's home item closes the screen the same way as back and reports the event as
		// handled.
		if (item.getItemId() == android.R.id.home) {
			hideKeyboard();
			this.finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
