/*
 * Tests SettingCamera, opened from SettingMyacc's receive-number button. Submitting checks the
 * name and the passport, writes them as "name/passport" to a text file, and starts the stubbed
 * camera preview. Taking a picture shows it and saves a 300x300 JPEG. Upload sends both files to
 * the account's folder on the host's fake FTP server, then asks the HTTP server (req=10) for a
 * receive number, which AccountDB stores. Native graphics mode gives real bitmap encoding and
 * decoding. The failure tests check that the error dialog appears, the screen stays open and no
 * number is stored.
 */
package com.dradavio.hiphone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;

import host.CameraStub;
import host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStub.class)
public class SettingCameraTest {
	@Rule
	public Host host = new Host();
	AccountDB acc = new AccountDB();

	/**
	 * String.valueOf turns a null message into "null" rather than throwing, so comparisons just
	 * fail.
	 */
	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Reads the whole stream as text in the default charset, and try-with-resources closes it.
	 */
	static String text(InputStream in) throws Exception {
		try (InputStream i = in) {
			return new String(i.readAllBytes());
		}
	}

	@Test
	public void uploadsNameAndPassportPhotoThenStoresTheReceiveNumber() throws Exception {
		acc.setAccount(RuntimeEnvironment.getApplication(), "10001002");
		host.start(SettingMyacc.class);
		// SettingMyacc fetches the account's data on start; waiting for the username lets that
		// finish before the camera screen opens.
		assertTrue(host.waitFor(() -> acc.getUsername(RuntimeEnvironment.getApplication()).length() > 0));
		host.click(R.id.btn_recvno);
		SettingCamera cam = (SettingCamera) host.front();

		host.click(R.id.btn_submit);
		assertEquals(cam.getString(R.string.cam_empty_name), message());
		host.type(R.id.et_name, "Kim");
		host.click(R.id.btn_submit);
		assertEquals(cam.getString(R.string.cam_empty_passport), message());
		host.type(R.id.et_passport, "M1234");
		host.click(R.id.btn_submit);
		// The text file holds the name and the passport joined by '/'.
		assertEquals("Kim/M1234", text(Files.newInputStream(new File(cam.TEXT_PATH + cam.TEXT_NAME).toPath())));
		assertTrue(cam.findViewById(R.id.ll_preview).isShown());
		assertTrue(shadowOf(cam.cv.mCamera).isPreviewing());

		// a retake brings the preview back; the picture is shown and saved as a 300x300 JPEG
		host.click(R.id.btn_take);
		host.click(R.id.btn_cancel);
		assertTrue(shadowOf(cam.cv.mCamera).isPreviewing());
		host.click(R.id.btn_take);
		ImageView pic = (ImageView) cam.findViewById(R.id.iv_pic);
		assertTrue(pic.isShown());
		// The displayed bitmap keeps the camera's 640-pixel width, while the file on disk is
		// scaled down. 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals(640, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		File jpg = new File(cam.IMAGE_PATH + cam.IMAGE_NAME);
		byte[] saved = Files.readAllBytes(jpg.toPath());
		assertEquals((byte) 0xFF, saved[0]);
		assertEquals((byte) 0xD8, saved[1]);
		Bitmap b = BitmapFactory.decodeByteArray(saved, 0, saved.length);
		assertEquals(300, b.getWidth());
		assertEquals(300, b.getHeight());

		// both files arrive in the account's folder, then req=10 gives the number and the screen closes
		host.click(R.id.btn_upload);
		assertTrue(host.waitFor(() -> host.front() instanceof SettingMyacc));
		assertEquals("Kim/M1234", text(((FileEntry) host.ftp.getFileSystem().getEntry("/10001002/passport.txt")).createInputStream()));
		assertEquals(saved.length, host.ftp.getFileSystem().getEntry("/10001002/passport.jpg").getSize());
		// The receive number 827012340001 is stored as given and shown as 070-1234-0001, with the
		// leading 82 replaced by 0 and dashes added.
		assertEquals("827012340001", acc.getKoreano(cam));
		assertTrue(host.waitFor(() -> "070-1234-0001".equals(((EditText) host.front().findViewById(R.id.et_recvno)).getText().toString())));
	}

	// an account stored, a name and passport entered and a picture taken: the upload is next
	SettingCamera picture(String accountno) {
		acc.setAccount(RuntimeEnvironment.getApplication(), accountno);
		SettingCamera cam = host.start(SettingCamera.class);
		host.type(R.id.et_name, "Kim");
		host.type(R.id.et_passport, "M1234");
		host.click(R.id.btn_submit);
		host.click(R.id.btn_take);
		return cam;
	}

	// uploads and waits for the dialog that ends it
	void upload(String expected) {
		host.click(R.id.btn_upload);
		// The current dialog message is the assertion text, so a timeout reports what the dialog
		// actually said.
		assertTrue(message(), host.waitFor(() -> message().equals(expected)));
	}

	@Test
	public void aFailedUploadStepShowsItsCode() {
		SettingCamera cam = picture("10001002");
		String cannot = cam.getString(R.string.cam_cannot_upload);

		// A wrong FTP password fails the upload with code 3. Once the FTP server is stopped, the
		// code becomes 1.
		System.setProperty("hiphone.ftp.password", "wrong");
		upload(cannot + " 3");
		host.ftp.stop();
		upload(cannot + " 1");

		assertFalse(cam.isFinishing());
		// No failed step stores a receive number.
		assertEquals("", acc.getKoreano(cam));
	}

	@Test
	public void request10ErrorRepliesKeepTheScreenOpen() {
		// the two free receive numbers are given to other accounts
		Common common = new Common();
		// With both free numbers taken, the request for 10001002 gets the err_002 message. An
		// unknown account gets err_001, and no reply at all also gives err_002.
		common.getURL(common.getBasedURL(null) + "req=10&accountno=10001003");
		common.getURL(common.getBasedURL(null) + "req=10&accountno=10001004");
		SettingCamera cam = picture("10001002");
		upload(cam.getString(R.string.cam_req10_err_002));

		acc.setAccount(cam, "10009999");
		upload(cam.getString(R.string.cam_req10_err_001));

		// no reply at all
		acc.setAccount(cam, "10001002");
		host.server.stop();
		upload(cam.getString(R.string.cam_req10_err_002));

		assertFalse(cam.isFinishing());
		assertEquals("", acc.getKoreano(cam));
	}
}
