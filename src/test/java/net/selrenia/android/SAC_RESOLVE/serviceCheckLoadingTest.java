/*
 * Drives serviceCheckLoading as another app would: each test starts the service with string extras
 * given as name, value pairs, turns the host until the first broadcast answer arrives, and checks
 * that answer's extras. A receiver registered before each test collects answers sent on the
 * service's own start action and on serviceResolveExp's resolve action, so a reply from either
 * path is caught. Some tests change the situation first, such as the devices that discovery finds,
 * the network, or the server data.
 */
package net.selrenia.android.SAC_RESOLVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sac.SacApiServer;

/** Other apps starting serviceCheckLoading with extras, and reading its answers. */
@RunWith(RobolectricTestRunner.class)
public class serviceCheckLoadingTest extends AppTestBase {
	/**
	 * Extras of every broadcast caught on either action, in arrival order; call() empties it and
	 * returns only the first.
	 */
	final List<Bundle> answers = new ArrayList<>();

	@Before
	public void listen() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent it) {
				answers.add(it.getExtras());
			}
		};
		// One receiver under two filters, so answers on both actions land in the same list.
		host.app.registerReceiver(receiver, new IntentFilter(serviceCheckLoading.ACTION_START));
		host.app.registerReceiver(receiver, new IntentFilter(serviceResolveExp.ACTION_RESOLVE_EXP));
	}

	/**
	 * sExtras alternates name and value, e.g. ("RESOLVE", "ExternalCall-GetUserID") puts the one
	 * extra RESOLVE; an odd count throws at the last name, since i + 1 runs past the end.
	 */
	Bundle call(String... sExtras) throws Exception {
		// Cleared first so that an answer left over from an earlier call is not taken as this
		// call's answer.
		answers.clear();
		Intent it = new Intent(host.app, serviceCheckLoading.class);
		for (int i = 0; i < sExtras.length; i += 2) it.putExtra(sExtras[i], sExtras[i + 1]);
		host.app.startService(it);
		// Turns the host for up to 20 s; a later second answer stays in the list unread until the
		// next call clears it.
		await("an answer", () -> !answers.isEmpty(), 20000);
		return answers.get(0);
	}

	@Test
	public void getUserIdAnswersAfterTheChecksThenAtOnce() throws Exception {
		// The first request has to fetch the user id from the server before answering, and the id
		// it returns must be the one now saved.
		Bundle b = call("RESOLVE", "ExternalCall-GetUserID");
		assertEquals(serviceCheckLoading.GET_USERID_OK, b.getString("RETURN_STATE"));
		assertFalse(savedMcid().isEmpty());
		assertEquals(savedMcid(), b.getString("RETURN_MSG"));

		// known now: answered without the network
		shadowOf((ConnectivityManager) host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Same request with no active network: it still succeeds only if the saved id is used
		// without a server round trip.
		b = call("RESOLVE", "ExternalCall-GetUserID");
		assertEquals(serviceCheckLoading.GET_USERID_OK, b.getString("RETURN_STATE"));
		assertEquals(savedMcid(), b.getString("RETURN_MSG"));
	}

	@Test
	public void resolveAnswersWithTheExtension() throws Exception {
		// A nearby AirID is needed for the resolve to reach the extension lookup.
		host.setDevices(AIRID_URL);
		Bundle b = call("RESOLVE", "ExternalCall-RESOLVE", "AUTH_CODE", "EXT-KEY-1", "APP_ID", "APP-1", "PASSCODE", "PASS-1");
		assertEquals("RESOLVE_OK", b.getString("RETURN_STATE"));
		assertEquals("Corner Shop", b.getString("ENTERPRISE_NAME"));
		assertEquals("Coupons for members", b.getString("EXT_ENTERPRISE"));
		assertEquals("10% off today", b.getString("EXT_SAC_MEMO"));
		assertEquals("1 Main Street", b.getString("SAC_ADDRESS"));
		assertEquals(savedMcid(), b.getString("USER_ID"));
		assertEquals("SAC000001", b.getString("SAC_ID"));
		assertEquals("SAC000000", b.getString("HID"));
		assertEquals("121.5654,25.0330", b.getString("GPS"));
		assertFalse(b.getBoolean("NEW_VER"));
	}

	@Test
	public void resolveWhenNoUserIdCanBeHadFails() throws Exception {
		// a server with another password refuses every command, though its clock answers
		SacApiServer other = serverWith("password=\"PASSWORD_PLACEHOLDER\"", "password=\"other\"");
		try {
			Bundle b = call("RESOLVE", "ExternalCall-RESOLVE", "AUTH_CODE", "EXT-KEY-1", "APP_ID", "APP-1", "PASSCODE", "PASS-1");
			assertEquals(serviceCheckLoading.CHECK_ERR, b.getString("RETURN_STATE"));
			assertEquals(host.app.getString(R.string.msg_api_mcid_get_fail), b.getString("RETURN_MSG"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void resolveByAuthCodeWithAWrongPasscodeFails() throws Exception {
		host.setDevices(AIRID_URL);
		// No RESOLVE extra is given, only the extension extras, yet the answer still comes back as
		// serviceResolveExp's resolve failure.
		Bundle b = call("AUTH_CODE", "EXT-KEY-1", "APP_ID", "APP-1", "PASSCODE", "wrong");
		assertEquals(serviceResolveExp.sRESOLVE_FAIL, b.getString("RETURN_STATE"));
		// The message itself is the assert text, so a failure shows what came back; 2003 is the
		// server's result code for this refusal.
		assertTrue(b.getString("RETURN_MSG"), b.getString("RETURN_MSG").contains("2003"));
	}

	@Test
	public void resolveWithNoAirIdNearSaysNoSignal() throws Exception {
		// This test sets no devices before the call, and the answer reports that no AirID was
		// found.
		Bundle b = call("RESOLVE", "ExternalCall-RESOLVE", "AUTH_CODE", "EXT-KEY-1", "APP_ID", "APP-1", "PASSCODE", "PASS-1");
		assertEquals(serviceResolveExp.sNO_SIGNAL, b.getString("RETURN_STATE"));
		assertEquals(host.app.getString(R.string.msg_not_find_airid_ext), b.getString("RETURN_MSG"));
	}
}
