/*
 * Static helpers that report external storage state, build a resource URI from an id, resolve
 * paths in the app's private files directory and make fixed temporary file names.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class EnvUtil {

	/** judge exist SDCard */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 根据资源id生述Uri
	 * @param context
	 * @param id
	 * @return
	 */
	public static Uri getResourceUri(Context context, int id) {
		String uriPath = ContentResolver.SCHEME_ANDROID_RESOURCE
				+ "://" + context.getPackageName() + "/" + id;
		return Uri.parse(uriPath);
	}

	/**
	 * 返回应用程序的文件路径
	 */
	public static String getPackageFilePath(Context context, String fileName) {
		String filePath = null;
		// A null or empty name returns the files directory itself; any other name is resolved as a
		// file inside it.
		if (fileName == null || fileName.isEmpty()) {
			filePath = context.getFilesDir().getAbsolutePath();
		} else {
			filePath = context.getFileStreamPath(fileName).getAbsolutePath();
		}
		return filePath;
	}

	public static String getTextFile(String tag) {
		return "Temp_" + tag + ".jpg";
	}

	public static String getTempPainterFileName(int currMode) {
		return "TempPaint" + currMode + ".png";
	}

}
