/*
 * Launch screen that decides where the user goes next. onCreate closes itself when another task
 * root exists, or sends a bad-padding error to the error screen. With no saved account ID, it
 * opens WelcomeActivity after three seconds. Otherwise it loads the appliance list, keeps any
 * notification text from the launch intent, starts connection tracking and listens for XMPP roster
 * updates. A successful load restores matching appliances and runs the privacy-policy check;
 * onRefreshChanged starts the XMPP connection, and the first roster update leads to
 * navigateToDashboard.
 */
package com.ge.haierapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.connection.ConnectionListener;
import com.ge.commonframework.connection.ConnectionManager;
import com.ge.commonframework.connection.NetworkState;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.ApplianceItem;
import com.ge.commonframework.https.jsonstructure.ApplianceList;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.callbacks.BooleanListener;
import com.ge.haierapp.account.PrivacyPolicyController;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Func1;
import rx.Subscriber;

public class SplashActivity extends Activity implements BooleanListener {

	private final String tag = "SplashActivity";
	private MessageDialog connectivityDialog;
	public static Boolean badPaddingError = false;

	/**
	 * Both branches return null, so onNext never adds a default appliance.
	 */
	public static ApplianceData getDefaultAppliance() {

		if ("market".equals("field")) {
			return null;
		}

		return null;
	}

	/**
	 * The dialog is built lazily and reused while it exists; OK dismisses it and clears the field,
	 * so the next disconnect builds a fresh one with the current country's text.
	 */
	private void showConnectivityDialog() {
		if (connectivityDialog == null) {
			int contentID = R.string.popup_connectivity_contents_splash;
			String userCountryInfo = DataManager.LoadDataFromLocal(this, "user_country_information");
			// US, CA, empty and the literal "null" keep the default text, and any other country
			// gets the EU variant.
			if(!userCountryInfo.equalsIgnoreCase("US") && !userCountryInfo.equalsIgnoreCase("") && !userCountryInfo.equalsIgnoreCase("null")&& !userCountryInfo.equalsIgnoreCase("CA")) {
				contentID = R.string.popup_connectivity_contents_splash_eu;
			}
			connectivityDialog = new MessageDialog(this, R.string.popup_connectivity, contentID, R.string.popup_connectivity_OK, new MaterialDialog.ButtonCallback() {
				@Override public void onPositive(MaterialDialog dialog) {
					dismissConnectivityDialog();
				}
			});
		}
		connectivityDialog.show();
	}

	private void dismissConnectivityDialog() {
		if (connectivityDialog != null) {
			connectivityDialog.dismiss();
			connectivityDialog = null;
		}
	}

	private void showFirstScreen() {
		new PrivacyPolicyController().checkPrivacyPolicy(this, true);
	}

