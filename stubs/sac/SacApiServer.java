// Stand-in for the SAC API server (http://service.example/InterFace/), which can't be had here: a small
// working replacement on loopback, with its AirIDs, extensions, latest version and files in sac-api-data.xml.
// Runs and tests reach it with the app's URLs unchanged by pointing the JVM's http proxy at it.
package sac;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SacApiServer {
	private final HttpServer mServer;
	private final Element mData;
	private final Map<String, String> mUsers = new HashMap<>(); // imei/imsi -> userid

	/** Loads the data file and listens on loopback, on the given port or a free one (0). */
	public SacApiServer(int iPort, Path dataFile) throws Exception {
		mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile.toFile()).getDocumentElement();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Points this JVM's http proxy at the stand-in, so http://service.example/... reaches it. */
	public SacApiServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String sPath = ex.getRequestURI().getPath();
		Element file = sPath.startsWith("/files/") ? child(mData, "file", "name", sPath.substring(7)) : null;
		try {
			if (sPath.equals("/InterFace/datetime.php")) {
				Date now = new Date();
				reply(ex, 200, "text/plain", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,yyyyMMddHHmmss").format(now)
						+ "," + now.getTime() / 1000).getBytes(StandardCharsets.UTF_8));
			} else if (sPath.equals("/InterFace/") && ex.getRequestMethod().equals("POST")) {
				reply(ex, 200, "text/xml; charset=UTF-8", command(ex.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8));
			} else if (file != null) {
				byte[] bFile = new byte[Integer.parseInt(file.getAttribute("size"))];
				// The served bytes count up from 0, wrapping every 256, to the listed size; unlike
				// a real Android package, which is a ZIP archive, they do not make an installable
				// file.
				for (int i = 0; i < bFile.length; i++) bFile[i] = (byte) i;
				reply(ex, 200, "application/vnd.android.package-archive", bFile);
			} else {
				reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int iCode, String sType, byte[] bBody) throws IOException {
		ex.getResponseHeaders().set("Content-Type", sType);
		ex.sendResponseHeaders(iCode, bBody.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bBody);
		}
	}

	/** Answers one boot XML command. */
	private synchronized String command(byte[] bRequest) throws Exception {
		Element req;
		try {
			req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bRequest)).getDocumentElement();
		} catch (Exception e) {
			return fail("9000", "bad request");
		}
		String sPkg = text(req, "package"), sCls = text(req, "class");
		Element checksum = child(req, "checksum", null, null);
		String sStamp = (checksum == null) ? "" : checksum.getTextContent().trim();
		String sPassword = mData.getAttribute("password");
		if (checksum == null || sStamp.length() < 10
				|| !checksum.getAttribute("value").equals(md5(md5(sPkg + md5(sPassword + sCls)) + sStamp.substring(0, 10)))) {
			return fail("1001", "bad checksum");
		}
		switch (sCls) {
		case "GET_USER_ID": {
			String sDevice = text(req, "imei") + "/" + text(req, "imsi");
			String sUser = mUsers.computeIfAbsent(sDevice, k -> String.format("MC%08d", mUsers.size() + 1));
			return ok("<userid>" + esc(sUser) + "</userid>\n");
		}
		case "RESOLVE_MASTER": {
			if (!mUsers.containsValue(text(req, "mcid"))) return fail("2002", "unknown user");
			Element airid = child(mData, "airid", "mac_code", text(req, "mac_code"));
			if (airid == null) return fail("2001", "unknown AirID");
			StringBuilder sb = new StringBuilder("<sacid>" + esc(airid.getAttribute("sacid")) + "</sacid>\n");
			for (Node n = airid.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && !n.getNodeName().equals("ext")) {
					sb.append("<" + n.getNodeName() + attrs((Element) n) + ">true</" + n.getNodeName() + ">\n");
				}
			}
			return ok(sb.toString());
		}
		case "RESOLVE_EXP": {
			if (!mUsers.containsValue(text(req, "mcid"))) return fail("2002", "unknown user");
			Element airid = child(mData, "airid", "mac_code", text(req, "mac_code"));
			if (airid == null) return fail("2001", "unknown AirID");
			Element ext = child(airid, "ext", "ext_key", text(req, "ext_key"));
			if (ext == null || !ext.getAttribute("app_id").equals(text(req, "app_id"))
					|| !ext.getAttribute("passcode").equals(text(req, "passcode"))) {
				return fail("2003", "unknown extension, app or passcode");
			}
			StringBuilder sb = new StringBuilder();
			for (String sField : new String[] { "ename", "ext_memo", "sac_exp_content", "paddr", "hid" }) {
				sb.append("<" + sField + ">" + esc(ext.getAttribute(sField)) + "</" + sField + ">\n");
			}
			Element gps = child(airid, "gps", null, null);
			sb.append("<userid>" + esc(text(req, "mcid")) + "</userid>\n<sacid>" + esc(airid.getAttribute("sacid")) + "</sacid>\n");
			sb.append("<gps long=\"" + (gps == null ? "" : esc(gps.getAttribute("long"))) + "\" lat=\""
					+ (gps == null ? "" : esc(gps.getAttribute("lat"))) + "\"/>\n");
			return ok(sb.toString());
		}
		case "CHECK_UPDATE_SAC_RESOLVE": {
			Element update = child(mData, "update", null, null);
			int iLocal;
			try {
				iLocal = Integer.parseInt(text(req, "local_ver_code"));
			} catch (NumberFormatException e) {
				return fail("9000", "bad request");
			}
			if (Integer.parseInt(update.getAttribute("new_ver_code")) <= iLocal) return fail("0011", "no update");
			StringBuilder sb = new StringBuilder("<result value=\"0010\"/>\n");
			for (String sField : new String[] { "new_ver_code", "new_ver", "readme", "datatime" }) {
				sb.append("<" + sField + ">" + esc(update.getAttribute(sField)) + "</" + sField + ">\n");
			}
			String sFile = update.getAttribute("file");
			sb.append("<total_size>" + child(mData, "file", "name", sFile).getAttribute("size") + "</total_size>\n");
			sb.append("<download_url>http://service.example/files/" + esc(sFile) + "</download_url>\n");
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<boot>\n" + sb + "</boot>";
		}
		case "APPLY_RESOLVE_MY_SPACE_TOEN": {
			if (!mUsers.containsValue(text(req, "mcid"))) return fail("2002", "unknown user");
			return ok("<token>" + UUID.randomUUID().toString().replace("-", "") + "</token>\n");
		}
		default:
			return fail("1002", "unknown command " + sCls);
		}
	}

	private static String ok(String sFields) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<boot>\n<result value=\"0000\"/>\n" + sFields + "</boot>";
	}

	/** The code goes in the value and, since the client logs the text, in the text too. */
	private static String fail(String sCode, String sText) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<boot>\n<result value=\"" + sCode + "\">" + sCode + " " + esc(sText)
				+ "</result>\n</boot>";
	}

	/** The first child element with that tag (and that attribute value, when sAtt is given). */
	private static Element child(Element parent, String sTag, String sAtt, String sVal) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(sTag) && (sAtt == null || ((Element) n).getAttribute(sAtt).equals(sVal))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String sTag) {
		Element e = child(parent, sTag, null, null);
		return (e == null) ? "" : e.getTextContent().trim();
	}

	private static String attrs(Element e) {
		StringBuilder sb = new StringBuilder();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			sb.append(" " + map.item(i).getNodeName() + "=\"" + esc(map.item(i).getNodeValue()) + "\"");
		}
		return sb.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
