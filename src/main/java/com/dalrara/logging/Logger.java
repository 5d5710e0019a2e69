package com.dalrara.logging;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.dalrara.ui.App;
import com.dalrara.utils.PreferenceUtil;
import com.dalrara.utils.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes timestamped lines to one file under external storage. A disabled logger never opens the
 * file, and its logFile stays null.
 */
public class Logger {


	public void getLogs() {

	}

	public void appendLog(String text) {
		if (disable)
			return;
		// A new writer in append mode for each call, closed right after (on a failed write too), so
		// earlier lines are kept and no handle stays open between calls.
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
					true))) {
			buf.append(Util.gettime());
			buf.append("  ");
			buf.append(text);
			buf.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts its own thread, so lines written this way can land in any order relative to
	 * each other.
	 */
	public void appendLogAsync(final String text) {
		if (disable)
			return;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				appendLog(text);
			}
		});
		t.start();

	}

	public void appendLog(Throwable t) {
		if (disable)
			return;
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
					true))) {
			buf.append(Util.gettime());
			buf.append("  ");
			buf.append(Util.stackTraceToString(t));
			buf.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File logFile;

	public boolean disable;

	public Logger(String folder, String path, boolean disable) {
		this.disable = disable;
		if (disable)
			return;

		// logFile first points at the folder so it can be created, then is replaced by the file
		// inside it.
		logFile = new File(Environment.getExternalStorageDirectory().toString()
				+ "/" + folder + "/");
		if (!logFile.exists()) {
			logFile.mkdirs();
		}

		boolean isnew = false;
		boolean logfilexist = false;
		logFile = new File(logFile, path);
		if (!logFile.exists()) {
			isnew = true;
			try {
				logFile.createNewFile();
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		} else
			logfilexist = true;

		String version = getversion();
		String pv = PreferenceUtil.getprofile("log_version_stack" + path, "");
		// The header is written for a new file or when the version stored for this file differs
		// from the current one, e.g. stored "1.2" and current "1.3".
		if (TextUtils.isEmpty(pv) || !pv.equals(version))
			isnew = true;

		if (isnew) {
			// The separator goes only into a file that already existed, marking where the new
			// version starts.
			if (logfilexist) {
				appendLog("-------New App Version-------");
			}
			PreferenceUtil.setprofile("log_version_stack" + path, version);
			appendLog("App version " + getversion());
			appendLog(Util.getDeviceName());
			appendLog(Util.getAndroidVersion());
		}
	}

	/**
	 * Returns "NA" when the package cannot be found.
	 */
	static String getversion() {
		String version = "NA";
		PackageInfo pInfo;
		try {
			pInfo = App
					.getinstance()
					.getPackageManager()
					.getPackageInfo(App.getinstance().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;

	}
}
