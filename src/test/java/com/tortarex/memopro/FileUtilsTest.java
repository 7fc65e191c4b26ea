/*
 * Checks FileUtils' copy, text-write and path helpers on Robolectric's simulated external storage,
 * using files under DailyPlanner/.
 */
package com.tortarex.memopro;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Before
	public void mountStorage() {
		// getDpMainDirPath returns null unless the storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void copyOverwritesTheTargetAndFailsOnAMissingSource() throws Exception {
		String dir = FileUtils.getDpMainDirPath();
		assertTrue(dir.endsWith("DailyPlanner/"));
		File src = new File(dir, "a.db"), dst = new File(dir + "backup/b.db");
		Files.write(src.toPath(), "new".getBytes());
		dst.getParentFile().mkdirs();
		// The target is longer than the source, so matching content afterwards shows it was
		// truncated and not merely overwritten at the start.
		Files.write(dst.toPath(), "older and longer".getBytes());
		assertTrue(FileUtils.copyFile(src.getPath(), dst.getPath()));
		assertEquals("new", new String(Files.readAllBytes(dst.toPath())));
		// A missing source makes the FileInputStream throw, and copyFile returns false.
		assertFalse(FileUtils.copyFile(new File(dir, "none.db"), dst));
	}

	@Test
	public void writeStringToTxtReportsSuccessAndFailure() throws Exception {
		String path = FileUtils.getDpMainDirPath() + "share/tasks.txt";
		assertTrue(FileUtils.writeStringToTxt(path, "1. milk") >= 0);
		assertEquals("1. milk", new String(Files.readAllBytes(new File(path).toPath())));
		// The parent is an existing file, so mkdirs fails, the FileOutputStream throws, and the
		// result is -1.
		assertTrue(FileUtils.writeStringToTxt(path + "/under-a-file.txt", "x") < 0);
	}

	@Test
	public void imagesLiveInTheImageFolder() {
		assertEquals(FileUtils.getImageFolderPath() + "g5.png", FileUtils.getImageFullPath("g5.png"));
		assertTrue(new File(FileUtils.getImageFolderPath()).isDirectory());
		// Both paths are built on getESD, so the image folder sits under the storage root.
		assertTrue(FileUtils.getImageFolderPath().startsWith(FileUtils.getESD()));
	}
}
