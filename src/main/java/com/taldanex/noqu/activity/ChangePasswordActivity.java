/*
 * Lets a signed-in user change their password through the backend. onCreate sets up the toolbar
 * and swipe gesture, binds the current, new and confirm fields, then wires the Save button. The
 * button checks, in order, that all three fields are filled, that new and confirm match, and that
 * the new password is at least 8 characters after trimming. Only when all three checks pass does
 * it show a blocking progress dialog and call submitPasswordChange. That method posts the old and
 * new passwords with the stored email, device id and token, and shows a dialog on the UI thread
 * for the server's response code. An EXPIRED code wipes stored preferences and moves to
 * LoginActivity.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.ConnectionSpec;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class ChangePasswordActivity extends AppCompatActivity {

	/**
	 * Built only when validation passes and then dismissed by the network callbacks, so it is null
	 * until the first accepted submit.
	 */
	ProgressDialog progressDialog;
	/**
	 * The confirm field is used only for the local match check and is never sent to the server.
	 */
	TextInputEditText currentPasswordField, newPasswordField, confirmPasswordField;

	/**
	 * getCurrentFocus returns null when no view has focus. The resulting exception is caught and
	 * ignored, so this is safe to call at any time.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}catch(Exception e) {}
	}

	/**
	 * Depends on the layout already being set, because it finds the toolbar and scroll view by id.
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.changepassword));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActivityThemeHelper.applyStatusBarColor(this);

		View scrollView = findViewById(R.id.nested_scroll_view);
		// A right swipe closes the screen the same way Back and the Up arrow do.
		scrollView.setOnTouchListener(new ListTouchCallback(this) {
			@Override
			public void onSwipeRight() {
				hideKeyboard();
				finish();
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}
		});
	}

	/**
	 * The call is asynchronous, so this returns immediately and leaves the progress dialog for the
	 * callbacks to dismiss. Preference values default to empty strings when absent.
	 */
	private void submitPasswordChange() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String email = prefs.getString("EMAILADDRESS", "");
		String device = prefs.getString("DEVICEID", "");
		String token = prefs.getString("token", "");

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		// With only the modern and compatible TLS specs listed, a cleartext connection cannot be
		// used.
		client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

		HttpUrl.Builder urlBuilder = HttpUrl.parse("https://backend.example:18082/v10/changepassword.php").newBuilder();

		urlBuilder.addQueryParameter("email", email);
		urlBuilder.addQueryParameter("deviceid", device);

		String url = urlBuilder.build().toString();

		Request.Builder requestBuilder = new Request.Builder();

		// The token is sent as a header; email and device id go in the query string.
		requestBuilder.header("token", token);

		requestBuilder.url(url);
		// Both passwords are trimmed the same way as in validation and sent in the POST body,
		// keeping them out of the URL.
		requestBuilder.post(new FormEncodingBuilder()
				.add("oldpassword", currentPasswordField.getText().toString().trim())
				.add("newpassword", newPasswordField.getText().toString().trim()).build());
		Request request = requestBuilder.build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request call, IOException e) {
				// The failure callback runs on a background thread, so the dialog work is posted
				// to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						new AlertDialog.Builder(ChangePasswordActivity.this)
								.setMessage("Something went wrong. Please try again later.")
								.setTitle("Oooopss...")
								.setIcon(R.mipmap.ic_launcher)
								.setCancelable(false)
								.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				progressDialog.dismiss();

				// Any non-2xx status is treated as a generic failure, and the body is closed
				// unread to free the connection.
				if(!response.isSuccessful()) {
					response.body().close();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(ChangePasswordActivity.this)
									.setMessage("Something went wrong. Please try again later.")
									.setTitle("Oooopss...")
									.setIcon(R.mipmap.ic_launcher)
									.setCancelable(false)
									.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
						}
					});
				}else {
					try {
						// The body must be a JSON object with a string response field. Otherwise
						// JSONException is thrown and caught below.
						JSONObject result = new JSONObject(response.body().string());
						final String code = result.getString("response");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Codes are matched ignoring case. A confirms the change, and all
								// three inputs are cleared afterwards.
								if(code.equalsIgnoreCase("A")) {
									new AlertDialog.Builder(ChangePasswordActivity.this)
											.setMessage("Thank you - your Password have been changed.")
											.setTitle("Nice...")
											.setIcon(R.mipmap.ic_launcher)
											.setCancelable(false)
											.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).show();
									currentPasswordField.setText("");
									newPasswordField.setText("");
									confirmPasswordField.setText("");
								}else if(code.equalsIgnoreCase("B")) {
									// B: the server did not accept the current password.
									new AlertDialog.Builder(ChangePasswordActivity.this)
											.setMessage("Current Password is incorrect - please try again.")
											.setTitle("Hmmm...")
											.setIcon(R.mipmap.ic_launcher)
											.setCancelable(false)
											.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).show();
								}else if(code.equalsIgnoreCase("UNAVAILABLE")) {
									// UNAVAILABLE: the server reports that the service is
									// temporarily unavailable.
									new AlertDialog.Builder(ChangePasswordActivity.this)
											.setMessage("This app this currenly unavailable. Please try again later.")
											.setTitle("Hmmm...")
											.setIcon(R.mipmap.ic_launcher)
											.setCancelable(false)
											.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).show();
								}else if(code.equalsIgnoreCase("EXPIRED")) {
									// EXPIRED: the stored session is rejected, so local account
									// state is torn down and the user is sent to log in again.
									Toast.makeText(ChangePasswordActivity.this, "Please login again", Toast.LENGTH_LONG).show();

									//delete user push notification settings
									if(prefs.getBoolean("ALERTS", false)) {
										// Alert topics and the instance id are removed only if
										// alerts were turned on. An IOException from the blocking
										// delete is swallowed.
										try {
											FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
											FirebaseInstanceId.getInstance().deleteInstanceId();
										}catch(IOException e) {}
									}

									SharedPreferences.Editor prefsEditor = prefs.edit();
									// Wipes every stored key, including the credentials and token
									// used for this request.
									prefsEditor.clear();
									prefsEditor.apply();
									progressDialog.dismiss();

									Intent newActivity = new Intent(ChangePasswordActivity.this, LoginActivity.class);
									startActivity(newActivity);
									overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
									finish();
								}else {
									// Any unrecognised code gets the generic error dialog.
									new AlertDialog.Builder(ChangePasswordActivity.this)
											.setMessage("Something went wrong. Please try again later.")
											.setTitle("Oooopss...")
											.setIcon(R.mipmap.ic_launcher)
											.setCancelable(false)
											.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).show();
								}
							}
						});
					}catch(JSONException | IOException e) {
						// Reading or parsing the response body failed, so the generic error is
						// shown.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(ChangePasswordActivity.this)
										.setMessage("Something went wrong. Please try again later.")
										.setTitle("Oooopss...")
										.setIcon(R.mipmap.ic_launcher)
										.setCancelable(false)
										.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, int id) {
												dialog.cancel();
											}
										}).show();
							}
						});
					}
				}
			}
		});
	}

	void setupListeners() {
		findViewById(R.id.btnSaveChanges).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each field is trimmed first, so input made only of spaces is treated as empty
				// and stops here with a toast.
				if(currentPasswordField.getText().toString().trim().equalsIgnoreCase("") ||
						newPasswordField.getText().toString().trim().equalsIgnoreCase("") ||
						confirmPasswordField.getText().toString().trim().equalsIgnoreCase("")) {
					Toast.makeText(ChangePasswordActivity.this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
				}else {
					//check if new password is equal with confirm new password
					if(!newPasswordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
						hideKeyboard();
						new AlertDialog.Builder(ChangePasswordActivity.this)
								.setMessage("New Password and Confirm New Password does not match. Please try again.")
								.setTitle("Hmmmm...")
								.setIcon(R.mipmap.ic_launcher)
								.setCancelable(false)
								.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
					}else {
						//check if new password is at least 8 characters
						if(newPasswordField.getText().toString().trim().length() < 8) {
							hideKeyboard();
							new AlertDialog.Builder(ChangePasswordActivity.this)
									.setMessage("New Password is too short. Minimum Password length required is 8.")
									.setTitle("Hmmmm...")
									.setIcon(R.mipmap.ic_launcher)
									.setCancelable(false)
									.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
						}else {
							//do password change process here
							hideKeyboard();

							//show progress dialog
							progressDialog = new ProgressDialog(ChangePasswordActivity.this);
							progressDialog.setMessage("Processing ...");
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.show();

							submitPasswordChange();
						}
					}
				}
			}
		});

		// Touching the background hides the keyboard and consumes the event.
		findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return true;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);

		setupToolbar();

		// The three fields must be bound before setupListeners, since the Save handler reads them.
		currentPasswordField = findViewById(R.id.currentpassword);
		newPasswordField = findViewById(R.id.newpassword);
		confirmPasswordField = findViewById(R.id.newpasswordconfim);

		setupListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the slide animation before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow enabled in setupToolbar closes the screen just like Back.
			case android.R.id.home:
				hideKeyboard();
				finish();
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
