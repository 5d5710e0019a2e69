/*
 * Installs itself as the process-wide default uncaught-exception handler and turns each crash into
 * a plain-text report. Init must run first: it stores the context and delegate, saves the handler
 * that was in place, and snapshots package and Build values into fields through
 * RecoltInformations. On a crash, uncaughtException joins those fields with screen and storage
 * figures from CreateInformationString, the stack trace and its cause chain. It hands the text to
 * the delegate, then passes the exception on to the saved handler.
 */
package com.zenlenix.exceptionhandler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.dalrara.utils.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Shared instance, created on first call to getInstance and reused afterwards.
     */
    private static ErrorReporter S_mInstance;
    String AndroidVersion;
    String Board;
    String Brand;
    String Device;
    String Display;
    String FilePath;
    String FingerPrint;
    String Host;
    String ID;
    String Manufacturer;
    String Model;
    String PackageName;
    String PhoneModel;
    /**
     * Handler that was the default before Init; every crash is passed on to it once the report has
     * been delivered.
     */
    private Thread.UncaughtExceptionHandler PreviousHandler;
    String Product;
    String Tags;
    /**
     * Build.TIME, the build timestamp in milliseconds, printed as a raw number.
     */
    long Time;
    String Type;
    String User;
    String VersionName;
    private Context context;
    /**
     * Receiver of the finished report; when null the report is still built but goes nowhere.
     */
    private IErrorReporter delegate;

    public interface IErrorReporter {
        void onErrorReport(String report);
    }

    public void Init(Context context, IErrorReporter i_reporter) {
        this.context = context;
        this.delegate = i_reporter;
        // The old default must be read before this object replaces it; read afterwards it would
        // return this instance, and the final forward in uncaughtException would call itself.
        this.PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Package and Build values are gathered once here and reused by every later report.
        RecoltInformations(context);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder Report = new StringBuilder();
        Date CurDate = new Date();
        Report.append("Error Report collected on : " + CurDate.toString());
        Report.append("\n");
        Report.append("\n");
        Report.append("Informations :");
        Report.append("\n");
        Report.append("==============");
        Report.append("\n");
        Report.append("\n");
        Report.append(CreateInformationString());
        Report.append("\n\n");
        Report.append("Stack : \n");
        Report.append("======= \n");
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // Printing into the StringWriter captures the trace as text instead of sending it to
        // standard error.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        Report.append(stacktrace);
        Report.append("\n");
        Report.append("Cause : \n");
        Report.append("======= \n");
        // Walks the cause chain until getCause returns null, printing each cause into the same
        // writer as the top-level trace, emptied first so each pass appends only its own cause.
        Throwable cause = e.getCause();
        while (cause != null) {
            result.getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            Report.append(result.toString());
            cause = cause.getCause();
        }
        // Closed only after the cause loop, because the same writer is reused for every cause.
        printWriter.close();
        Report.append("****  End of current Report ***");
        // The delegate gets the finished text before the previous handler runs below.
        if (this.delegate != null) {
            this.delegate.onErrorReport(Report.toString());
        }
        // Forwarding last keeps whatever the earlier handler does with the crash.
        this.PreviousHandler.uncaughtException(t, e);
    }

    /**
     * Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
     * 4,096,000. The product is computed in long, so large partitions do not overflow int.
     */
    public long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Same calculation as the available figure, but with the total block count of the data
     * partition.
     */
    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Every assignment sits in one try block, so if the package lookup throws, no field is set,
     * not even the Build values, and the report prints "null" for each of them.
     */
    void RecoltInformations(Context context) {
        PackageInfo pi;
        PackageManager pm = context.getPackageManager();
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            this.VersionName = pi.versionName;
            this.PackageName = pi.packageName;
            this.FilePath = context.getFilesDir().getAbsolutePath();
            this.PhoneModel = Build.MODEL;
            this.AndroidVersion = Build.VERSION.RELEASE;
            this.Board = Build.BOARD;
            this.Brand = Build.BRAND;
            this.Device = Build.DEVICE;
            this.Display = Build.DISPLAY;
            this.FingerPrint = Build.FINGERPRINT;
            this.Host = Build.HOST;
            this.ID = Build.ID;
            this.Model = Build.MODEL;
            this.Product = Build.PRODUCT;
            this.Tags = Build.TAGS;
            this.Time = Build.TIME;
            this.Type = Build.TYPE;
            this.User = Build.USER;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the context saved by Init, because the tablet flag, screen size and storage figures
     * are read live when the report is built, not taken from the snapshot.
     */
    public String CreateInformationString() {
        String ReturnVal = "";
        ReturnVal += "Version : " + this.VersionName;
        ReturnVal += "\n";
        ReturnVal += "Package : " + this.PackageName;
        ReturnVal += "\n";
        ReturnVal += "FilePath : " + this.FilePath;
        ReturnVal += "\n";
        ReturnVal += "Phone Model" + this.PhoneModel;
        ReturnVal += "\n";
        ReturnVal += "Android Version : " + this.AndroidVersion;
        ReturnVal += "\n";
        ReturnVal += "Board : " + this.Board;
        ReturnVal += "\n";
        ReturnVal += "Brand : " + this.Brand;
        ReturnVal += "\n";
        ReturnVal += "Device : " + this.Device;
        ReturnVal += "\n";
        ReturnVal += "Display : " + this.Display;
        ReturnVal += "\n";
        ReturnVal += "Finger Print : " + this.FingerPrint;
        ReturnVal += "\n";
        ReturnVal += "Host : " + this.Host;
        ReturnVal += "\n";
        ReturnVal += "ID : " + this.ID;
        ReturnVal += "\n";
        ReturnVal += "Model : " + this.Model;
        ReturnVal += "\n";
        ReturnVal += "Product : " + this.Product;
        ReturnVal += "\n";
        ReturnVal += "Tablet : " + iSTabletDevice(this.context);
        ReturnVal += "\n";
        ReturnVal += "Screen Size : " + size(this.context);
        ReturnVal += "\n";
        ReturnVal += "Tags : " + this.Tags;
        ReturnVal += "\n";
        ReturnVal += "Time : " + this.Time;
        ReturnVal += "\n";
        ReturnVal += "Type : " + this.Type;
        ReturnVal += "\n";
        ReturnVal += "User : " + this.User;
        ReturnVal += "\n";
        ReturnVal += "Total Internal memory : " + FileUtil.getFileSize(getTotalInternalMemorySize());
        ReturnVal += "\n";
        ReturnVal += "Available Internal memory : " + FileUtil.getFileSize(getAvailableInternalMemorySize());
        return ReturnVal + "\n";
    }

    static ErrorReporter getInstance() {
        if (S_mInstance == null) {
            S_mInstance = new ErrorReporter();
        }
        return S_mInstance;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, dropping other flags packed into the
        // same int, so the comparison sees just the size class.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String iSTabletDevice(Context context) {
        return isTablet(context) ? "Yes" : "No";
    }

    /**
     * Returns the default display's width and height in pixels, e.g. "1080 x 1920".
     */
    static String size(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth() + " x " + display.getHeight();
    }
}
