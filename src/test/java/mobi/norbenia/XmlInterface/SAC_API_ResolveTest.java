/*
 * Runs SAC_API_Resolve end to end against a local SacApiServer that serves the data file. It
 * covers clock sync, date checks, user ids, resolving AirIDs into action tables, extension
 * records, update offers and tokens. The server starts once for the class and is made the HTTP
 * proxy, which is how the API's requests reach it. The offline test points the proxy port
 * elsewhere and restores it afterwards. Each test builds its own SAC_API_Resolve with a null
 * Context, so error logs do not carry over.
 */
package mobi.norbenia.XmlInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.norbenia.xpathxml.XmlParser;
import sac.SacApiServer;

@RunWith(RobolectricTestRunner.class)
public class SAC_API_ResolveTest {
	private static SacApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port.
		server = new SacApiServer(0, Paths.get("stubs/sac-api-data.xml")).useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String userOf(SAC_API_Resolve api) {
		// One fixed IMEI/IMSI pair, so every call asks for the same device's user id.
		return api.getUserId("356938035643809", "466920123456789");
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<String, String> action(Hashtable<String, Object> ht, String sKey) {
		// Action entries in the resolve table are nested string tables, hence the unchecked cast.
		return (Hashtable<String, String>) ht.get(sKey);
	}

	@Test
	public void constructorSyncsTimeWithServer() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		assertTrue(api.getConnectState());
		// The server and the test share one clock, so the measured offset should be near zero; 2
		// seconds allows for request time and truncation.
		assertTrue(Math.abs(api.getTimeDifference()) <= 2);
	}

	@Test
	public void serverDateOnALeapDayIsAccepted() {
		// The second argument is the time offset in seconds that
		// stampIsCorrectedOnlyBeyondThirtyMinutes varies; here it is 0.
		SAC_API_Resolve api = new SAC_API_Resolve(null, 0);
		assertTrue(api.chkDate("2024-02-29"));
		// 2023 has no February 29, so the check must refuse that date.
		assertFalse(api.chkDate("2023-02-29"));
	}

	/** Seconds between the stamp that signs the last message and this machine's clock. */
	private static long stampAhead(SAC_API_Resolve api) throws Exception {
		XmlParser xp = new XmlParser();
		// mxb holds the XML of the last request the API built, and /boot/checksum carries its
		// stamp in yyyyMMddHHmmss.
		xp.LoadData(api.mxb.getXmlString());
		xp.Parser();
		Date stamp = new SimpleDateFormat("yyyyMMddHHmmss").parse(xp.getSingleNodeText("/boot/checksum"));
		return (stamp.getTime() - System.currentTimeMillis()) / 1000;
	}

	@Test
	public void stampIsCorrectedOnlyBeyondThirtyMinutes() throws Exception {
		// 29 minutes is under the 30-minute threshold, so the stamp stays on the local clock. 2
		// hours is over it, so the stamp moves 2 hours ahead. Both are allowed 2 seconds of slack.
		SAC_API_Resolve api = new SAC_API_Resolve(null, 29 * 60);
		assertNotNull(userOf(api));
		assertTrue(Math.abs(stampAhead(api)) <= 2);

		api = new SAC_API_Resolve(null, 2 * 3600);
		assertNotNull(userOf(api));
		assertTrue(Math.abs(stampAhead(api) - 2 * 3600) <= 2);
	}

