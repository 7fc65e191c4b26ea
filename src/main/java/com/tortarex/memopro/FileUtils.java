package com.tortarex.memopro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/**
 * Paths of the app's files on the external storage (DailyPlanner/, DailyPlanner/images/)
 * and the file helpers the app uses on them.
 */
public class FileUtils {
	public static final String DP_MAIN_DIR = "DailyPlanner/";
	public static final String IMAGE_DIR = "images/";

	/** The external storage root, ending with a separator. */
	public static String getESD() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/** DailyPlanner/ under the storage root, ending with a separator; null when no storage is mounted. */
	public static String getDpMainDirPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(getESD() + DP_MAIN_DIR);
		// Creates the folder when missing; the path is returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** DailyPlanner/images/, created when missing, ending with a separator. */
	public static String getImageFolderPath() {
		File dir = new File(getESD() + DP_MAIN_DIR + IMAGE_DIR);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static String getImageFullPath(String imageName) {
		return getImageFolderPath() + imageName;
	}

	/** Decodes the file scaled down by a power of two so that it still covers reqWidth x reqHeight; null on failure. */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size, no pixels, to pick the sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Doubles while the next step still meets both sizes. Example: 4000x3000 with 1000x700
		// asked: 2000x1500 and 1000x750 fit, 500x375 does not, so inSampleSize is 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static boolean compressAndSaveHandwrittenBitmapToSDCard(Bitmap bmp, String imageName, int quality) {
		File file = new File(getImageFullPath(imageName));
		// The stream is closed whether compress succeeds or throws.
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so quality does not change the output.
			return bmp.compress(Bitmap.CompressFormat.PNG, quality, out);
		} catch (Exception e) {
			return false;
		}
	}

	/** Copies src over dst, creating dst's folder. */
	public static boolean copyFile(File src, File dst) {
		File parent = dst.getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[8192];
			int n;
			// read gives -1 at the end of the file, which ends the copy.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean copyFile(String src, String dst) {
		return copyFile(new File(src), new File(dst));
	}

	/** Returns the length written, or -1 on failure. */
	public static int writeStringToTxt(String filePath, String content) {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// The length is in UTF-8 bytes, not characters: "é" counts 2.
			byte[] bytes = content.getBytes("UTF-8");
			out.write(bytes);
			return bytes.length;
		} catch (Exception e) {
			return -1;
		}
	}
}