	/**
	 * Filled by onNext and passed as a whole to restoreMatchingAppliances in onCompleted.
	 */
	private ArrayList<ApplianceData> appliances = new ArrayList<>();
	public void loadAppliances() {
		// Fetches the auth token, then the appliance list with it; network work runs on the io
		// scheduler and results come back on the main thread.
		Subscription subscription = ApplianceService.getAuthToken()
				.flatMap(new Func1<String, Observable<ApplianceList>>() {
					@Override
					public Observable<ApplianceList> call(String authKey) {
						return HttpManager.getInstance().getApplianceList(authKey);
					}
				}).onErrorResumeNext(new Func1<Throwable, Observable<ApplianceList>>() {
					@Override
					public Observable<ApplianceList> call(Throwable throwable) {
						int statusCode = HttpManager.getInstance().getStatusCode(throwable);
						// Only status 401 gets a second try, which refreshes the token and
						// requests the list again. A failure on that retry goes straight to
						// onError with no further refresh, and every other status is re-emitted
						// unchanged.
						switch (statusCode) {
							case 401: { //Unauthorized
								final Observable<String> refresh_flow = ApplianceService.refreshToken();
								return refresh_flow.flatMap(new Func1<String, Observable<ApplianceList>>() {
									@Override
									public Observable<ApplianceList> call(String authKey) {
										return HttpManager.getInstance().getApplianceList(authKey);
									}
								});
							}
							default: {
								return Observable.error(throwable);
							}
						}
					}
				})
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ApplianceList>() {
					@Override
					public void onNext(ApplianceList applianceList) {
						ApplianceData defaultAppliance = getDefaultAppliance();
						if (defaultAppliance != null) {
							appliances.add(defaultAppliance);
						}
						for (ApplianceItem appliance : applianceList.getItems()) {
							ApplianceData applianceData = ApplianceManager.getInstance().createApplianceData(appliance);
							appliances.add(applianceData);
						}
					}

					@Override
					public void onCompleted() {
						ApplianceManager.getInstance().restoreMatchingAppliances(appliances);
						showFirstScreen();
					}

					@Override
					public void onError(Throwable e) {
						// Status 1000 opens the certificate error screen and 401, still failing
						// after the refresh, opens the welcome screen; neither branch finishes
						// this activity.
						int errorCode = HttpManager.getInstance().getStatusCode(e);
						// Errors other than 1000 and 401 show a message and retry the load.
						if (errorCode == 1000) {
							//invalid certificate
							Intent intent = new Intent(getApplicationContext(),InvalidCertificateActivity.class);
							startActivity(intent);
						}else if (errorCode == 401) {
							//unauthorized
							Intent intent = new Intent(getApplicationContext(),WelcomeActivity.class);
							startActivity(intent);
						}else {
							// Each failure opens a new dialog. Its OK button dismisses it and
							// starts a whole new load, whose subscription is added to the same
							// composite.
							new MessageDialog(SplashActivity.this, R.string.popup_connectivity, R.string.popup_connectivity_contents_splash, R.string.popup_connectivity_OK, new MaterialDialog.ButtonCallback() {
								@Override public void onPositive(MaterialDialog dialog) {
									dialog.dismiss();
									loadAppliances();
								}
							}).show();
						}


					}
				});
		subscriptions.add(subscription);
	}


	@Override
	public void onRefreshChanged(boolean refreshed) {
		// Runs connectXmpp on the UI thread whatever thread calls back; the refreshed value is not
		// used.
		Runnable connectXmpp = new Runnable() {
			@Override
			public void run() {
				connectXmpp();

			}
		};
		runOnUiThread(connectXmpp);
	}

	private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
	private XmppListener xmppListener = new XmppListener() {
		@Override
		public void onReceivedData(XmppDataResponse response) {
		}

		@Override
		public void onRosterUpdated(ArrayList<XmppRosterResponse> responses) {
			// The navigated check stops later roster updates from starting the dashboard again.
			if (!navigated) {
				navigateToDashboard();
			}
		}
	};

	private ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void onNetworkConnected(NetworkState networkState) {

		}

		@Override
		public void onNetworkDisconnected(NetworkState networkState) {
			// Only disconnects are handled, and a reconnect does not dismiss the dialog.
			showConnectivityDialog();
		}
	};
	/**
	 * pendingNotification holds text forwarded to the dashboard as "notification", with empty
	 * meaning none. navigated is set on the first attempt, even in the background, so that
	 * onResume can retry.
	 */
	private String pendingNotification = "";
	private boolean navigated = false;
	public void navigateToDashboard() {
		navigated = true;
		// While in the background nothing starts, but navigated stays true, so onResume repeats
		// this call when the app returns.
		if(!AppForegroundTracker.getInstance().isInBackground()){
			XmppManager.getInstance().removeListener(xmppListener);
			if (pendingNotification.isEmpty()){
				Intent intent = new Intent(this, DashboardActivity.class);
				// CLEAR_TASK with NEW_TASK leaves the dashboard as the only activity in its task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();

			}else {
				Intent intent = new Intent(this, DashboardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("notification", pendingNotification);
				// Cleared before starting so the same text is never forwarded twice.
				pendingNotification = "";
				startActivity(intent);
				finish();

			}
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Expects the JSON stored under "xmppCredential", with the port stored as text such as "5222"
	 * and parsed to an integer. Missing data, a missing key, bad JSON or a non-numeric port is
	 * swallowed, and no connect is attempted.
	 */
	public void connectXmpp() {
		try {
			String dataString = DataManager.LoadDataFromLocal(getBaseContext(), "xmppCredential");
			JSONObject xmppData = (JSONObject) new JSONTokener(dataString).nextValue();
			String jid = xmppData.getString("jid");
			String jidPassword = xmppData.getString("jidPassword");
			String xmppAddress = xmppData.getString("xmppAddress");
			Integer xmppPort = Integer.parseInt(xmppData.getString("xmppPort"));
			XmppManager.getInstance().connect(jid, jidPassword, xmppAddress, xmppPort);
		} catch (Exception e) {
			//ignore
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// If this is not the root of its task, it closes at once and leaves the existing task in
		// front.
		if (!isTaskRoot()) {
			finish();
		}else if(badPaddingError){
			Intent intent = new Intent(this,InvalidCertificateActivity.class);
			intent.putExtra("BadPaddingException", true);
			startActivity(intent);
			finish();
		}else {
			setContentView(R.layout.activity_splash);
			if (EndpointConfig.accountId.isEmpty()) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Intent homeIntent = new Intent(SplashActivity.this, WelcomeActivity.class);
						startActivity(homeIntent);
						overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
						finish();
					}
				};
				// The delay is 3000 ms, so the splash shows for three seconds before the welcome
				// screen opens.
				handler.postDelayed(runnable, 3000);
			} else {
				loadAppliances();
			}
			Bundle bundle = getIntent().getExtras();
			// Text passed under "notificationMessage" is kept so that navigateToDashboard can
			// forward it.
			if(bundle != null && bundle.getString("notificationMessage") != null){
				pendingNotification = bundle.getString("notificationMessage");
			}
			startService(new Intent(getBaseContext(), ConnectionManager.AppCloseObserver.class));
			ConnectionManager.getInstance().initialize(HaierAppApplication.getInstance());
			// Added here and removed in navigateToDashboard once navigation happens in the
			// foreground, or in onDestroy when the splash ends without it.
			XmppManager.getInstance().addListener(xmppListener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// The settings item is consumed without any action.
		return i == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		XmppManager.getInstance().removeListener(xmppListener);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The network listener is attached only between resume and pause, so the connectivity
		// dialog only appears while this screen is visible.
		ConnectionManager.getInstance().removeListener(connectionListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		ConnectionManager.getInstance().addListener(connectionListener);
		super.onResume();
		// Completes a navigation that was put off while the app was in the background.
		if (navigated) {
			navigateToDashboard();
		}

	}

}
