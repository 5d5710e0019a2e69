package com.zenlenix.exceptionhandler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.dalrara.utils.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Process-wide crash hook. It builds a plain-text report of package, build, screen and storage
 * details plus the stack trace, hands the report to the delegate, then passes the crash on to the
 * handler installed before it.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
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
     * This is the handler that was the default when Init ran. Every crash is forwarded to it after
     * the report is built.
     */
    private Thread.UncaughtExceptionHandler PreviousHandler;
    String Product;
    String Tags;
    long Time;
    String Type;
    String User;
    String VersionName;
    private Context context;
    private IErrorReporter delegate;

    public interface IErrorReporter {
        void onErrorReport(String str);
    }

    /**
     * Must run before any crash that should be reported. It captures the current default handler
     * before replacing it, so the earlier handler stays in the chain. Package and build details
     * are read once here, not at crash time.
     */
    public void Init(Context context, IErrorReporter i_reporter) {
        this.context = context;
        this.delegate = i_reporter;
        this.PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        RecoltInformations(context);
    }

    /**
     * Runs on the crashing thread. The delegate sees the report before the previous handler gets
     * the exception, so anything the delegate must finish has to happen inside onErrorReport.
     */
    @Override // java.lang.Thread.UncaughtExceptionHandler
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
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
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
            ((StringWriter) result).getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            Report.append(result.toString());
            cause = cause.getCause();
        }
        printWriter.close();
        Report.append("****  End of current Report ***");
        if (this.delegate != null) {
            this.delegate.onErrorReport(Report.toString());
        }
        // Forwarding keeps the earlier handler's behaviour, such as the platform default ending
        // the process.
        this.PreviousHandler.uncaughtException(t, e);
    }

    /**
     * Free bytes on the data partition at the moment of the call. The product is computed in long:
     * 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond the int range.
     */
    public long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Total size of the data partition in bytes, using the same long arithmetic as the available
     * size.
     */
    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * If the package lookup fails, the exception is printed and every field stays unset, including
     * the Build values. Each of them then appears as "null" in the report.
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
     * Mixes values captured at Init with values read now. The tablet flag, screen size and storage
     * figures describe the device at crash time. Needs the context stored by Init.
     */
    public String CreateInformationString() {
        String ReturnVal2 = new StringBuilder(String.valueOf("")).append("Version : ").append(this.VersionName).toString();
        String ReturnVal3 = new StringBuilder(String.valueOf(ReturnVal2)).append("\n").toString();
        String ReturnVal4 = new StringBuilder(String.valueOf(ReturnVal3)).append("Package : ").append(this.PackageName).toString();
        String ReturnVal5 = new StringBuilder(String.valueOf(ReturnVal4)).append("\n").toString();
        String ReturnVal6 = new StringBuilder(String.valueOf(ReturnVal5)).append("FilePath : ").append(this.FilePath).toString();
        String ReturnVal7 = new StringBuilder(String.valueOf(ReturnVal6)).append("\n").toString();
        String ReturnVal8 = new StringBuilder(String.valueOf(ReturnVal7)).append("Phone Model").append(this.PhoneModel).toString();
        String ReturnVal9 = new StringBuilder(String.valueOf(ReturnVal8)).append("\n").toString();
        String ReturnVal10 = new StringBuilder(String.valueOf(ReturnVal9)).append("Android Version : ").append(this.AndroidVersion).toString();
        String ReturnVal11 = new StringBuilder(String.valueOf(ReturnVal10)).append("\n").toString();
        String ReturnVal12 = new StringBuilder(String.valueOf(ReturnVal11)).append("Board : ").append(this.Board).toString();
        String ReturnVal13 = new StringBuilder(String.valueOf(ReturnVal12)).append("\n").toString();
        String ReturnVal14 = new StringBuilder(String.valueOf(ReturnVal13)).append("Brand : ").append(this.Brand).toString();
        String ReturnVal15 = new StringBuilder(String.valueOf(ReturnVal14)).append("\n").toString();
        String ReturnVal16 = new StringBuilder(String.valueOf(ReturnVal15)).append("Device : ").append(this.Device).toString();
        String ReturnVal17 = new StringBuilder(String.valueOf(ReturnVal16)).append("\n").toString();
        String ReturnVal18 = new StringBuilder(String.valueOf(ReturnVal17)).append("Display : ").append(this.Display).toString();
        String ReturnVal19 = new StringBuilder(String.valueOf(ReturnVal18)).append("\n").toString();
        String ReturnVal20 = new StringBuilder(String.valueOf(ReturnVal19)).append("Finger Print : ").append(this.FingerPrint).toString();
        String ReturnVal21 = new StringBuilder(String.valueOf(ReturnVal20)).append("\n").toString();
        String ReturnVal22 = new StringBuilder(String.valueOf(ReturnVal21)).append("Host : ").append(this.Host).toString();
        String ReturnVal23 = new StringBuilder(String.valueOf(ReturnVal22)).append("\n").toString();
        String ReturnVal24 = new StringBuilder(String.valueOf(ReturnVal23)).append("ID : ").append(this.ID).toString();
        String ReturnVal25 = new StringBuilder(String.valueOf(ReturnVal24)).append("\n").toString();
        String ReturnVal26 = new StringBuilder(String.valueOf(ReturnVal25)).append("Model : ").append(this.Model).toString();
        String ReturnVal27 = new StringBuilder(String.valueOf(ReturnVal26)).append("\n").toString();
        String ReturnVal28 = new StringBuilder(String.valueOf(ReturnVal27)).append("Product : ").append(this.Product).toString();
        String ReturnVal29 = new StringBuilder(String.valueOf(ReturnVal28)).append("\n").toString();
        String ReturnVal30 = new StringBuilder(String.valueOf(ReturnVal29)).append("Tablet : ").append(iSTabletDevice(this.context)).toString();
        String ReturnVal31 = new StringBuilder(String.valueOf(ReturnVal30)).append("\n").toString();
        String ReturnVal32 = new StringBuilder(String.valueOf(ReturnVal31)).append("Screen Size : ").append(size(this.context)).toString();
        String ReturnVal33 = new StringBuilder(String.valueOf(ReturnVal32)).append("\n").toString();
        String ReturnVal34 = new StringBuilder(String.valueOf(ReturnVal33)).append("Tags : ").append(this.Tags).toString();
        String ReturnVal35 = new StringBuilder(String.valueOf(ReturnVal34)).append("\n").toString();
        String ReturnVal36 = new StringBuilder(String.valueOf(ReturnVal35)).append("Time : ").append(this.Time).toString();
        String ReturnVal37 = new StringBuilder(String.valueOf(ReturnVal36)).append("\n").toString();
        String ReturnVal38 = new StringBuilder(String.valueOf(ReturnVal37)).append("Type : ").append(this.Type).toString();
        String ReturnVal39 = new StringBuilder(String.valueOf(ReturnVal38)).append("\n").toString();
        String ReturnVal40 = new StringBuilder(String.valueOf(ReturnVal39)).append("User : ").append(this.User).toString();
        String ReturnVal41 = new StringBuilder(String.valueOf(ReturnVal40)).append("\n").toString();
        String ReturnVal42 = new StringBuilder(String.valueOf(ReturnVal41)).append("Total Internal memory : ").append(FileUtil.getFileSize(getTotalInternalMemorySize())).toString();
        String ReturnVal43 = new StringBuilder(String.valueOf(ReturnVal42)).append("\n").toString();
        return new StringBuilder(String.valueOf(ReturnVal43)).append("Available Internal memory : ").append(FileUtil.getFileSize(getAvailableInternalMemorySize())).toString() + "\n";
    }

    /**
     * Created on the first call and reused afterwards.
     */
    static ErrorReporter getInstance() {
        if (S_mInstance == null) {
            S_mInstance = new ErrorReporter();
        }
        return S_mInstance;
    }

    /**
     * Masks the screen-size bits of screenLayout with 15. Size class 3 is large, so large and
     * extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    public static String iSTabletDevice(Context context) {
        return isTablet(context) ? "Yes" : "No";
    }

    /**
     * Returns the default display's width and height in pixels, e.g. "1080 x 1920". "window" is
     * the window service name.
     */
    static String size(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        return new StringBuilder(String.valueOf(display.getWidth())).append(" x ").append(display.getHeight()).toString();
    }
}
