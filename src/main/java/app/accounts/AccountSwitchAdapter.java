/*
 * Shows one row per account in a list, each with a button that switches the app to that account.
 * Tapping the button of a row that is not active shows a spinner and sends an authenticated GET
 * built from stored credentials. The response is parsed on the HTTP client's background thread,
 * and all further work is posted to the UI thread. That work branches on the returned status: an
 * expired session clears preferences and opens the login screen, success rebuilds the local tables
 * and preference keys and marks the new account active, and any other outcome shows an error
 * dialog. The preference key ACTIVEACCESSIBLEACCOUNTS links the steps: getView and onClick read it
 * to decide whether a row can be switched, and a successful switch writes it. The context is cast
 * to SwitchAccountActivity throughout, so the adapter works only when built with that activity.
 */
package app.accounts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.SwitchAccountActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import model.AccountRow;
import app.core.AccountDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the single click listener for every row's switch button, and each row's
 * position travels to onClick in the button's tag.
 */
public class AccountSwitchAdapter extends ArrayAdapter<AccountRow> implements
		View.OnClickListener {

	/**
	 * Fetched once in the constructor and reused for every inflated row.
	 */
	private LayoutInflater inflater;
	/**
	 * Kept for casting to SwitchAccountActivity (runOnUiThread, finish, startActivity) and for
	 * building dialogs, toasts and the database.
	 */
	private Context context;
	/**
	 * Supplies EMAILADDRESS, DEVICEID and token for the request, and the active account identifier
	 * that sets each row's button state.
	 */
	private SharedPreferences preferences;
	/**
	 * A new dialog is created on each accepted click, and every outcome branch of switchAccount
	 * dismisses it through hideProgress.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set in onClick and then passed to switchAccount as a parameter; the success branch declares
	 * a local with the same name, which hides this field there.
	 */
	private String accountIdentifier;

	//-------------
	// Constructor
	//-------------

	public AccountSwitchAdapter(Context context, List<AccountRow> objects) {

		// Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter never
		// builds a view from a resource.
		super(context, 0, objects);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This is the same default preferences file that the menu-flag step in switchAccount opens
		// again through PreferenceManager.
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

	}

	//-----------------
	// Local Functions
	//-----------------

	private void hideProgress() {
		// The check stops a call made before any click has created a dialog from throwing a
		// NullPointerException.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns at once after enqueueing the request; the outcome arrives later in onFailure or
	 * onResponse on a background thread, so every UI change is wrapped in runOnUiThread.
	 */
	private void switchAccount(String accountIdentifier) {
		// A missing credential defaults to an empty string and is still sent rather than stopping
		// the request.
		String emailAddress = preferences.getString("EMAILADDRESS", "");
		String deviceID = preferences.getString("DEVICEID", "");
		String token = preferences.getString("token", "");	
		String url = "https://apps.utility.example:18082/v10/accountdetails.php";
		OkHttpClient client = new OkHttpClient();
		// A connect or read that takes longer than 30 seconds ends up in onFailure, which shows
		// the generic error dialog.
		client.setConnectTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		// The specs are listed in order: MODERN_TLS is tried first, with COMPATIBLE_TLS as the
		// fallback for servers that do not accept the modern set.
		client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
		// HttpUrl.parse returns null for an unparsable string; the constant is a well-formed https
		// URL, so newBuilder is called on a real object.
		HttpUrl.Builder requestUrlBuilder = HttpUrl.parse(url).newBuilder();
		// addQueryParameter percent-encodes each value, so characters such as '+' or '@' in the
		// email reach the server as encoded text.
		requestUrlBuilder.addQueryParameter("email", emailAddress);
		requestUrlBuilder.addQueryParameter("deviceid", deviceID);
		requestUrlBuilder.addQueryParameter("accountidentifier", accountIdentifier);		
		String requestUrl = requestUrlBuilder.build().toString();		
		// The session token travels as a request header, while the identifying fields go in the
		// query string.
		Request newRequest = new Request.Builder()
				.header("token", token)
				.url(requestUrl)				
			.build();
		// enqueue runs the call asynchronously, and exactly one of the two callbacks fires for it.
		client.newCall(newRequest).enqueue(new Callback() {
			// Covers transport failures such as an unreachable host or a timeout; the user stays
			// on the list and gets the generic dialog.
			@Override
			public void onFailure(Request request, IOException e) {
				((SwitchAccountActivity) context)
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The spinner is dismissed first because it is non-cancelable and
								// would otherwise stay on screen along with the alert.
								hideProgress();
								new AlertDialog.Builder(context)
										.setMessage("Something went wrong. Please try again later.")
										.setTitle("Oooopss...")
										.setIcon(R.mipmap.ic_launcher)
										.setCancelable(false)
										.setPositiveButton("Okay",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														// Cancelling only closes the alert, so the list
														// stays usable and the user can tap again.
														dialog.cancel();
													}
												}).show();
							}
						});
			}
			@Override
			public void onResponse(Response response) throws IOException {
				// A non-2xx status skips parsing and falls through to the else branch near the
				// end, which shows the same generic dialog.
				if (response.isSuccessful()) {
					try {
						// The body can be read only once. The top level is expected to be an
						// array: element 0 carries STATUS, and element 1 carries the account data,
						// used only on SUCCESS.
						JSONArray json = new JSONArray(response.body().string());
						// A body that is not an array, or that has no STATUS in its first element,
						// throws JSONException here and lands in the catch that shows the error
						// dialog.
						final String status = json.getJSONObject(0).getString("STATUS");
						((SwitchAccountActivity) context)
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Statuses are compared case-insensitively, so "expired"
										// and "EXPIRED" take the same path.
										if (status.equalsIgnoreCase("EXPIRED")) {
											Toast.makeText(context,
													"Please login again", Toast.LENGTH_LONG).show();
											// ALERTS is read before the clear below, because
											// clearing would reset it to its default of false.
											boolean alerts = preferences.getBoolean("ALERTS", false);
											if (alerts) {
												try {
													// Unsubscribing from the topic and deleting the
													// instance ID is done only when alerts were on; an
													// IOException is ignored so the logout still goes
													// ahead.
													FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
													FirebaseInstanceId.getInstance().deleteInstanceId();
												} catch (IOException e) {
												}
											}
											// clear removes every key in the file, including the
											// credentials, the menu flags and
											// ACTIVEACCESSIBLEACCOUNTS, so the login screen starts
											// from nothing.
											SharedPreferences.Editor preferencesEditor = preferences.edit();
											preferencesEditor.clear();
											preferencesEditor.apply();
											// The spinner is dismissed before the activity
											// changes, so the dialog is not left attached to a
											// finishing window.
											hideProgress();
											((SwitchAccountActivity) context).startActivity(new Intent(
													context, LoginActivity.class));
											((SwitchAccountActivity) context)
														.overridePendingTransition(
																R.anim.anim_slide_in_right,
																R.anim.anim_slide_out_right);
											((SwitchAccountActivity) context).finish();
										} else if (status
												.equalsIgnoreCase("UNAVAILABLE")) {
											// UNAVAILABLE gets the same message as every other
											// failure; the user stays on the list.
											hideProgress();
											new AlertDialog.Builder(context)
													.setMessage("Something went wrong. Please try again later.")
													.setTitle("Oooopss...")
													.setIcon(R.mipmap.ic_launcher)
													.setCancelable(false)
													.setPositiveButton("Okay",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
															}
														}).show();
										} else if (status.equalsIgnoreCase("ERROR")) {
											// An ERROR status is handled the same way as
											// UNAVAILABLE.
											hideProgress();
											new AlertDialog.Builder(context)
													.setMessage("Something went wrong. Please try again later.")
													.setTitle("Oooopss...")
													.setIcon(R.mipmap.ic_launcher)
													.setCancelable(false)
													.setPositiveButton("Okay",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.cancel();
																}
															}).show();
										} else if (status
												.equalsIgnoreCase("SUCCESS")) {
											// Each of the first three sections (statements,
											// properties, menu) sits in its own try, so a missing
											// section is skipped while the others are still
											// written. The attributes and status-message parsing
											// below has no inner try, so a failure there jumps to
											// the outer catch after the tables have already been
											// rewritten.
											try {
												// A SUCCESS reply with no second array element
												// throws here and shows the error dialog before any
												// table is touched.
												JSONObject data = json.getJSONObject(1);
												AccountDatabase database = new AccountDatabase(
														context);
												database.open();
												JSONObject recentStatementsJSON;
												JSONArray recentStatementsJSONArray;
												String statementIdentifier;
												String statementDate;
												String closingBalance;
												String statementDownloadId;
												// The expected shape is
												// {"RecentStatements":[{"RecentStatement":[...]}]};
												// only the first wrapper object is read.
												try {
													JSONArray jsonArray = data
															.getJSONArray("RecentStatements");
													JSONObject jsonObject = jsonArray.getJSONObject(0);
													recentStatementsJSONArray = jsonObject
															.getJSONArray("RecentStatement");
													database.open();
													// Old rows are deleted only after the inner array
													// has been found, so a reply without
													// RecentStatements leaves the previous account's
													// statements in place.
													database.deleteAll("EFLRECENTSTATEMENTS");
													database.close();
													if (recentStatementsJSONArray
															.length() > 0) {
														for (int rsj1 = 0; rsj1 < recentStatementsJSONArray
																.length(); rsj1++) {
															recentStatementsJSON = recentStatementsJSONArray
																	.getJSONObject(rsj1);
															database.open();
															// Each ID is the current highest ID plus one, read
															// fresh for every row; if the highest stored ID is
															// 4, the new row gets 5.
															int rsId = database
																	.maxId("EFLRECENTSTATEMENTS") + 1;
															database.close();
																													
															// Any missing field throws JSONException, which ends
															// the loop; rows inserted before it stay, and the
															// catch below swallows the error.
															statementIdentifier = recentStatementsJSON
																	.getString("statementIdentifier");
															statementDate = recentStatementsJSON
																	.getString("statementDate");
															closingBalance = recentStatementsJSON
																	.getString("closingBalance");															
															statementDownloadId = recentStatementsJSON
																	.getString("statementDownloadId");
															ContentValues rsValues = new ContentValues();
															rsValues.put(
																	"ID",
																	rsId);
															rsValues.put(
																	"STATEMENTIDENTIFIER",
																	statementIdentifier);
															rsValues.put(
																	"STATEMENTDATE",
																	statementDate);
															rsValues.put(
																	"CLOSINGBALANCE",
																	closingBalance);
															rsValues.put(
																	"STATEMENTDOWNLOADID",
																	statementDownloadId);
															database.open();
															database.insert(
																	"EFLRECENTSTATEMENTS",
																	rsValues);
															database.close();
														}
													}
												} catch (JSONException jsonException) {
												}
												JSONObject propertiesJSON;
												JSONArray propertiesJSONArray;
												String propertyIdentifier;
												String shortAddress;
												// Properties, services and graph bands are cleared
												// together because services point to properties by
												// propertyIdentifier, and bands point to services by
												// serviceIdentifier.
												try {
													propertiesJSONArray = data
															.getJSONArray("Properties");
													database.open();
													// Clearing happens only after Properties has been
													// found, so a reply without it leaves all three
													// tables unchanged.
													database.deleteAll("EFLPROPERTIES");
													database.deleteAll("EFLSERVICES");
													database.deleteAll("EFLCONSUMPTIONGRAPHBAND");
													database.close();
													if (propertiesJSONArray
															.length() > 0) {
														for (int pj1 = 0; pj1 < propertiesJSONArray
																.length(); pj1++) {
															propertiesJSON = propertiesJSONArray
																	.getJSONObject(pj1);
															database.open();
															int propertiesId = database
																	.maxId("EFLPROPERTIES") + 1;
															database.close();
															// Kept in this variable so that every service
															// inserted in the inner loop carries its parent
															// property's identifier.
															propertyIdentifier = propertiesJSON
																	.getString("propertyIdentifier");
															shortAddress = propertiesJSON
																	.getString("shortAddress");
															ContentValues propertiesValues = new ContentValues();
															propertiesValues
																	.put("ID",
																			propertiesId);
															propertiesValues
																	.put("PROPERTYIDENTIFIER",
																			propertyIdentifier);
															propertiesValues
																	.put("SHORTADDRESS",
																			shortAddress);
															// The property row is inserted before its services
															// are parsed, so it remains even if its Services
															// array later fails.
															database.open();
															database.insert(
																	"EFLPROPERTIES",
																	propertiesValues);
															database.close();
															JSONObject servicesJSON;
															JSONArray servicesJSONArray;
															String serviceIdentifier;
															String serviceType;
															String invoicedUpTo;
															String nextOnsiteMeterReading;
															String nextInvoiceExpected;
															String dataAvailable;
															String consumptionUnits;
															// A property without a Services array throws here,
															// which ends the whole Properties section after this
															// property's own row.
															servicesJSONArray = propertiesJSON
																	.getJSONArray("Services");
															if (servicesJSONArray
																	.length() > 0) {
																for (int sj1 = 0; sj1 < servicesJSONArray
																		.length(); sj1++) {
																	servicesJSON = servicesJSONArray
																			.getJSONObject(sj1);
																	database.open();
																	// Uses the same highest-plus-one rule as the
																	// statement IDs, applied to EFLSERVICES.
																	int servicesId = database
																			.maxId("EFLSERVICES") + 1;
																	database.close();
																	serviceIdentifier = servicesJSON
																			.getString("serviceIdentifier");
																	serviceType = servicesJSON
																			.getString("serviceType");
																	invoicedUpTo = servicesJSON
																			.getString("invoicedUpTo");
																	nextOnsiteMeterReading = servicesJSON
																			.getString("nextOnsiteMeterReading");
																	nextInvoiceExpected = servicesJSON
																			.getString("nextInvoiceExpected");
																	dataAvailable = servicesJSON
																			.getString("dataAvailable");
																	consumptionUnits = servicesJSON
																			.getString("consumptionUnits");
																	ContentValues servicesValues = new ContentValues();
																	servicesValues
																			.put("ID",
																					servicesId);
																	servicesValues
																			.put("PROPERTYIDENTIFIER",
																					propertyIdentifier);
																	servicesValues
																			.put("SERVICEIDENTIFIER",
																					serviceIdentifier);
																	servicesValues
																			.put("SERVICETYPE",
																					serviceType);
																	servicesValues
																			.put("INVOICEDUPTO",
																					invoicedUpTo);
																	servicesValues
																			.put("NEXTONSITEMETERREADING",
																					nextOnsiteMeterReading);
																	servicesValues
																			.put("NEXTINVOICEEXPECTED",
																					nextInvoiceExpected);
																	// The JSON key dataAvailable is stored under the
																	// column DATEAVAILABLE, and consumptionUnits under
																	// CONSUMPTIONUNIT; the two names differ, so renaming
																	// one side means changing both.
																	servicesValues
																			.put("DATEAVAILABLE",
																					dataAvailable);
																	servicesValues
																			.put("CONSUMPTIONUNIT",
																					consumptionUnits);
																	// The service row is written before its graph bands,
																	// so each band's SERVICEIDENTIFIER refers to a row
																	// already present.
																	database.open();
																	database.insert(
																			"EFLSERVICES",
																			servicesValues);
																	database.close();
																	JSONObject consumptionGraphBandJSON;
																	JSONArray consumptionGraphBandJSONArray;
																	String consumptionGraphBandTitle;
																	// A service without ConsumptionGraphBand throws and
																	// ends the whole Properties section, leaving the
																	// rows inserted up to that point.
																	consumptionGraphBandJSONArray = servicesJSON
																			.getJSONArray("ConsumptionGraphBand");
																	if (consumptionGraphBandJSONArray
																			.length() > 0) {
																		for (int cgbj1 = 0; cgbj1 < consumptionGraphBandJSONArray
																				.length(); cgbj1++) {
																			consumptionGraphBandJSON = consumptionGraphBandJSONArray
																					.getJSONObject(cgbj1);
																			database.open();
																			int consumptionGraphBandId = database
																					.maxId("EFLCONSUMPTIONGRAPHBAND") + 1;
																			database.close();
																			consumptionGraphBandTitle = consumptionGraphBandJSON
																					.getString("title");
																			ContentValues consumptionGraphBandValues = new ContentValues();
																			consumptionGraphBandValues
																					.put("ID",
																							consumptionGraphBandId);
																			consumptionGraphBandValues
																					.put("SERVICEIDENTIFIER",
																							serviceIdentifier);
																			consumptionGraphBandValues
																					.put("TITLE",
																							consumptionGraphBandTitle);
																			database.open();
																			database.insert(
																					"EFLCONSUMPTIONGRAPHBAND",
																					consumptionGraphBandValues);
																			database.close();
																		}
																	}
																}
															}
														}
													}

												} catch (JSONException jsonException) {
												}
												JSONObject menuItemsJSON;
												JSONArray menuItemsJSONArray;
												String parent;
												String target;
												String iconIndex;
												// This block catches Exception rather than
												// JSONException, so any failure while parsing menus
												// or writing flags is ignored.
												try {
													menuItemsJSONArray = data
															.getJSONArray("MenuItems");
													database.open();
													// The menu table is emptied only after MenuItems has
													// been found; without it, the earlier menu and flags
													// stay.
													database.deleteAll("EFLMENU");
													database.close();
													// Every flag starts false and becomes true only when
													// at least one item matches its parent/target pair,
													// so a feature missing from the reply is turned off.
													boolean changestatementdelivery = false;
													boolean changecontactdetails = false;
													boolean changeaccountalias = false;
													boolean authorisedpeople = false;
													boolean transactionhistory = false;
													boolean upcomingpayments = false;
													boolean newconnection = false;
													boolean moveproperty = false;
													boolean enterelectricityreading = false;
													boolean viewrecentrequests = false;
													boolean accountenquiry = false;
													boolean requestreports = false;
													boolean accountsurvey = false;
													if (menuItemsJSONArray
															.length() > 0) {
														for (int mij1 = 0; mij1 < menuItemsJSONArray
																.length(); mij1++) {
															menuItemsJSON = menuItemsJSONArray
																	.getJSONObject(mij1);
															database.open();
															int menuId = database
																	.maxId("EFLMENU") + 1;
															database.close();
															parent = menuItemsJSON
																	.getString("parent");
															target = menuItemsJSON
																	.getString("target");
															iconIndex = menuItemsJSON
																	.getString("iconIndex");
															// Every item is stored, whether or not it matches
															// one of the flags below.
															ContentValues menuValues = new ContentValues();
															menuValues
																	.put("ID",
																			menuId);
															menuValues
																	.put("PARENT",
																			parent);
															menuValues
																	.put("TARGET",
																			target);
															menuValues
																	.put("ICONINDEX",
																			iconIndex);
															// Both parent and target are compared
															// case-insensitively, and the first matching pair
															// wins; for example parent "Enquiries" with target
															// "Account/ServiceOrderList" sets only
															// viewrecentrequests.
															if (parent
																	.equalsIgnoreCase("Update Your Details")															
																	&& target
																			.equalsIgnoreCase("Account/StatementDelivery")) {
																changestatementdelivery = true;
															} else if (parent
																	.equalsIgnoreCase("Update Your Details")
																	&& target
																			.equalsIgnoreCase("Customer/Details")) {
																changecontactdetails = true;
															} else if (parent
																	.equalsIgnoreCase("Update Your Details")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTALIAS")) {
																changeaccountalias = true;
															} else if (parent
																	.equalsIgnoreCase("Update Your Details")
																	&& target
																			.equalsIgnoreCase("Account/Authorised")) {
																authorisedpeople = true;
															} else if (parent
																	.equalsIgnoreCase("Bills and Payments")
																	&& target
																			.equalsIgnoreCase("Account/Transaction")) {
																transactionhistory = true;
															} else if (parent
																	.equalsIgnoreCase("Bills and Payments")
																	&& target
																			.equalsIgnoreCase("Account/UpcomingPayments")) {
																upcomingpayments = true;
															} else if (parent
																	.equalsIgnoreCase("Enquiries")
																	&& target
																			.equalsIgnoreCase("Account/ServiceOrderList")) {
																viewrecentrequests = true;
															} else if (parent
																	.equalsIgnoreCase("Move and Connect")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTNEWPROP")) {
																newconnection = true;
															} else if (parent
																	.equalsIgnoreCase("Move and Connect")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTMOVE")) {
																moveproperty = true;
															} else if (parent
																	.equalsIgnoreCase("Enquiries")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTENQUIRY")) {
																accountenquiry = true;
															} else if (parent
																	.equalsIgnoreCase("Enquiries")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTREPORT")) {
																requestreports = true;
															} else if (parent
																	.equalsIgnoreCase("Enquiries")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|SURVEY")) {
																accountsurvey = true;
															} else if (parent
																	.equalsIgnoreCase("Usage and Metering")
																	&& target
																			.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ELEC1READ")) {
																enterelectricityreading = true;
															}
															// The insert comes after flag matching, but flag
															// matching does not depend on it; the flag values
															// reach preferences only after the loop ends.
															database.open();
															database.insert(
																	"EFLMENU",
																	menuValues);
															database.close();
														}
													}
													// This is the same default preferences file the
													// field refers to, opened a second time.
													SharedPreferences preferencesFile = PreferenceManager
															.getDefaultSharedPreferences(context);
													SharedPreferences.Editor preferencesEditor = preferencesFile
															.edit();
													// All 13 flags are written, so the previous
													// account's values are replaced, including with
													// false.
													preferencesEditor
															.putBoolean(
																	"changestatementdelivery",
																	changestatementdelivery);
													preferencesEditor
															.putBoolean(
																	"changecontactdetails",
																	changecontactdetails);
													preferencesEditor
															.putBoolean(
																	"changeaccountalias",
																	changeaccountalias);
													preferencesEditor
															.putBoolean(
																	"authorisedpeople",
																	authorisedpeople);
													preferencesEditor
															.putBoolean(
																	"transactionhistory",
																	transactionhistory);
													preferencesEditor
															.putBoolean(
																	"upcomingpayments",
																	upcomingpayments);
													preferencesEditor
															.putBoolean(
																	"newconnection",
																	newconnection);
													preferencesEditor
															.putBoolean(
																	"moveproperty",
																	moveproperty);
													preferencesEditor
															.putBoolean(
																	"enterelectricityreading",
																	enterelectricityreading);
													preferencesEditor
															.putBoolean(
																	"viewrecentrequests",
																	viewrecentrequests);
													preferencesEditor
															.putBoolean(
																	"accountenquiry",
																	accountenquiry);
													preferencesEditor
															.putBoolean(
																	"requestreports",
																	requestreports);
													preferencesEditor
															.putBoolean(
																	"accountsurvey",
																	accountsurvey);
													// apply updates the in-memory preferences at once
													// and writes to disk in the background.
													preferencesEditor
															.apply();

												} catch (Exception exception) {
												}
												// The attribute fields below are required: a missing
												// key throws to the outer catch, which shows the
												// error dialog even though the tables above were
												// already replaced.
												JSONObject accountObject;
												// This local hides the field of the same name; the
												// value saved as active comes from the server's
												// reply, not from the tapped row.
												String accountIdentifier;
												String name;
												String hasOverdue;
												String overdueBalance;
												String totalOwing;
												String accountStatementIdentifier;
												String accountStatementDate;
												String accountClosingBalance;
												String accountStatementDownloadId;
												JSONArray statusMessagesJSONArray;
												JSONObject statusMessagesJSON;
												String code;
												// These defaults are saved unchanged when no status
												// message matches their group.
												String billtype = "N/A";
												String billvalue = "N/A";
												String paymentreceived = "N/A";
												String paymentreceivedvalue = "N/A";
												String nextpayment = "N/A";
												String nextpaymentvalue = "N/A";
												String servicerequest = "NONE";
												String servicerequestvalue = "N/A";
												// attributes is read from the same data object as
												// the sections above.
												accountObject = data
														.getJSONObject("attributes");
												accountIdentifier = accountObject
														.getString("accountIdentifier");
												name = accountObject
														.getString("name");
												hasOverdue = accountObject
														.getString("hasOverdue");
												overdueBalance = accountObject
														.getString("overdueBalance");
												totalOwing = accountObject
														.getString("totalOwing");
												accountStatementIdentifier = accountObject
														.getString("statementIdentifier");
												accountStatementDate = accountObject
														.getString("statementDate");
												accountClosingBalance = accountObject
														.getString("closingBalance");
												accountStatementDownloadId = accountObject
														.getString("statementDownloadId");
												// The expected shape is
												// {"StatusMessages":[{"StatusMessagesItem":[...]}]},
												// with each item holding a code and, for most codes,
												// a value.
												JSONArray jsonArray = data.getJSONArray("StatusMessages");
												JSONObject jsonObject = jsonArray.getJSONObject(0);
												statusMessagesJSONArray = jsonObject.getJSONArray("StatusMessagesItem");
												if (statusMessagesJSONArray.length() > 0) {
													for (int smj1 = 0; smj1 < statusMessagesJSONArray.length(); smj1++) {
														statusMessagesJSON = statusMessagesJSONArray.getJSONObject(smj1);
														code = statusMessagesJSON.getString("code");
														// Messages are read in order, so a later message of
														// the same group overwrites an earlier one; for
														// example BILL.EMAIL followed by BILL.POSTED leaves
														// "BILL POSTED TO".
														if (code.equalsIgnoreCase("BILL.EMAIL")) {
															billtype = "BILL EMAILED TO";
															billvalue = statusMessagesJSON.getString("value");
														} else if (code.equalsIgnoreCase("BILL.POSTED")) {
															billtype = "BILL POSTED TO";
															billvalue = statusMessagesJSON.getString("value");
														} else if (code.equalsIgnoreCase("BILL.MULT")) {
															billtype = "BILL DELIVERY";
															billvalue = statusMessagesJSON.getString("value");
														} else if (code.equalsIgnoreCase("PAYMENT.FULL")) {
															paymentreceived = "PAYMENTS RECEIVED";
															// Full and part payments produce the same label, and
															// the server's value gets the suffix appended; for
															// example "120" becomes "120 since last statement".
															paymentreceivedvalue = statusMessagesJSON.getString("value") + " since last statement";
														} else if (code.equalsIgnoreCase("PAYMENT.PART")) {
															paymentreceived = "PAYMENTS RECEIVED";
															paymentreceivedvalue = statusMessagesJSON.getString("value") + " since last statement";
														} else if (code.equalsIgnoreCase("PAYMENT.NONE")) {
															paymentreceived = "NO PAYMENTS RECEIVED";
															paymentreceivedvalue = "Since last statement";
														} else if (code.equalsIgnoreCase("NEXTPAYMENT.OVERDUE")) {
															nextpayment = "ACCOUNT OVERDUE";
															// With value "80", nextpaymentvalue becomes "Pay 80
															// today".
															nextpaymentvalue = "Pay " + statusMessagesJSON.getString("value") + " today";
														} else if (code.equalsIgnoreCase("NEXTPAYMENT.NONE")) {
															nextpayment = "NO PAYMENTS DUE";
															nextpaymentvalue = "Thank you";
														} else if (code.equalsIgnoreCase("NEXTPAYMENT.NO.PAYONTIME")) {
															nextpayment = "NEXT PAYMENT";
															nextpaymentvalue = statusMessagesJSON.getString("value");
														} else if (code.contains("NEXTPAYMENT.")) {
															nextpayment = "ACCOUNT DUE";
															nextpaymentvalue = "Pay " + statusMessagesJSON.getString("value");
														} else if (code.equalsIgnoreCase("SERVICEORDER.RECENT")) {
															servicerequest = "RECENT";
															servicerequestvalue = statusMessagesJSON.getString("value");
														} else if (code.equalsIgnoreCase("SERVICEORDER.OPEN")) {
															servicerequest = "OPEN";
															servicerequestvalue = statusMessagesJSON.getString("value");
														}
													}
												}
												// The timestamp is formatted with the device's
												// default date-time style and locale; if formatting
												// throws, the empty string is saved instead.
												String lastupdate = null;
												try {
													lastupdate = "";
													DateFormat dateTimeInstance = DateFormat.getDateTimeInstance();
													Calendar calendarInstance = Calendar.getInstance();
													lastupdate = dateTimeInstance.format(calendarInstance.getTime());
												} catch (Exception e) {

												}
												// Every account-summary key is written in one editor
												// and applied together.
												SharedPreferences.Editor preferencesEditor = preferences
														.edit();
												preferencesEditor.putString(
														"accountIdentifier",
														accountIdentifier);
												preferencesEditor.putString(
														"name", name);
												preferencesEditor.putString(
														"hasOverdue",
														hasOverdue);
												preferencesEditor
														.putString(
																"overdueBalance",
																overdueBalance);
												preferencesEditor.putString(
														"totalOwing",
														totalOwing);
												preferencesEditor
														.putString(
																"statementIdentifier",
																accountStatementIdentifier);
												preferencesEditor
														.putString(
																"statementDate",
																accountStatementDate);
												preferencesEditor.putString(
														"closingBalance",
														accountClosingBalance);
												preferencesEditor
														.putString(
																"statementDownloadId",
																accountStatementDownloadId);
												preferencesEditor.putString(
														"billtype", billtype);
												preferencesEditor.putString(
														"billvalue", billvalue);
												preferencesEditor.putString(
														"paymentreceived",
														paymentreceived);
												preferencesEditor
														.putString(
																"paymentreceivedvalue",
																paymentreceivedvalue);
												preferencesEditor
														.putString(
																"nextpayment",
																nextpayment);
												preferencesEditor
														.putString(
																"nextpaymentvalue",
																nextpaymentvalue);
												preferencesEditor
														.putString(
																"servicerequest",
																servicerequest);
												preferencesEditor
														.putString(
																"servicerequestvalue",
																servicerequestvalue);
												// LOADED is set only here, after every required
												// field has parsed.
												preferencesEditor.putBoolean(
														"LOADED", true);
												preferencesEditor.putString(
														"lastupdate",
														lastupdate);
												// From now on, getView shows this account's row as
												// the active one, and onClick ignores its button.
												preferencesEditor.putString(
														"ACTIVEACCESSIBLEACCOUNTS",
														accountIdentifier);
												preferencesEditor.apply();
												// The spinner is dismissed before the toast, and
												// then the activity finishes with the slide
												// animation.
												hideProgress();
												Toast.makeText(context,
														"Account switched successfully.",
														Toast.LENGTH_LONG)
														.show();
												((SwitchAccountActivity) context).finish();
												((SwitchAccountActivity) context).overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
											} catch (Exception exception) {
												// Catches anything thrown in the SUCCESS handling
												// outside the per-section tries, such as missing
												// attributes or StatusMessages.
												hideProgress();
												new AlertDialog.Builder(context)
														.setMessage("Something went wrong. Please try again later.")
														.setTitle("Oooopss...")
														.setIcon(R.mipmap.ic_launcher)
														.setCancelable(false)
														.setPositiveButton("Okay",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.cancel();
																}
															}).show();
											}
										} else {
											// Any STATUS other than the four known values gets the
											// generic dialog.
											hideProgress();
											new AlertDialog.Builder(context)
													.setMessage("Something went wrong. Please try again later.")
													.setTitle("Oooopss...")
													.setIcon(R.mipmap.ic_launcher)
													.setCancelable(false)
													.setPositiveButton("Okay",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
															}
														}).show();
										}
									}
								});

					} catch (JSONException exception) {
						((SwitchAccountActivity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reached when the body is not a JSON array or its first element
								// has no STATUS; the dialog is posted because this code runs on
								// the background thread.
								hideProgress();
								new AlertDialog.Builder(context)
										.setMessage("Something went wrong. Please try again later.")
										.setTitle("Oooopss...")
										.setIcon(R.mipmap.ic_launcher)
										.setCancelable(false)
										.setPositiveButton("Okay",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).show();
							}
						});
					}
				} else {
					((SwitchAccountActivity) context)
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reached for any non-2xx HTTP status, for example 401 or 500.
								hideProgress();
								new AlertDialog.Builder(context)
										.setMessage("Something went wrong. Please try again later.")
										.setTitle("Oooopss...")
										.setIcon(R.mipmap.ic_launcher)
										.setCancelable(false)
										.setPositiveButton("Okay",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).show();
							}
						});
				}
			}
		});
	}

	/**
	 * Returns the row's stored id rather than its position, so each item's id comes from the
	 * AccountRow it holds.
	 */
	@Override
	public long getItemId(int position) {

		AccountRow accountRow = getItem(position);
		return accountRow.getId();
	}

	//------------------
	// Viewholder Class
	//------------------

	private static class ViewHolder {

		/**
		 * Holds the row's views so they are looked up once per inflated view, not on every bind.
		 */
		public TextView customerName;
		public TextView accountIdentifier;
		public TextView lastStatement;
		public TextView lastStatementDate;
		public TextView totalOwingLabel;
		public TextView totalOwing;
		public TextView totalOwingDate;
		public TextView overdueLabel;
		public TextView overdue;
		public TextView overdueDate;
		/**
		 * This button is the only view that gets the adapter as its click listener.
		 */
		public Button switchButton;

	}

	//----------------
	// Adapter Method
	//----------------

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The holder travels with the recycled view through setTag and getTag.
		ViewHolder viewHolder; // view lookup cache stored in tag

		// A null convertView means there is no recycled row, so a new one is inflated and its
		// views are looked up once.
		if (convertView == null) {

			// attachToRoot is false because the list adds the row itself; the parent is passed
			// only for its layout params.
			convertView = inflater.inflate(R.layout.list_item_accounts, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.customerName = convertView.findViewById(R.id.customername);
			viewHolder.accountIdentifier = convertView.findViewById(R.id.accountidentifier);
			viewHolder.lastStatement = convertView.findViewById(R.id.laststatement);
			viewHolder.lastStatementDate = convertView.findViewById(R.id.laststatementdate);
			viewHolder.totalOwingLabel = convertView.findViewById(R.id.totalowinglabel);
			viewHolder.totalOwing = convertView.findViewById(R.id.totalowing);
			viewHolder.totalOwingDate = convertView.findViewById(R.id.totalowingdate);
			viewHolder.overdueLabel = convertView.findViewById(R.id.overduelabel);
			viewHolder.overdue = convertView.findViewById(R.id.overdue);
			viewHolder.overdueDate = convertView.findViewById(R.id.overduedate);
			viewHolder.switchButton = convertView.findViewById(R.id.btnSwitchAccount);
			// The listener is set once per inflated view; the position it needs is refreshed in
			// the tag on each bind.
			viewHolder.switchButton.setOnClickListener(this);

			// Without this tag, the else branch could not find the holder when the view is reused.
			convertView.setTag(viewHolder);

		} else {

			// view already defined, retrieve view holder
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every text field is reset on each bind, so a recycled view shows none of its previous
		// row's data.
		AccountRow currentAccountRow = getItem(position);
		viewHolder.customerName.setText(currentAccountRow.getCustomerName());
		// Adds the "Account# " prefix; for example identifier 12345 shows as "Account# 12345".
		viewHolder.accountIdentifier.setText("Account# "	+ currentAccountRow.getAccountIdentifier());
		viewHolder.lastStatement.setText(currentAccountRow.getLastStatement());
		viewHolder.lastStatementDate.setText(currentAccountRow.getLastStatementDate());
		viewHolder.totalOwingLabel.setText(currentAccountRow.getTotalOwingLabel());
		viewHolder.totalOwing.setText(currentAccountRow.getTotalOwing());
		viewHolder.totalOwingDate.setText(currentAccountRow.getTotalOwingDate());
		viewHolder.overdue.setText(currentAccountRow.getOverdue());
		viewHolder.overdueDate.setText(currentAccountRow.getOverdueDate());
		// Read on every bind, so the button reflects whatever account is active at that moment.
		String activeAccountIdentifier = preferences.getString("ACTIVEACCESSIBLEACCOUNTS", "");
		// The comparison is case-insensitive, matching the check in onClick.
		if (activeAccountIdentifier.equalsIgnoreCase(currentAccountRow.getAccountIdentifier())) {
			// Disabling the button stops the active row from starting a switch to itself.
			viewHolder.switchButton.setText("Currently Active");
			viewHolder.switchButton.setEnabled(false);
			viewHolder.switchButton.setClickable(false);
		} else {
			viewHolder.switchButton.setText("Switch Account");
			viewHolder.switchButton.setEnabled(true);
			viewHolder.switchButton.setClickable(true);
			// The position tag is set only on enabled buttons; a disabled button does not deliver
			// clicks, so onClick never reads a stale tag from it.
			viewHolder.switchButton.setTag(position);
		}

		return convertView;

	}

	//------------------
	// Onclick Listener
	//------------------

	@Override
	public void onClick(View view) {
		// Unboxes the position that getView stored in the tag; views that never got a tag would
		// throw here.
		int rowIndex = (int) view.getTag();

		// Only btnSwitchAccount is handled; any other view id does nothing.
		switch (view.getId()) {

			case R.id.btnSwitchAccount:
				try {
					// The row is read again at click time, so the identifier matches the list's
					// current contents.
					AccountRow currentAccountRow = getItem(rowIndex);
					accountIdentifier = currentAccountRow.getAccountIdentifier();
					// Checked again here, so a click on the already active account sends no
					// request.
					String activeAccountIdentifier = preferences.getString("ACTIVEACCESSIBLEACCOUNTS", "");
					if (!activeAccountIdentifier.equalsIgnoreCase(accountIdentifier)) {
						((SwitchAccountActivity) context).hideKeyboard();
						progressDialog = null;
						// A fresh non-cancelable dialog blocks further taps until a branch in
						// switchAccount dismisses it.
						progressDialog = new ProgressDialog(context);
						progressDialog.setMessage("Switching Account ...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
						// The call returns immediately; the result is handled in the callbacks.
						switchAccount(accountIdentifier);
					}
				} catch (Exception exception) {
				}
				// Any exception in the block above is caught and nothing is shown to the user.
				break;
		}
	}

}
