/*
 * Drives actMain through its startup check and AirID scan, using the shared server and host from
 * AppTestBase. On startup it saves or reuses a user id, or toasts and finishes when there is no
 * network or the server is unreachable. The scan counts AirIDs, resolves the strongest one and
 * acts on the result: dial, open a URL, join Wi-Fi first, start or download an app, or report that
 * there is nothing to do. The no-AirID dialog's buttons scan again, quit, or open a token page.
 */
package net.selrenia.android.SAC_RESOLVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobi.norbenia.XmlInterface.SAC_API_Resolve;

@RunWith(RobolectricTestRunner.class)
public class actMainTest extends AppTestBase {
	@Test
	public void opensWithStartingHint() {
		launch();
		assertEquals(act.getString(R.string.actMain_msg_starting), hint());
	}

	@Test
	public void startupCheckSavesTheUserIdThenScans() throws Exception {
		launch();
		// Waiting for the scan hint gives the startup check time to store the user id.
		await("scanning", () -> hint().equals(act.getString(R.string.actScan_msg_scan_start_hint)), 10000);
		// The API maps the same IMEI and IMSI to the same id, so a second query reproduces what
		// actMain saved.
		assertEquals(new SAC_API_Resolve(null).getUserId(IMEI, IMSI), savedMcid());
	}

	@Test
	public void startupCheckReusesASavedUserId() throws Exception {
		String sSaved = new SAC_API_Resolve(null).getUserId("356938035643810", "466920123456780");
		// commit writes synchronously, so the value is stored before the activity starts.
		host.app.getSharedPreferences(host.app.getPackageName(), 0).edit().putString("MCID", sSaved).commit();
		launch();
		await("scanning", () -> hint().equals(act.getString(R.string.actScan_msg_scan_start_hint)), 10000);
		assertEquals(sSaved, savedMcid());
		// The saved id differs from this device's own id, which shows it was kept rather than
		// replaced.
		assertNotEquals(sSaved, new SAC_API_Resolve(null).getUserId(IMEI, IMSI));
	}

	@Test
	public void startupWithoutNetworkToastsAndFinishes() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(ConnectivityManager.class);
		// A null active network is the no-network case that the toast below reports.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		await("finish", () -> act.isFinishing(), 10000);
		assertEquals(act.getString(R.string.msg_not_find_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startupWithServerDownToastsConnectFail() throws Exception {
		// The socket closes when the block ends, leaving the proxy pointed at a closed port;
		// restoreProxy resets it after the test.
		try (ServerSocket ss = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(ss.getLocalPort()));
		}
		launch();
		await("finish", () -> act.isFinishing(), 10000);
		assertEquals(act.getString(R.string.msg_api_conn_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanCountsAirIdsAndResolvesTheStrongest() throws Exception {
		// a phone, stronger than the AirIDs, is passed over, and an AirID found without its optional RSSI ranks last
		launch(AIRID_URL, "00:11:22:AA:BB:CC,5a020c,-30", AIRID_DIAL, "00:11:22:33:44:66,233446");
		// Three of the four devices count, so the formatted hint carries 3.
		String sCount = String.format(act.getString(R.string.actScan_msg_scan_hint), 3);
		await("the count", () -> hint().equals(sCount), 10000);
		Intent it = awaitStarted();
		// AIRID_DIAL at -40 is the strongest AirID, so its dial action is the one that runs.
		assertEquals(Intent.ACTION_DIAL, it.getAction());
		assertEquals("tel:0223456789", it.getDataString());
		assertTrue(act.isFinishing());
	}

	@Test
	public void noAirIdDialogSearchScansAgain() throws Exception {
		launch();
		AlertDialog dialog = awaitNoAirIdDialog();
		// The new device list is set before Search is clicked, so the second scan finds the url
		// AirID.
		host.setDevices(AIRID_URL);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent it = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://shop.example/welcome?from=airid&id=1", it.getDataString());
		assertTrue(act.isFinishing());
	}

	@Test
	public void noAirIdDialogQuitFinishes() throws Exception {
		launch();
		awaitNoAirIdDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await("finish", () -> act.isFinishing(), 5000);
	}

	@Test
	public void mySpaceOpensWithATokenFromTheServer() throws Exception {
		launch();
		awaitNoAirIdDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent it = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// The token must be exactly 32 lowercase hex digits.
		assertTrue(it.getDataString(), it.getDataString().matches(
				"https://web\\.portal\\.example/client_self_manage/\\?0010-001&token=[0-9a-f]{32}"));
		await("finish", () -> act.isFinishing(), 5000);
	}

	@Test
	public void resolvedApkThatIsInstalledIsStarted() throws Exception {
		// Installed before launch, so actMain finds the package and starts it rather than opening
		// the download screen.
		installShopGuide();
		launch(AIRID_APK);
		Intent it = awaitStarted();
		assertEquals(Intent.ACTION_MAIN, it.getAction());
		assertEquals("com.example.shopguide.MainActivity", it.getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	@Test
	public void resolvedApkThatIsNotInstalledOpensTheDownload() throws Exception {
		launch(AIRID_APK);
		Intent it = awaitStarted();
		assertEquals(actDownloadAPK.class.getName(), it.getComponent().getClassName());
		assertEquals("Shop Guide", it.getStringExtra("title"));
		assertEquals("com.example.shopguide", it.getStringExtra("package"));
		assertEquals("MainActivity", it.getStringExtra("run_class"));
		assertEquals("http://service.example/files/shop-guide.apk", it.getStringExtra("pathUrl"));
		// 20.0 is 20480 bytes divided by 1024, the apk size in kilobytes placed into the detail
		// template.
		assertEquals(String.format(act.getString(R.string.actDownloadAPK_detial_template), 20.0, "Maps and offers of the shop"),
				it.getStringExtra("detail"));
	}

	@Test
	public void resolvedWifiIsJoinedBeforeTheUrl() throws Exception {
		launch(AIRID_WIFI);
		Intent it = awaitStarted();
		WifiManager wm = (WifiManager) host.app.getSystemService(WifiManager.class);
		// The saved network keeps the SSID and WPA key wrapped in quotes, and it must also be the
		// network enabled last.
		assertEquals("\"ShopGuest\"", wm.getConfiguredNetworks().get(0).SSID);
		assertEquals("\"guest-pass\"", wm.getConfiguredNetworks().get(0).preSharedKey);
		assertEquals(wm.getConfiguredNetworks().get(0).networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		// The wifi AirID's url is opened after the network is joined.
		assertEquals("http://shop.example/wifi", it.getDataString());
	}

	@Test
	public void resolvedAirIdWithNoActionSaysSo() throws Exception {
		launch(AIRID_NO_ACTION);
		// An AirID that resolves with no action ends on this hint.
		await("the no-action hint", () -> hint().equals(act.getString(R.string.msg_resolve_adapt_is_null)), 20000);
	}

	@Test
	public void unknownAirIdToastsResolveFailAndFinishes() throws Exception {
		// This MAC is not in the server data, so resolving it fails.
		launch("00:11:22:33:45:01,233450,-50");
		await("finish", () -> act.isFinishing(), 20000);
		assertEquals(act.getString(R.string.msg_title_resolve_fail), ShadowToast.getTextOfLatestToast());
	}
}
