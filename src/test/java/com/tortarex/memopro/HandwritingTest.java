/*
 * Drives a handwriting memo group end to end under Robolectric with native graphics, so strokes
 * really change pixels. Setup writes a group and its one empty task straight into the database,
 * then pauses and resumes the activity and clicks the group's tab to show the drawing view. Each
 * test sends synthetic touch events to that view and reads pixels back by rendering it into a
 * fresh bitmap. Saving runs on a background thread, so the helpers wait by sleeping, idling the
 * main looper, and polling toasts, broadcasts or started activities. The activity, preferences,
 * database helper, group id and view are shared from setup with every test.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortarex.fingerpainthelper.MyView;
import com.tortarex.memo.R;

/** Job 8: a handwriting group, driven through the main screen's bottom bar and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingTest {
	/**
	 * Colour of untouched drawing; compared both with rendered pixels and with pixels of the saved
	 * PNG.
	 */
	static final int CANVAS = MyView.DEFAULT_CANVAS_COLOR;

	ActivityController<MemoActivity> controller;
	MemoActivity activity;
	MemoDatabaseHelper db;
	SharedPreferences prefs;
	/**
	 * Id of the group made in setup; it also names the group's image file through buildImageName.
	 */
	long gid;
	View hw;

	/**
	 * BitmapFactory.decodeFile, run for real in native graphics mode, closes its file through
	 * Robolectric's FileDescriptor hook, which reads FileDescriptor.fd by reflection: JDK 17 allows
	 * that only with java.io opened (--add-opens=java.base/java.io=ALL-UNNAMED, which the pom's
	 * argLine does not give), so it is opened here.
	 */
	@Before
	public void openHandwritingGroup() {
		// Set before the activity is built, so storage already reads as mounted during its first
		// lifecycle calls.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MemoActivity.class).setup();
		activity = controller.get();
		// The id counters used below take their values from these preferences, and tests read the
		// saved pen and eraser settings from them.
		prefs = activity.getSharedPreferences("MemoActivity", Activity.MODE_PRIVATE);
		db = MemoDatabaseHelper.getDatabaseHelper(activity);
		// a handwriting group as the add-group dialog makes one: one empty task with image number 54321
		Utility u = new Utility();
		gid = u.getNextGroupId(prefs);
		db.addNewGroup(gid, 102, "Sketch", 1);
		TaskInfo task = new TaskInfo();
		task.memoId = u.getNextMemoId(prefs);
		task.groupId = gid;
		task.content = new String();
		task.createTime = System.currentTimeMillis();
		task.finishTime = -1;
		task.orderTime = task.createTime;
		task.parentId = 10L;
		task.imageNumber = 54321;
		db.insertTask(task);
		// Only the image row is added here, not a file; newGroupStartsBlankAndRefusesText depends
		// on the file not existing yet.
		db.addNewImage(u.getNextImageId(prefs), task.memoId, FileUtils.getImageFullPath(MyView.buildImageName(gid)));
		// The group was added behind the running activity's back; pausing and resuming is what
		// lets tab("Sketch") find its tab.
		controller.pause().resume();
		idle();
		click(tab("Sketch"));
		hw = activity.findViewById(R.id.hwview);
		assertEquals(View.VISIBLE, hw.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_title_bar_new).getVisibility());
		// Strokes and pixel reads use x up to 200 and y up to 110, so a smaller view would put
		// them off the drawing.
		assertTrue(hw.getWidth() > 250 && hw.getHeight() > 150);
	}

	@Test
	public void penDrawsAndEraserErases() {
		assertEquals(R.drawable.ic_pen_select, icon(R.id.iv_set_pen));
		assertEquals(CANVAS, pixel(100, 50));
		// The stroke runs along y 50 from x 50 to 200, through the pixel that was canvas-coloured
		// a line earlier; a low red channel shows ink landed there.
		stroke(50, 50, 200);
		assertTrue(Color.red(pixel(100, 50)) < 0x40);

		click(R.id.iv_set_eraser);
		assertEquals(R.drawable.ic_eraser_select, icon(R.id.iv_set_eraser));
		assertEquals(R.drawable.ic_pen, icon(R.id.iv_set_pen));
		// The same path in eraser mode must bring back the canvas colour.
		stroke(50, 50, 200);
		assertEquals(CANVAS, pixel(100, 50));
	}

	@Test
	public void widthsAreSetInTheirDialogs() {
		pickInDialog(R.id.iv_set_pen_size, R.id.rl_set_with_20);
		assertEquals(20, prefs.getInt("Cst.PREFS_NAME_PEN_WIDTH", 0));
		assertEquals("20", text(R.id.iv_set_pen_size));
		stroke(50, 50, 200);
		assertTrue(Color.red(pixel(100, 58)) < 0x40);   // 20 wide: 40..60

		click(R.id.iv_set_eraser);
		pickInDialog(R.id.iv_set_eraser_size, R.id.rl_set_with_60);
		assertEquals(60, prefs.getInt("Cst.PREFS_NAME_ERASER_WIDTH", 0));
		assertEquals("60", text(R.id.iv_set_eraser_size));
		stroke(50, 80, 200);                             // 60 wide: 50..110
		// Row 55 lies in both the pen band 40..60 and the eraser band, so it is erased.
		assertEquals(CANVAS, pixel(100, 55));
		// Row 45 lies in the pen band but above the eraser band, so its ink must remain.
		assertTrue(Color.red(pixel(100, 45)) < 0x40);
	}

	@Test
	public void colourPickedIsSavedAndUsedByTheNextStrokes() {
		click(R.id.iv_set_color);
		Dialog d = ShadowDialog.getLatestDialog();
		View cpv = d.findViewById(R.id.cpv);
		// the left edge, half way down the colour field (the preview band below it aside): pure red
		float y = (cpv.getHeight() - Math.min(40 * activity.getResources().getDisplayMetrics().density,
				cpv.getHeight() / 3f)) / 2;
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, at x 0, so the picker has to take the colour from the
		// touch-down alone.
		cpv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		d.findViewById(R.id.btn_ok).performClick();
		assertFalse(d.isShowing());
		assertEquals(Color.RED, prefs.getInt("Cst.PREFS_NAME_PEN_COLOR", 0));
		stroke(50, 50, 200);
		assertEquals(Color.RED, pixel(100, 50));
	}

	@Test
	public void saveWritesThePngAndShowsTheHint() throws Exception {
		stroke(50, 50, 200);
		saveAndWait();
		assertEquals(activity.getString(R.string.str_saving_image_prefix) + "Sketch"
				+ activity.getString(R.string.str_saving_image_suffix), ShadowToast.getTextOfLatestToast());
		// After the save the latest dialog is the progress one; it must carry the saving text and
		// be closed by the time the toast has appeared.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.str_saving_image),
				((TextView) progress.findViewById(R.id.tv_text)).getText().toString());
		assertFalse(progress.isShowing());
		// The PNG is read with the JVM's ImageIO, independent of Android decoding: (100, 50) is on
		// the stroke and (100, 100) is off it.
		BufferedImage png = ImageIO.read(imageFile());
		assertTrue(Color.red(png.getRGB(100, 50)) < 0x40);
		assertEquals(CANVAS, png.getRGB(100, 100));
	}

	@Test
	public void aTouchThatChangesNothingStillSaves() {
		stroke(50, 50, 200);
		// The toast text stands for the save's result; the second save, after a touch that draws
		// nothing, must give the same text.
		String saved = saveAndWait();
		// a touch the system cancels, as when a finger lands and is taken for a scroll: nothing is drawn
		long t = SystemClock.uptimeMillis();
		hw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		hw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 100, 100, 0));
		assertEquals(saved, saveAndWait());
	}

	@Test
	public void switchingToAnotherHandwritingGroupSavesThisOnesDrawing() throws Exception {
		stroke(50, 50, 200);
		// The tab titled with the handwriting string is another handwriting group; leaving this
		// one must save its drawing under gid.
		click(tab(activity.getString(R.string.str_handwrite_title)));
		assertTrue(waitForSaved(gid));
		assertTrue(Color.red(ImageIO.read(imageFile()).getRGB(100, 50)) < 0x40);
	}

	@Test
	public void aSaveStillRunningWhenTheGroupSwitchesKeepsItsGroup() {
		stroke(50, 50, 200);
		MyView view = (MyView) hw;
		// as a switch to another handwriting group does, followed at once by a save there
		view.saveBitmapToSdcard2();
		view.setGroupId(gid + 1);
		view.saveBitmapToSdcard2();
		assertTrue(waitForSaved(gid));
		assertTrue(imageFile().exists());
	}

	@Test
	public void shareSavesThenOffersTheImage() {
		stroke(50, 50, 200);
		click(R.id.iv_share);
		ShadowActivity sa = shadowOf((Activity) activity);
		Intent chooser = sa.peekNextStartedActivity();
		// The chooser only starts after the background save, so this polls up to 100 rounds of
		// about 50ms.
		for (int i = 0; i < 100 && chooser == null; i++) {
			waitALittle();
			chooser = sa.peekNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is a file Uri of this group's image, and a non-empty file shows the save
		// finished before sharing.
		assertEquals(Uri.fromFile(imageFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(imageFile().length() > 0);
	}

	@Test
	public void importedPictureBecomesTheDrawing() throws Exception {
		// A solid red 60x40 picture, written where the picker result will point.
		File photo = new File(FileUtils.getImageFolderPath(), "photo.png");
		BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 60; x++) for (int y = 0; y < 40; y++) red.setRGB(x, y, Color.RED);
		ImageIO.write(red, "png", photo);

		click(R.id.iv_import_bitmap);
		ShadowActivity.IntentForResult started = shadowOf((Activity) activity).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), started.intent.getComponent().getClassName());
		// Stands in for the picker activity returning the picture's path in its result extra.
		shadowOf((Activity) activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra(SelectPicPopupWindow.EXTRA_DATA_FILE_PATH, photo.getPath()));
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
		// (30, 20) lies inside the 60x40 picture and (100, 100) outside it, so the picture is not
		// stretched across the whole view.
		assertEquals(Color.RED, pixel(30, 20));
		assertEquals(CANVAS, pixel(100, 100));
	}

	@Test
	public void newGroupStartsBlankAndRefusesText() {
		// No save has run yet, so the group has no file, and both corners show the canvas colour.
		assertFalse(imageFile().exists());
		assertEquals(CANVAS, pixel(10, 10));
		assertEquals(CANVAS, pixel(hw.getWidth() - 10, hw.getHeight() - 10));

		((EditText) activity.findViewById(R.id.et_task_inputbox)).setText("milk");
		click(R.id.iv_add_task);
		assertEquals(activity.getString(R.string.str_cannot_add_text_into_handwrite_group),
				ShadowToast.getTextOfLatestToast());
		// Only the empty task written in setup remains; the text was not added.
		assertEquals(1, db.getTaskIdListByGroupId(gid).size());
	}

	File imageFile() {
		return new File(FileUtils.getImageFullPath(MyView.buildImageName(gid)));
	}

	/** Waits for the view's save thread to report the group's picture saved. */
	boolean waitForSaved(long group) {
		// Up to 100 rounds of a 50ms sleep, about five seconds; returns false on timeout so the
		// caller's assertion fails.
		for (int i = 0; i < 100; i++) {
			// Iterates over a copy, so broadcasts sent while it loops cannot disturb the
			// iteration.
			for (Intent it : new ArrayList<>(shadowOf(activity.getApplication()).getBroadcastIntents())) {
				if (MyView.IA_FILE_SAVED.equals(it.getAction()) && it.getLongExtra("extra_data_group_id", -1) == group) {
					return true;
				}
			}
			waitALittle();
		}
		return false;
	}

	void idle() {
		// Advances looper time by 50ms, running any posted or delayed work that falls due in it.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * The real sleep lets background save threads progress, and idling then runs what they posted
	 * to the main thread; an interrupt only shortens the sleep.
	 */
	void waitALittle() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		ShadowLooper.idleMainLooper();
	}

	View tab(String name) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.tts_group_list);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Every child of the bar is read as a TextView and matched on its visible text.
			if (name.equals(((TextView) bar.getChildAt(i)).getText().toString())) {
				return bar.getChildAt(i);
			}
		}
		throw new AssertionError("no tab " + name);
	}

	String saveAndWait() {
		// Cleared first so a toast from an earlier save cannot end the wait at once; returns null
		// if no toast comes within about five seconds.
		ShadowToast.reset();
		click(R.id.iv_save);
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			waitALittle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	void click(View v) {
		v.performClick();
		idle();
	}

	void click(int id) {
		click(activity.findViewById(id));
	}

	void pickInDialog(int opener, int row) {
		click(opener);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(row).performClick();
		// Picking a row must also close the dialog.
		assertFalse(d.isShowing());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int icon(int id) {
		// The resource the drawable was made from, which tells the selected icon from the plain
		// one.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A finger drawn from (x1, y) to (x2, y) on the drawing. */
	void stroke(float x1, float y, float x2) {
		long t = SystemClock.uptimeMillis();
		hw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		// Moves go every 10px from x1 + 10 up to x2: from 50 to 200 that is 60, 70, ..., 200, 16
		// moves. All events share one time.
		for (float x = x1 + 10; x <= x2; x += 10) {
			hw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		hw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y, 0));
	}

	int pixel(int x, int y) {
		// Each call renders the whole view into a new ARGB bitmap, so the read shows exactly what
		// the view now draws.
		Bitmap b = Bitmap.createBitmap(hw.getWidth(), hw.getHeight(), Bitmap.Config.ARGB_8888);
		hw.draw(new Canvas(b));
		return b.getPixel(x, y);
	}
}