	@Test
	public void userIdIsNewPerDeviceAndKeptForAKnownOne() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		String sUser = userOf(api);
		assertNotNull(sUser);
		// Asking again for the same device returns the same id, while a different IMEI/IMSI pair
		// gets a new one.
		assertEquals(sUser, userOf(api));
		assertNotEquals(sUser, api.getUserId("356938035643810", "466920123456780"));
	}

	@Test
	public void resolveReadsEachKindOfAction() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		String sUser = userOf(api);

		// Each AirID in the data carries a different set of actions. The first has url and gps but
		// no apk, the next an apk record, then wifi with a url, then dial, and the last only its
		// sacid.
		Hashtable<String, Object> ht = api.getResolve("0001122334455", sUser);
		assertEquals("SAC000001", ht.get("sacid"));
		assertEquals("http://shop.example/welcome?from=airid&id=1", action(ht, "url").get("url"));
		assertEquals("121.5654", action(ht, "gps").get("long"));
		assertEquals("25.0330", action(ht, "gps").get("lat"));
		assertNull(ht.get("apk"));

		Hashtable<String, String> apk = action(api.getResolve("0001122334466", sUser), "apk");
		assertEquals("Shop Guide", apk.get("title"));
		assertEquals("com.example.shopguide", apk.get("package"));
		assertEquals("MainActivity", apk.get("run_class"));
		assertEquals("20480", apk.get("size"));
		assertEquals("Maps and offers of the shop", apk.get("memo"));
		assertEquals("http://service.example/files/shop-guide.apk", apk.get("download"));

		ht = api.getResolve("0001122334477", sUser);
		assertEquals("ShopGuest", action(ht, "wifi").get("ssid"));
		assertEquals("guest-pass", action(ht, "wifi").get("pwd"));
		assertEquals("WPA", action(ht, "wifi").get("key_type"));
		// The wifi AirID also carries a url, which actMainTest shows being opened after joining.
		assertNotNull(ht.get("url"));

		assertEquals("0223456789", action(api.getResolve("0001122334488", sUser), "dial").get("tel"));

		ht = api.getResolve("0001122334499", sUser);
		// A size of 1 means the table holds sacid and no action entries.
		assertEquals(1, ht.size());
		assertEquals("SAC000005", ht.get("sacid"));
	}

	@Test
	public void unknownAirIdOrUserGivesNullWithTheServerCode() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		assertNull(api.getResolve("0AABBCCDDEEFF", userOf(api)));
		assertTrue(api.getErrlog(), api.getErrlog().contains("2001"));

		// A fresh API here, so the error log cannot still hold the first case's 2001.
		api = new SAC_API_Resolve(null);
		assertNull(api.getResolve("0001122334455", null));
		assertTrue(api.getErrlog(), api.getErrlog().contains("2002"));
	}

	@Test
	public void extResolveGivesTheExtensionRecord() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		String sUser = userOf(api);
		// The last three arguments are the extension key, app id and passcode; the wrong passcode
		// below yields null and code 2003.
		Hashtable<String, String> ht = api.getExtResolve("0001122334455", sUser, "EXT-KEY-1", "APP-1", "PASS-1");
		assertEquals("Corner Shop", ht.get("ename"));
		assertEquals("Coupons for members", ht.get("ext_memo"));
		assertEquals("10% off today", ht.get("sac_exp_content"));
		assertEquals("1 Main Street", ht.get("paddr"));
		assertEquals(sUser, ht.get("userid"));
		assertEquals("SAC000001", ht.get("sacid"));
		assertEquals("SAC000000", ht.get("hid"));
		// gps comes back as one string, longitude then latitude joined by a comma.
		assertEquals("121.5654,25.0330", ht.get("gps"));

		assertNull(api.getExtResolve("0001122334455", sUser, "EXT-KEY-1", "APP-1", "wrong"));
		assertTrue(api.getErrlog(), api.getErrlog().contains("2003"));
	}

	@Test
	public void updateIsOfferedOnlyToAnOlderVersion() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		// Version 0 is older than the offered version code 1, so the update record comes back;
		// asking with 1 gets null.
		Hashtable<String, String> ht = api.checkResolveUpdate(0);
		assertEquals("1", ht.get("new_ver_code"));
		assertEquals("1.0", ht.get("new_ver"));
		assertEquals("30720", ht.get("total_size"));
		assertEquals("http://service.example/files/SAC_RESOLVE.apk", ht.get("download_url"));

		assertNull(api.checkResolveUpdate(1));
	}

	@Test
	public void mySpaceTokenIsNewEachTime() {
		SAC_API_Resolve api = new SAC_API_Resolve(null);
		String sUser = userOf(api);
		String sToken = api.getTokenMySpace(sUser);
		assertNotNull(sToken);
		assertNotEquals(sToken, api.getTokenMySpace(sUser));
	}

	@Test
	public void unreachableServerGivesNoConnectionAndNullAnswers() throws Exception {
		int iClosed;
		// Binding port 0 and then closing the socket yields a port that nothing listens on, so
		// proxied requests are refused.
		try (ServerSocket ss = new ServerSocket(0)) {
			iClosed = ss.getLocalPort();
		}
		// Changing only the proxy port sends the API's traffic to that closed port.
		System.setProperty("http.proxyPort", String.valueOf(iClosed));
		try {
			SAC_API_Resolve api = new SAC_API_Resolve(null);
			assertFalse(api.getConnectState());
			assertNull(userOf(api));
			assertNull(api.getResolve("0001122334455", "MC00000001"));
			assertFalse(api.getErrlog().isEmpty());
		} finally {
			// Makes the shared server the proxy again so later tests can reach it.
			server.useAsProxy();
		}
	}
}
