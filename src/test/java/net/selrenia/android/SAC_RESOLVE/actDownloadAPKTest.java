/*
 * Tests actDownloadAPK, the screen that fetches an apk. It is reached either the normal way,
 * through actMain resolving the apk AirID, or opened directly with a title and pathUrl for a file
 * on the local server. The tests check the install request, the progress bar and status text, the
 * success and error dialogs, and how actMain reacts to the screen's result.
 */
package net.selrenia.android.SAC_RESOLVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class actDownloadAPKTest extends AppTestBase {
	actDownloadAPK dl;

	/** Resolves the apk AirID, whose app isn't installed, and opens the download screen it asks for. */
	Intent openDownload() throws Exception {
		launch(AIRID_APK);
		Intent it = awaitStarted();
		// Builds the download screen from the exact intent actMain started, so its extras are the
		// ones actMain chose.
		dl = Robolectric.buildActivity(actDownloadAPK.class, it).setup().get();
		return it;
	}

	String text(int iId) {
		return ((TextView) dl.findViewById(iId)).getText().toString();
	}

	@Test
	public void downloadInstallsAndStartsTheApp() throws Exception {
		Intent it = openDownload();
		assertEquals("Shop Guide", text(R.id.actDownloadAPK_tv_Title));
		// The detail text is shown just as it arrives in the detail extra.
		assertEquals(it.getStringExtra("detail"), text(R.id.actDownloadAPK_tv_detial));

		dl.findViewById(R.id.actDownloadAPK_btn_ok).performClick();
		// Once the file is fetched, an install view intent is started whose data path points at
		// the saved file.
		Intent install = awaitStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// 20480 is the apk size in the server data, so the whole file arrived.
		assertEquals(20480, new File(install.getData().getPath()).length());
		assertEquals(100, ((ProgressBar) dl.findViewById(R.id.actDownloadAPK_pb_bar)).getProgress());
		// 20480 bytes divided by 1048576 is 0.0195, which shows to three decimals as 0.020M on
		// both sides.
		assertEquals("0.020M / 0.020Mbyte(100%)", text(R.id.actDownloadAPK_tv_update_state));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dl.getString(R.string.msg_download_success), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("the download screen to finish", () -> dl.isFinishing(), 5000);
		assertEquals(Activity.RESULT_OK, shadowOf(dl).getResultCode());

		installShopGuide();
		// Hands the screen's result back to actMain against the request intent it started; with
		// the app now installed, actMain starts its main activity and finishes.
		shadowOf(act).receiveResult(it, shadowOf(dl).getResultCode(), shadowOf(dl).getResultIntent());
		Intent started = awaitStarted();
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertEquals("com.example.shopguide.MainActivity", started.getComponent().getClassName());
		assertTrue(act.isFinishing());
	}

	@Test
	public void appStillNotInstalledAfterTheDownloadToasts() throws Exception {
		Intent it = openDownload();
		// The result names the package and run class, but the package was never installed.
		Intent result = new Intent().putExtra("package", "com.example.shopguide").putExtra("run_class", "MainActivity");
		shadowOf(act).receiveResult(it, Activity.RESULT_OK, result);
		assertEquals(act.getString(R.string.msg_softer_not_install), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
	}

	/** Opens the download screen straight on a file of the stand-in and starts the download. */
	void download(String sFile) {
		// Only title and pathUrl are supplied, which is enough for the download to start.
		Intent it = new Intent(host.app, actDownloadAPK.class).putExtra("title", sFile)
				.putExtra("pathUrl", "http://service.example/files/" + sFile);
		dl = Robolectric.buildActivity(actDownloadAPK.class, it).setup().get();
		dl.findViewById(R.id.actDownloadAPK_btn_ok).performClick();
	}

	@Test
	public void fileWithAShortNameIsDownloadedToo() throws Exception {
		download("go.apk");
		// The saved file must be the full 1024 bytes.
		assertEquals(1024, new File(awaitStarted().getData().getPath()).length());
	}

	@Test
	public void failedDownloadShowsTheErrorDialog() throws Exception {
		download("missing.apk");
		// The download of missing.apk fails, and both the error title and the error message must
		// appear.
		await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dl.getString(R.string.msg_title_err), shadowOf(dialog).getTitle().toString());
		assertEquals(dl.getString(R.string.msg_err_file_download_fail), shadowOf(dialog).getMessage().toString());
	}
}
