/*
 * Static helpers with no instances and one piece of shared state: mServerTimeOffset, which
 * syncServerTime sets and now() adds to the device clock. Every helper here that reads the current
 * time goes through now(), so it follows the server's clock once a sync has run. The other groups
 * stand alone. Device and display checks read system services, Build and DisplayMetrics, and
 * package checks ask PackageManager. File helpers work on java.io.File paths, several recursively.
 * View helpers change a view tree in place. Log helpers write to logcat, an optional log4j Logger
 * and, for errors, the server.
 */
package com.zalravan.hssb.student.standard.util;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Helpers every part of the app calls: dates on the server's clock, device and package checks,
 * network state, files and the app's directories, fonts and layout sizes, logs.
 */
public class CommonUtil {

	private static final String TAG = "[CommonUtil]";

	/** The screen width (dp) the layouts are drawn for; setSizeLayout scales them to the device. */
	private static final float LAYOUT_BASE_WIDTH_DP = 1280f;

	/** Server time minus device time, set by syncServerTime. */
	private static long mServerTimeOffset = 0;

	// ---------------------------------------------------------------- dates

	private static Calendar now() {
		Calendar cal = Calendar.getInstance();
		// mServerTimeOffset is 0 until syncServerTime runs, so until then this is the device
		// clock. Example: if the server reads 10:00:05 while the device reads 10:00:00, the offset
		// is 5000 and every time read through here runs five seconds ahead. Each call makes a new
		// Calendar in the default zone, so callers may change it freely.
		cal.setTimeInMillis(System.currentTimeMillis() + mServerTimeOffset);
		return cal;
	}

	private static String format(String pattern, Calendar cal) {
		// A new SimpleDateFormat per call, since that class keeps parsing state and must not be
		// shared between threads; the time zone stays the device default.
		return new SimpleDateFormat(pattern, Locale.KOREA).format(cal.getTime());
	}

	/** "yyyy-MM-dd HH:mm:ss" on the server's clock. */
	public static String getCurrentDateTime() {
		return format("yyyy-MM-dd HH:mm:ss", now());
	}

	public static String getCurrentYYYYMMDD() {
		return format("yyyyMMdd", now());
	}

	public static String getCurrentYYYYMMDD2() {
		return getCurrentYYYYMMDD2(now());
	}

	public static String getCurrentYYYYMMDD2(Calendar cal) {
		// Formats the given calendar as it stands; no server offset is added here, unlike the
		// no-argument form.
		return format("yyyy-MM-dd", cal);
	}

	public static String getCurrentYYYYMMDDHHMMSS() {
		return format("yyyyMMddHHmmss", now());
	}

	/** Day of the week, 1 (Sunday) - 7 (Saturday). */
	public static int getWeekday() {
		return now().get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Keeps the difference between the server's time ("yyyy-MM-dd HH:mm:ss") and the device's, so
	 * that the dates the app writes follow the server's clock.
	 */
	public static void syncServerTime(String serverDate, Context context) throws ParseException {
		// A string that doesn't start with this pattern throws ParseException out of the method
		// and leaves the previous offset in place.
		Date server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).parse(serverDate);
		mServerTimeOffset = server.getTime() - System.currentTimeMillis();
		Log.i(TAG, "syncServerTime offset(ms) = " + mServerTimeOffset);
	}

