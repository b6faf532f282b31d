/*
 * Shared setup for the app tests. One SacApiServer per test class serves the data file as the HTTP
 * proxy, and each test gets a fresh Host holding the phone's IMEI and IMSI. Helpers launch actMain
 * with a chosen set of nearby devices and wait on the host until a screen hint, dialog or started
 * activity appears. After each test the shared server is made proxy again, so a test may point the
 * proxy elsewhere or switch to another server from serverWith.
 */
package net.selrenia.android.SAC_RESOLVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;
import sac.SacApiServer;

/** The SAC API stand-in and the host, shared by the tests that run the app's jobs. */
public abstract class AppTestBase {
	static final String IMEI = "356938035643809";
	static final String IMSI = "466920123456789";
	// AirIDs of stubs/sac-api-data.xml, as "MAC,class,RSSI"
	static final String AIRID_URL = "00:11:22:33:44:55,233445,-70";
	static final String AIRID_APK = "00:11:22:33:44:66,233446,-60";
	static final String AIRID_WIFI = "00:11:22:33:44:77,233447,-60";
	/**
	 * -40 is the strongest RSSI among these AirIDs, which scanCountsAirIdsAndResolvesTheStrongest
	 * relies on.
	 */
	static final String AIRID_DIAL = "00:11:22:33:44:88,233448,-40";
	static final String AIRID_NO_ACTION = "00:11:22:33:44:99,233449,-60";

	static SacApiServer server;
	Host host;
	actMain act;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SacApiServer(0, Paths.get("stubs/sac-api-data.xml")).useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Another stand-in, made the proxy, whose data differs from the shared one by one replacement. */
	static SacApiServer serverWith(String sFrom, String sTo) throws Exception {
		Path data = Files.createTempFile("sac-api-data", ".xml");
		// String.replace changes every occurrence of sFrom, not just the first; the changed copy
		// lives in a temp file.
		Files.writeString(data, Files.readString(Paths.get("stubs/sac-api-data.xml")).replace(sFrom, sTo));
		// The new server stays the proxy until restoreProxy resets it after the test.
		return new SacApiServer(0, data).useAsProxy();
	}

	@Before
	public void setUpHost() {
		host = new Host(IMEI, IMSI);
	}

	@After
	public void restoreProxy() {
		server.useAsProxy();
	}

	void launch(String... sDevices) {
		// Devices are set before the activity is built so its first scan already sees them;
		// setup() takes the activity through create, start and resume.
		host.setDevices(sDevices);
		act = Robolectric.buildActivity(actMain.class).setup().get();
	}

	void await(String sWhat, BooleanSupplier done, long lTimeoutMs) throws Exception {
		// Fails the test, naming sWhat, if runUntil reports the condition still unmet when the
		// timeout runs out.
		assertTrue("timed out waiting for " + sWhat, host.runUntil(done, lTimeoutMs));
	}

	String hint() {
		return ((TextView) act.findViewById(R.id.wait_tv_hint)).getText().toString();
	}

	Intent awaitStarted() throws Exception {
		await("an activity started", () -> shadowOf(host.app).peekNextStartedActivity() != null, 20000);
		// peek only tests for an intent while get removes it, so the next awaitStarted waits for a
		// newer one.
		return shadowOf(host.app).getNextStartedActivity();
	}

	AlertDialog awaitNoAirIdDialog() throws Exception {
		await("the no-AirID dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Also checks that the dialog carries the no-AirID message and is not some other alert.
		assertEquals(act.getString(R.string.msg_not_find_airid), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Installs the app of the apk AirID, as the installer would. */
	void installShopGuide() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.shopguide";
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		// Registers the package with Robolectric's package manager, so the app sees it as
		// installed.
		shadowOf(host.app.getPackageManager()).installPackage(pi);
	}

	String savedMcid() {
		// Reads the private preference file named after the package; gives an empty string when
		// nothing was saved.
		return host.app.getSharedPreferences(host.app.getPackageName(), 0).getString("MCID", "");
	}
}
