/*
 * Follows the self-update path over two launches: with the server offering a higher version code,
 * the first launch shows the downloading toast, still opens the resolved page, and writes the
 * update file to the app's files dir before setting NEW_SOFTER to "true". The second launch
 * depends on that flag and file: it shows the update dialog, whose positive button starts a view
 * intent on the file as an Android package. The server is stopped in finally, whether or not the
 * asserts pass.
 */
package net.selrenia.android.SAC_RESOLVE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sac.SacApiServer;

@RunWith(RobolectricTestRunner.class)
public class serviceUploadTest extends AppTestBase {
	@Test
	public void newerVersionIsDownloadedThenOfferedOnTheNextStart() throws Exception {
		SacApiServer newer = serverWith("new_ver_code=\"1\"", "new_ver_code=\"2\"");
		try {
			// the lock left by a process that was killed while downloading
			host.app.getSharedPreferences(host.app.getPackageName(), 0).edit().putString("UPLOAD_LOCK", "true").commit();
			launch(AIRID_URL);
			String sDownloading = act.getString(R.string.msg_system_update_downloading);
			await("the update toast", () -> sDownloading.equals(ShadowToast.getTextOfLatestToast()), 10000);
			// the resolve after an update notice goes out with the user id
			assertEquals("http://shop.example/welcome?from=airid&id=1", awaitStarted().getDataString());
			String sPrefs = host.app.getPackageName();
			await("the update download", () -> host.app.getSharedPreferences(sPrefs, 0).getString("NEW_SOFTER", "").equals("true"), 10000);
			File fUpdate = new File(host.app.getFilesDir(), serviceUpload.UPDATE_FILE_NAME);
			// The exact byte count is checked, so a partial download fails here rather than at
			// install.
			assertEquals(30720, fUpdate.length());
			assertTrue(Files.getPosixFilePermissions(fUpdate.toPath()).contains(PosixFilePermission.OTHERS_READ));

			// The second start, with no devices given, only has to find the downloaded update and
			// offer it.
			launch();
			await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(act.getString(R.string.msg_system_update), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent install = awaitStarted();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			// The install intent must point at the same file that was downloaded, by a file: Uri.
			assertEquals(Uri.fromFile(fUpdate), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			newer.stop();
		}
	}
}
