/*
 * Runs the app under Robolectric and prints what happens, driven by system properties. sac.data
 * picks the server data, imei and imsi the device, beacons a semicolon list of nearby devices, and
 * call, auth, app and passcode the service mode. In launch mode it calls watch on each host tick
 * and stops when actMain finishes, after 15 seconds without new output, or after 5 minutes. In
 * call mode it starts serviceCheckLoading with one request and waits up to a minute for either
 * answer broadcast. The server is stopped in the finally block.
 */
package net.selrenia.android.SAC_RESOLVE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import sac.SacApiServer;

/**
 * The start: SAC Resolve on Robolectric, with the SAC API stand-in and the host's part from stubs/.
 * <pre>mvn test -Dtest=StartExample -Dbeacons="00:11:22:33:44:55,233445,-50;00:11:22:33:44:88,233448,-60"</pre>
 * Each beacon is "MAC,Bluetooth class in hex,RSSI". It prints what the screen shows as it changes and
 * each activity the app starts elsewhere, until actMain finishes or nothing changes for 15 seconds.
 * With -Dcall=userid, or -Dcall=resolve -Dauth=KEY -Dapp=APP_ID -Dpasscode=PASSCODE, it calls
 * serviceCheckLoading as another app would instead of launching actMain, and prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private Host host;
	private String msShown = "";
	private AlertDialog mLastDialog;
	private int miToasts;
	/**
	 * Set when the test object is built and moved forward by every say, so the idle limit counts
	 * from the last printed line.
	 */
	private long mlChanged = System.currentTimeMillis();
	private boolean mbAnswered = false;

	@Test
	public void start() throws Exception {
		SacApiServer server = new SacApiServer(0, Paths.get(System.getProperty("sac.data", "stubs/sac-api-data.xml"))).useAsProxy();
		try {
			host = new Host(System.getProperty("imei", "356938035643809"), System.getProperty("imsi", "466920123456789"));
			host.setDevices(System.getProperty("beacons", "").split(";"));
			String sCall = System.getProperty("call", "");
			if (sCall.isEmpty()) {
				Activity act = Robolectric.buildActivity(actMain.class).setup().get();
				host.runUntil(() -> {
					watch(act);
					// 300000 ms caps the whole run at 5 minutes even if the output keeps changing.
					return act.isFinishing() || System.currentTimeMillis() - mlChanged > 15000;
				}, 300000);
			} else {
				BroadcastReceiver answer = new BroadcastReceiver() {
					public void onReceive(Context context, Intent it) {
						say("answer: " + it.getAction() + " " + it.getExtras());
						mbAnswered = true;
					}
				};
				// Both answer actions are registered before the service starts, so an immediate
				// reply is not missed.
				host.app.registerReceiver(answer, new IntentFilter(serviceCheckLoading.ACTION_START));
				host.app.registerReceiver(answer, new IntentFilter(serviceResolveExp.ACTION_RESOLVE_EXP));
				Intent it = new Intent(host.app, serviceCheckLoading.class);
				// userid asks only for the user id; any other call value sends the resolve request
				// with auth, app and passcode taken from the properties, which may be null.
				if (sCall.equals("userid")) {
					it.putExtra("RESOLVE", "ExternalCall-GetUserID");
				} else {
					it.putExtra("RESOLVE", "ExternalCall-RESOLVE").putExtra("AUTH_CODE", System.getProperty("auth"))
							.putExtra("APP_ID", System.getProperty("app")).putExtra("PASSCODE", System.getProperty("passcode"));
				}
				host.app.startService(it);
				// The receiver sets mbAnswered, so the run ends at the first answer or after 60
				// seconds.
				host.runUntil(() -> mbAnswered, 60000);
			}
		} finally {
			server.stop();
		}
	}

	/** Prints what changed since the last look. */
	private void watch(Activity act) {
		TextView tvHint = act.findViewById(R.id.wait_tv_hint);
		// Compared with the last printed text so each hint is printed once.
		if (tvHint != null && !tvHint.getText().toString().equals(msShown)) {
			msShown = tvHint.getText().toString();
			say("screen: " + msShown);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Comparing identity with the last dialog prints each dialog once, and only while it is
		// showing.
		if (dialog != null && dialog != mLastDialog && dialog.isShowing()) {
			mLastDialog = dialog;
			StringBuilder sb = new StringBuilder("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			for (int iWhich : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button btn = dialog.getButton(iWhich);
				// Only the buttons the dialog shows are listed.
				if (btn != null && btn.getVisibility() == Button.VISIBLE) sb.append(" [" + btn.getText() + "]");
			}
			say(sb.toString());
		}
		// A count higher than last seen means new toasts, though only the latest one's text is
		// printed.
		if (ShadowToast.shownToastCount() > miToasts) {
			miToasts = ShadowToast.shownToastCount();
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent it;
		// getNextStartedActivity removes each intent, so this loop prints every activity started
		// since the last look.
		while ((it = shadowOf(host.app).getNextStartedActivity()) != null) {
			say("started: " + it + (it.getDataString() == null ? "" : " data=" + it.getDataString())
					+ (it.getExtras() == null ? "" : " " + it.getExtras()));
		}
	}

	private void say(String sLine) {
		System.out.println(sLine);
		mlChanged = System.currentTimeMillis();
	}
}
