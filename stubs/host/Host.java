// Stand-in for the device and the system that host the app, beside what Robolectric plays itself: it grants
// what installing grants, gives the phone its ids, turns off the compat change that redacts a Bluetooth
// device's address (as a device does for this app's target SDK), runs each service the app starts in the
// order started, and plays the radios: Bluetooth discovery finds the devices it is given, and Wi-Fi
// connects to the network the app enables.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.compat.Compatibility;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Host {
	/** BluetoothDevice's CHANGE_TO_STRING_REDACTED. */
	private static final long CHANGE_TO_STRING_REDACTED = 265103382L;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> mLive = new LinkedHashMap<>();
	private final List<String[]> mDevices = new ArrayList<>();
	private boolean mbDiscovering = false;
	private Pair<Integer, Boolean> mWifiHandled = null;
	private int miStartId = 0;

	public Host(String sImei, String sImsi) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(sImei);
		shadowOf(tm).setSubscriberId(sImsi);
		HashSet<Long> disabled = new HashSet<>();
		disabled.add(CHANGE_TO_STRING_REDACTED);
		Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), disabled));
	}

	/** The devices that discovery finds from its next start on, each "MAC,class,RSSI" with the class in hex; RSSI is optional. */
	public Host setDevices(String... sDevices) {
		mDevices.clear();
		for (String s : sDevices) {
			if (!s.trim().isEmpty()) mDevices.add(s.trim().split("\\s*,\\s*"));
		}
		return this;
	}

	/** One turn: the services started or stopped since the last one, the radios, then the main looper. */
	public void turn() throws Exception {
		Intent it;
		while ((it = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = mLive.remove(it.getComponent().getClassName());
			if (c != null) c.destroy();
		}
		for (Iterator<ServiceController<? extends Service>> i = mLive.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> c = i.next();
			if (shadowOf(c.get()).isStoppedBySelf()) {
				i.remove();
				c.destroy();
			}
		}
		while ((it = shadowOf(app).getNextStartedService()) != null) {
			String sClass = it.getComponent().getClassName();
			ServiceController<? extends Service> c = mLive.get(sClass);
			if (c == null) {
				c = Robolectric.buildService(Class.forName(sClass).asSubclass(Service.class), it).create();
				mLive.put(sClass, c);
			}
			// Flags are always 0 here and the start id counts across all services, so a
			// redelivered or retried start never happens in this stub, unlike Android.
			c.withIntent(it).startCommand(0, ++miStartId);
		}
		playBluetooth();
		playWifi();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes turns until done says so; false when the time runs out first. */
	public boolean runUntil(BooleanSupplier done, long lTimeoutMs) throws Exception {
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) return false;
			turn();
			Thread.sleep(50);
		}
		return true;
	}

	private void playBluetooth() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// Unlike Android, no ACTION_DISCOVERY_STARTED broadcast is sent; every given device is
		// reported at once, in the first turn after discovery starts.
		if (bt.isDiscovering() && !mbDiscovering) {
			mbDiscovering = true;
			for (String[] d : mDevices) {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, bt.getRemoteDevice(d[0]));
				found.putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(Integer.parseInt(d[1], 16)));
				if (d.length > 2) found.putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(d[2]));
				app.sendBroadcast(found);
			}
		} else if (!bt.isDiscovering() && mbDiscovering) {
			mbDiscovering = false;
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
	}

	private void playWifi() {
		WifiManager wm = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
		if (enabled != null && enabled != mWifiHandled) {
			mWifiHandled = enabled;
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
			// Unlike Android, connecting sends no network-state broadcast: only the TYPE_WIFI info
			// is set to connected, at once, in the turn after the network is enabled.
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		}
	}
}