	/**
	 * True when a notice hidden until the date "yyyy-MM-dd" may show again: no date is kept, the
	 * date has come, or it lies more than the given days ahead (the clock was moved).
	 */
	public static boolean isDiffOfDate(String date, int days) {
		// Null or empty means nothing is kept, so the notice shows.
		if (date == null || date.length() == 0)
			return true;
		try {
			Date until = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).parse(date);
			Date today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).parse(getCurrentYYYYMMDD2());
			// Both dates are midnight of their day in the default zone, so the division counts
			// whole days. Example with days = 7: until two days ahead gives 2, neither <= 0 nor >
			// 7, so false and the notice stays hidden; until today gives 0 and ten days ahead
			// gives 10, both true.
			long diffDays = (until.getTime() - today.getTime()) / (24 * 60 * 60 * 1000L);
			return diffDays <= 0 || diffDays > days;
		} catch (ParseException e) {
			// An unreadable stored date lets the notice show rather than hiding it for good.
			return true;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" of the database to the easy-login buttons' "yyyy.MM.dd", "오전" or "오후"
	 * and "hh:mm", written one after another (17 characters).
	 */
	public static String dbDateToEasyLoginDate(String dbDate) {
		try {
			// The pattern stops at minutes, and parse ignores text after what it matched, so the
			// seconds of the database value are dropped. Example: a value at 14:30:00 gives the
			// date, then the afternoon marker, then "02:30".
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).parse(dbDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			String ampm = cal.get(Calendar.AM_PM) == Calendar.AM ? "오전" : "오후";
			return new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(date) + ampm
					+ new SimpleDateFormat("hh:mm", Locale.KOREA).format(date);
		} catch (ParseException e) {
			// Unparseable input gives an empty label, not an exception.
			return "";
		}
	}

	/** "HHMM" to "오전 hh:mm" / "오후 hh:mm". */
	public static String HHMMToAMPMHHMM(String hhmm) {
		// Characters after the fourth are ignored, and non-digit hours make Integer.parseInt throw
		// NumberFormatException.
		if (hhmm == null || hhmm.length() < 4)
			return "";
		int hour = Integer.parseInt(hhmm.substring(0, 2));
		String minute = hhmm.substring(2, 4);
		String ampm = hour < 12 ? "오전" : "오후";
		// Hours 0 and 12 both show as 12. Example: "1305" gives hour 13, the afternoon marker and
		// 13 % 12 = 1, so the marker, a space and "01:05"; "0000" gives the morning marker and
		// "12:00".
		int hour12 = hour % 12 == 0 ? 12 : hour % 12;
		return String.format(Locale.KOREA, "%s %02d:%s", ampm, hour12, minute);
	}

	public static String convMsecToMinSec(int msec) {
		// Negative input counts as zero, and minutes aren't capped, so 3,600,000 ms gives "60:00".
		// Example: 125300 ms is 125 s, printed "02:05" with the 300 ms dropped.
		int sec = Math.max(msec, 0) / 1000;
		return String.format(Locale.KOREA, "%02d:%02d", sec / 60, sec % 60);
	}

	public static String convMsecToMinSecMsec(int msec) {
		int ms = Math.max(msec, 0);
		// Example: 61234 ms gives minutes 1, seconds 61 % 60 = 1 and 234 ms left over, so
		// "01:01.234".
		return String.format(Locale.KOREA, "%02d:%02d.%03d", ms / 60000, (ms / 1000) % 60, ms % 1000);
	}

	// ---------------------------------------------------------------- device

	public static String getDeviceId(Context context) {
		// Preferences.getDeviceId must return a non-null string, as its length is read directly.
		// The first id found is saved, so later calls return that same value.
		String deviceId = Preferences.getDeviceId(context);
		if (deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null || deviceId.length() == 0)
				deviceId = UUID.randomUUID().toString();
			Preferences.setDeviceId(context, deviceId);
		}
		return deviceId;
	}

	/** A system property such as "ro.serialno"; empty when it can't be read. */
	public static String getDeviceInfo(String key) {
		try {
			// SystemProperties is reached by reflection because it isn't part of the public SDK; a
			// missing class or method, a blocked call or any other failure gives "".
			Class<?> properties = Class.forName("android.os.SystemProperties");
			String value = (String) properties.getMethod("get", String.class).invoke(null, key);
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPhoneNumber(Context context) {
		try {
			// Without READ_PHONE_NUMBERS the TelephonyManager is never touched and "" is returned;
			// an exception from the lookup is printed and also gives "".
			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String number = tm.getLine1Number();
				return number == null ? "" : number;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean isUsimExist(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts; a SIM that is present but locked or still loading gives
		// false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isBluetoothEnabled(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// A device without Bluetooth gives a null manager or adapter, read here as disabled.
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isQ7Device() {
		return Build.MODEL.startsWith("Q7");
	}

	public static boolean isSMT330Device() {
		return Build.MODEL.startsWith("SM-T330");
	}

	public static boolean isLGDevice() {
		return "LGE".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isVT10Device() {
		return Build.MODEL.startsWith("VT10");
	}

	public static boolean isYS25Device() {
		// Models starting with "YS25R" also start with "YS25", so they are excluded here and at
		// most one of this and isYS25RDevice is true.
		return Build.MODEL.startsWith("YS25") && !isYS25RDevice();
	}

	public static boolean isYS25RDevice() {
		return Build.MODEL.startsWith("YS25R");
	}

	public static boolean isLargerThan9Inches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Diagonal in inches from each axis's pixels over that axis's dpi. Example: 1920 x 1200 px
		// at 240 dpi on both axes is 8 x 5 in, a diagonal near 9.43, so true.
		double inches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
		return inches >= 9.0;
	}

	private static DisplayMetrics getRealMetrics(Context context) {
		// getRealMetrics gives the whole display, including areas such as the navigation bar that
		// the app's own DisplayMetrics leave out.
		DisplayMetrics real = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(real);
		return real;
	}

	/** True when a navigation bar (soft keys) takes part of the screen. */
	public static boolean hasSoftKeys(Context context) {
		DisplayMetrics real = getRealMetrics(context);
		DisplayMetrics shown = context.getResources().getDisplayMetrics();
		// Any pixel the app's metrics lack on either axis counts: a bar along the bottom shows in
		// height, one at the side in width.
		return real.widthPixels > shown.widthPixels || real.heightPixels > shown.heightPixels;
	}

	public static boolean checkSoftkey(Context context) {
		return hasSoftKeys(context);
	}

	public static int getSoftKeyWidth(Context context) {
		DisplayMetrics real = getRealMetrics(context);
		DisplayMetrics shown = context.getResources().getDisplayMetrics();
		// Only the width difference is returned, so a bar along the bottom gives 0.
		return Math.max(real.widthPixels - shown.widthPixels, 0);
	}

	public static int convertDp(int px, Context context) {
		// Truncated: 301 px at density 2.0 gives 150 dp.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	public static int convertPx(float dp, Context context) {
		// Truncated, not rounded: 10.5 dp at density 1.5 is 15.75 px, returned as 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	// ---------------------------------------------------------------- packages

	public static boolean checkInstalledPackage(Context context, String packageName) {
		try {
			// NameNotFoundException is the not-installed answer; flags 0 fetch nothing beyond
			// existence.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Hands a downloaded APK to the system's package installer. */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must match a FileProvider declared as packageName + ".fileprovider" whose
		// paths cover apkPath, or getUriForFile throws IllegalArgumentException.
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath)),
				"application/vnd.android.package-archive");
		// Without this grant the installer can't open the content URI it is handed.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static String getApplicationBuildTime(Context context) {
		PackageInfo info = getPackageInfo(context);
		if (info == null)
			return "";
		// lastUpdateTime is when the package was last installed or updated, formatted in the
		// device's zone without the server offset.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(new Date(info.lastUpdateTime));
	}

	/** "1.2.3" to 10203, so that versions compare as numbers; -1 for what is no version. */
	public static int getVersionValue(String version) {
		if (version == null || !version.trim().matches("[0-9]+(\\.[0-9]+){0,2}"))
			return -1;
		String[] parts = version.trim().split("\\.");
		int value = 0;
		// Each part takes two decimal places and missing parts count 0, so the order holds only
		// while every part stays below 100. Example: "1.2.3" goes 1, 102, 10203; "2.5" goes 2,
		// 205, 20500. A part too long for an int makes parseInt throw.
		for (int i = 0; i < 3; i++)
			value = value * 100 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
		return value;
	}

	public static boolean isHSSBForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null || am.getRunningAppProcesses() == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			// Only the process named exactly as the package counts, and only at
			// IMPORTANCE_FOREGROUND.
			if (info.processName.equals(context.getPackageName())
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- network

	public static boolean isAvailableNetwork(Context context) {
		return isAvailableNetwork(context, false);
	}

	/**
	 * True when a network is connected. With onlyAllowed, mobile data counts only where the user
	 * allows it; EtcData.mIsLTE tells whether the connection is mobile data.
	 */
	public static boolean isAvailableNetwork(Context context, boolean onlyAllowed) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager, no active network or one not connected all give false, and EtcData.mIsLTE is
		// then left as it was.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		boolean mobile = info.getType() == ConnectivityManager.TYPE_MOBILE;
		// Set on every connected check, whatever onlyAllowed is, so it reflects the last network
		// seen here.
		EtcData.getInstance().mIsLTE = mobile;
		// On mobile data with onlyAllowed the stored user setting decides; any other connected
		// type passes.
		if (onlyAllowed && mobile)
			return Preferences.getUseDataNetwork(context);
		return true;
	}

	/** Answers 260 (available) or 261 (not available) to the handler, with the request id in arg1. */
	public static void isAvailableNetwork(Context context, boolean onlyAllowed, Handler handler, int requestId) {
		// The check runs on the calling thread; only the answer is posted, with arg2 always 0.
		int what = isAvailableNetwork(context, onlyAllowed) ? 260 : 261;
		handler.sendMessage(handler.obtainMessage(what, requestId, 0));
	}

	// ---------------------------------------------------------------- files

	/** Makes the app's directory on the external storage, where ServiceCommon's paths lie. */
	public static void getExternalFilesDir(Context context) {
		context.getExternalFilesDir(null);
	}

	public static boolean makeDirs(String path) {
		return ContentsUtil.mkdirs(path);
	}

	public static void makeNomedia(String dirPath) {
		File nomedia = new File(dirPath, ".nomedia");
		try {
			// The marker is made only once its directory exists and only if absent; an IOException
			// is printed, not thrown.
			if (makeDirs(dirPath) && !nomedia.exists())
				nomedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void copyAssetsToSDCard(Context context, String assetName, String destPath) {
		AssetManager assets = context.getAssets();
		makeDirs(destPath);
		// Both streams close when the block ends, even on failure; errors are logged, not thrown.
		try (InputStream in = assets.open(assetName); OutputStream out = new FileOutputStream(destPath)) {
			copy(in, out);
		} catch (IOException e) {
			Log.e(TAG, "copyAssetsToSDCard " + assetName + " : " + e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here; callers own them. On a ZipInputStream, read returns -1 at
		// the end of the current entry, which is how unzip copies one entry at a time.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	public static boolean unzip(String zipPath, String destDir) {
		File dest = new File(destDir);
		try (ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(dest, entry.getName());
				// An entry whose name resolves outside destDir, such as one with "../", ends the
				// whole extraction with false; entries written before it stay on disk.
				if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath()))
					return false;
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parents are made for each file, since an archive need not list a directory
				// before its files.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					copy(zin, os);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "unzip " + zipPath + " : " + e);
			// Any IOException gives false, leaving whatever was already extracted.
			return false;
		}
	}

	public static void deleteDirectory(File dir) {
		// listFiles is null for a plain file or an unreadable directory, so a file is just
		// deleted. Children go first because File.delete fails on a non-empty directory; delete
		// results are ignored.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDirectory(child);
		}
		dir.delete();
	}

	/** Deletes the files under a directory and keeps the directories. */
	public static void deleteFileOnly(File dir) {
		File[] children = dir.listFiles();
		// The directory passed in and all its subdirectories remain, emptied of files; a plain
		// file passed in is left alone.
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				deleteFileOnly(child);
			else
				child.delete();
		}
	}

	public static long getFileSize(File file) {
		// A missing file gives 0 from length(); an unreadable directory adds nothing.
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				size += getFileSize(child);
		}
		return size;
	}

	public static String getFileExt(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a directory name. Example: "a/b.c/file" gives "",
		// "x.tar.gz" gives "gz", a trailing dot gives "". Only '/' counts as a separator, and path
		// must not be null.
		if (dot < 0 || dot < path.lastIndexOf('/'))
			return "";
		return path.substring(dot + 1);
	}

	// ---------------------------------------------------------------- text

	public static boolean isKorean(String text) {
		if (text == null)
			return false;
		for (char c : text.toCharArray()) {
			// True as soon as one character lies in any of the three Hangul blocks; "abc" and ""
			// give false.
			if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HANGUL_SYLLABLES
					|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HANGUL_JAMO
					|| Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
				return true;
		}
		return false;
	}

	public static boolean isNum(String text) {
		// Unsigned digits only: " 42 " is true; "-1", "4.2" and "" are false. Length isn't
		// limited, so true doesn't promise Integer.parseInt will succeed.
		return text != null && text.trim().matches("[0-9]+");
	}

	// ---------------------------------------------------------------- views

	/** Gives every TextView under the view the app's font (the bold one for bold text). */
	public static void setGlobalFont(Context context, View view) {
		// Loaded once and kept in BaseActivity's static fields, shared by every later call.
		if (BaseActivity.mTypeface == null)
			BaseActivity.mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/nanumsquareroundeb.ttf");
		if (BaseActivity.mTypeface2 == null)
			BaseActivity.mTypeface2 = Typeface.createFromAsset(context.getAssets(), "fonts/nanumsquareroundb.ttf");

		// Containers are walked recursively; TextView subclasses such as Button and EditText get
		// the font too.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setGlobalFont(context, group.getChildAt(i));
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// A TextView with no typeface counts as not bold and gets the second font.
			boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
			text.setTypeface(bold ? BaseActivity.mTypeface : BaseActivity.mTypeface2);
		}
	}

	/**
	 * Scales the fixed sizes, margins and text of a layout drawn for a LAYOUT_BASE_WIDTH_DP wide
	 * screen to the width of this one.
	 */
	public static void setSizeLayout(Context context, View view) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The longer side in dp over the base width, so either orientation gives the same ratio.
		// Example: 2560 x 1600 px at density 2.0 is 1280 dp, ratio 1; 1024 x 600 at density 1.0
		// gives 0.8.
		float ratio = Math.max(dm.widthPixels, dm.heightPixels) / dm.density / LAYOUT_BASE_WIDTH_DP;
		// Within 1% nothing changes. Sizes are multiplied in place, so a second call on the same
		// tree scales it again.
		if (Math.abs(ratio - 1f) < 0.01f)
			return;
		scaleView(view, ratio);
	}

	private static void scaleView(View view, float ratio) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			// Only positive sizes scale; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay. Results
			// are truncated to whole pixels, and padding is not touched.
			if (lp.width > 0)
				lp.width = (int) (lp.width * ratio);
			if (lp.height > 0)
				lp.height = (int) (lp.height * ratio);
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.setMargins((int) (mlp.leftMargin * ratio), (int) (mlp.topMargin * ratio),
						(int) (mlp.rightMargin * ratio), (int) (mlp.bottomMargin * ratio));
			}
			view.setLayoutParams(lp);
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// getTextSize is in pixels, so the new size is set in pixels too, keeping the sp
			// conversion from applying twice.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * ratio);
		}
		// A view with no layout params still has its text and children scaled.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				scaleView(group.getChildAt(i), ratio);
		}
	}

	public static void fadeOutAndGone(final ImageView view) {
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(1000);
		// One second fully shown, then one second fading.
		fade.setStartOffset(1000);
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without fillAfter the view returns to full alpha when the animation ends, so
				// GONE keeps it hidden.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(fade);
	}

	public static void downloadImage(Context context, String url, ImageView view) {
		Glide.with(context).load(url).into(view);
	}

	/** Loads the image at url into the view, showing defaultResId while it loads or when it fails. */
	public static void downloadImage(Context context, String url, ImageView view, int defaultResId,
									 boolean skipMemoryCache, boolean skipDiskCache) {
		Glide.with(context).load(url)
				.placeholder(defaultResId)
				.error(defaultResId)
				.skipMemoryCache(skipMemoryCache)
				.diskCacheStrategy(skipDiskCache ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
				.into(view);
	}

	// ---------------------------------------------------------------- logs

	public static void configureLog4j() {
		if (makeDirs(ServiceCommon.STANDARD_LOG_PATH)) {
			// Runs only when the log directory exists or is made; STANDARD_LOG_PATH must end with
			// a separator, as the file name is appended directly.
			Log4jHelper.Configure(ServiceCommon.STANDARD_LOG_PATH + "hssb_standard.log",
					"%d - [%p::%c] - %m%n", 5, 512 * 1024);
		}
	}

	/** Writes a line to the log file. */
	public static void writeLog(Context context, Logger logger, String message) {
		Log.i(TAG, message);
		// A null logger means logcat only.
		if (logger != null)
			logger.info(message);
	}

	/** Writes an error to the log file and reports it to the PM server with the device's log form. */
	public static void sendLog(Context context, Logger logger, String message) {
		Log.e(TAG, message);
		if (logger != null)
			logger.error(message);
		// The error is kept locally first, so offline or without a context nothing more happens;
		// this check also updates EtcData.mIsLTE.
		if (context == null || !isAvailableNetwork(context))
			return;
		try {
			// The message is URL-encoded as UTF-8 and appended as Error_msg to the stored form;
			// any failure is printed, not thrown.
			String param = ErrorData.mLogForm + "&Error_msg=" + URLEncoder.encode(message, "UTF-8");
			new HttpJSONRequest(context).requestError(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
