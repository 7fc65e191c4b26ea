/*
 * These tests drive SyncActivity through its buttons against a local SyncServer. A new server is
 * started on port 443 before each test and stopped after it, and external storage is reported as
 * mounted so picture files can be written. Account requests and transfers answer through the main
 * looper. Each step is therefore followed by waitFor, which polls until a visible result appears.
 * upload() opens the screen, generates an account and waits for the progress dialog's upload-done
 * text. Tests then compare what the server stored, the "MemoActivity" preferences and the views
 * shown.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortarex.http.DigestHelper;
import com.tortarex.memo.R;
import com.tortarex.syncserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Job 16: SyncActivity driven as a user does, against the stand-in server (stubs/test) on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
	/**
	 * The task table name used to look tasks up by memo id after a restore.
	 */
	private static final String TASKS = MemoDatabaseHelper.MEMO_EVERYDAY_TABLE_NAME;
	/**
	 * Eight known bytes are written as the picture file, so the server's copy and the restored
	 * file can be compared byte for byte.
	 */
	private static final byte[] PICTURE = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private SyncServer mServer;
	private Application mApp;
	private SharedPreferences mSp;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server instance. tearDown stops it so the port is free for the
		// next test.
		mServer = new SyncServer();
		mServer.start(443);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mApp = RuntimeEnvironment.getApplication();
		mSp = mApp.getSharedPreferences("MemoActivity", 0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The requests run on real threads and answer through the main looper. */
	private void waitFor(BooleanSupplier done) throws Exception {
		// Polls for at most 1500 rounds of 20 ms, about 30 seconds. Each round sleeps so the
		// worker thread can progress, then idles the main looper so posted callbacks run.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked again after the loop, so a timeout ends in a failed assertion rather than
		// silently.
		assertTrue(done.getAsBoolean());
	}

	private static boolean shows(SyncActivity a, int id) {
		View v = a.findViewById(id);
		// isShown is false unless the view and every ancestor are visible, so buttons in a hidden
		// part of the screen count as not shown.
		return v != null && v.isShown();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** As MemoSettingsActivity starts it (its sync entry). */
	private SyncActivity openSync() {
		return Robolectric.buildActivity(SyncActivity.class, new Intent(mApp, SyncActivity.class)).setup().get();
	}

	private void generateAccount(SyncActivity a) throws Exception {
		a.findViewById(R.id.btn_generate_account).performClick();
		// The upload button appears once an account has been generated and logged in, which is
		// what this wait detects.
		waitFor(() -> shows(a, R.id.btn_upload_data));
	}

	private void enterAccount(SyncActivity a, String username, String password) {
		// Opens the form for entering an existing account before the fields are filled.
		a.findViewById(R.id.btn_already_have_account).performClick();
		((EditText) a.findViewById(R.id.et_username)).setText(username);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.btn_save_account).performClick();
	}

	private String progressText() {
		// The progress dialog must already exist: getLatestDialog returns null without one, and
		// the lookup then throws.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_text);
	}

	/** A task with a picture, as the editor leaves them; the database is closed as the app leaves it. */
	private long addTaskWithPicture(String content, String pictureName) throws Exception {
		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(mApp);
		TaskInfo task = new TaskInfo();
		// The new task takes the next free memo id, max + 1, in group 100.
		task.initTask(db.getMaxMemoId() + 1, 100, content);
		db.insertTask(task);
		try (FileOutputStream out = new FileOutputStream(FileUtils.getImageFullPath(pictureName))) {
			out.write(PICTURE);
		}
		// The image row links the written file to the task, so the upload includes it.
		db.addNewImage(db.getMaxImageId() + 1, task.memoId, FileUtils.getImageFullPath(pictureName));
		db.close();
		return task.memoId;
	}

	private SyncActivity upload() throws Exception {
		SyncActivity a = openSync();
		generateAccount(a);
		a.findViewById(R.id.btn_upload_data).performClick();
		// Finishes only when the progress dialog's text equals the upload-done string.
		waitFor(() -> progressText().equals(a.getString(R.string.str_sync_hint_upload_done)));
		return a;
	}

	@Test
	public void generateAccountShowsSavesAndLogsIn() throws Exception {
		SyncActivity a = openSync();
		assertTrue(shows(a, R.id.btn_generate_account));
		generateAccount(a);

		String username = mSp.getString(SyncActivity.SPN_DP_ACCOUNT_USERNAME, "");
		String password = mSp.getString(SyncActivity.SPN_DP_ACCOUNT_PASSWORD, "");
		// Generating an account stores a username and a password, and both must be non-empty.
		assertFalse(username.isEmpty() || password.isEmpty());
		assertEquals(username, text(a.getWindow().getDecorView(), R.id.tv_username));
		assertEquals(password, text(a.getWindow().getDecorView(), R.id.tv_password));
		assertFalse(mSp.getString(SyncActivity.SPN_SESSION_ID, "").isEmpty());
		// The success toast is read as the latest toast shown.
		assertEquals(a.getString(R.string.str_sync_hint_login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(a, R.id.btn_download_data) && shows(a, R.id.btn_switch_account));
	}

	@Test
	public void wrongPasswordShowsAccountErrorAndOnlySwitch() throws Exception {
		generateAccount(openSync());
		// Overwriting the stored password makes the next automatic login fail.
		mSp.edit().putString(SyncActivity.SPN_DP_ACCOUNT_PASSWORD, "wrong").commit();

		SyncActivity a = openSync();	// opening with a stored account logs in
		waitFor(() -> shows(a, R.id.btn_switch_account));
		assertEquals(a.getString(R.string.str_sync_hint_login_failed_account_error), text(a.getWindow().getDecorView(), R.id.tv_progress));
		// After a failed login, neither transfer button is offered.
		assertFalse(shows(a, R.id.btn_upload_data) || shows(a, R.id.btn_download_data));
	}

	@Test
	public void switchAccountLogsInWithTheOtherAccount() throws Exception {
		SyncActivity a = openSync();
		generateAccount(a);
		String first = mSp.getString(SyncActivity.SPN_DP_ACCOUNT_USERNAME, "");
		String firstPassword = mSp.getString(SyncActivity.SPN_DP_ACCOUNT_PASSWORD, "");
		// Switching returns to the account choice, so generateAccount can create a second account.
		a.findViewById(R.id.btn_switch_account).performClick();
		generateAccount(a);
		// The second account's session id is kept to show that the later login replaces it.
		String secondSession = mSp.getString(SyncActivity.SPN_SESSION_ID, "");
		assertNotEquals(first, mSp.getString(SyncActivity.SPN_DP_ACCOUNT_USERNAME, ""));

		a.findViewById(R.id.btn_switch_account).performClick();
		enterAccount(a, first, firstPassword);
		waitFor(() -> shows(a, R.id.btn_upload_data));
		assertEquals(first, text(a.getWindow().getDecorView(), R.id.tv_username));
		// Logging back in with the first account stores a new session id.
		assertNotEquals(secondSession, mSp.getString(SyncActivity.SPN_SESSION_ID, ""));
	}

	@Test
	public void uploadSendsTheDatabaseAndPictures() throws Exception {
		addTaskWithPicture("buy milk", "1001.png");
		SyncActivity a = upload();

		// The server keeps uploaded files per username, keyed by file name.
		Map<String, byte[]> stored = mServer.files(mSp.getString(SyncActivity.SPN_DP_ACCOUNT_USERNAME, ""));
		// The MD5 of the local database file must equal the MD5 of the copy the server stored
		// under its database name.
		assertEquals(DigestHelper.getMD5(mApp.getDatabasePath("memo.db").getPath()), SyncServer.md5(stored.get(SyncServer.DB_NAME)));
		assertArrayEquals(PICTURE, stored.get("1001.png"));
		assertTrue(a.mDbFileDone);	// the client's MD5 check of the database passed
		assertEquals(0, mApp.getFilesDir().list((d, n) -> n.endsWith(".db")).length);	// its upload copy is gone
	}

	@Test
	public void downloadOnEmptyDataBringsTasksAndPicturesBack() throws Exception {
		long task = addTaskWithPicture("buy milk", "1001.png");
		upload();
		String username = mSp.getString(SyncActivity.SPN_DP_ACCOUNT_USERNAME, "");
		String password = mSp.getString(SyncActivity.SPN_DP_ACCOUNT_PASSWORD, "");

		// a second device: empty app data, the database the main screen creates at its first start
		mApp.deleteDatabase("memo.db");
		// listFiles returns null for a missing folder. The folder exists here because
		// addTaskWithPicture wrote into it.
		for (File f : new File(FileUtils.getImageFolderPath()).listFiles())
			f.delete();
		mSp.edit().clear().commit();
		// Getting the helper again recreates the database, and the uploaded task id is then
		// absent, so getGroupId returns -1.
		MemoDatabaseHelper db = MemoDatabaseHelper.getDatabaseHelper(mApp);
		assertEquals(-1, db.getGroupId(TASKS, task));
		db.close();

		SyncActivity a = openSync();
		enterAccount(a, username, password);
		waitFor(() -> shows(a, R.id.btn_download_data));
		a.findViewById(R.id.btn_download_data).performClick();
		// Download first asks for confirmation. The transfer starts only after the dialog's OK
		// button is clicked.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> progressText().equals(a.getString(R.string.str_sync_hint_download_done)));

		db = MemoDatabaseHelper.getDatabaseHelper(mApp);
		assertEquals("buy milk", db.getContentByMemoId(TASKS, task));
		// The restored image row must point at the same local full path the picture had before
		// upload.
		assertEquals(FileUtils.getImageFullPath("1001.png"), db.getImageUriByTaskId(task).get(0));
		db.close();
		assertArrayEquals(PICTURE, Files.readAllBytes(new File(FileUtils.getImageFullPath("1001.png")).toPath()));
	}
}
