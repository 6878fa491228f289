/*
 * Central Application object, created before any activity and reachable from anywhere through
 * getInstance. On startup it copies bundled web assets into the app's external files directory,
 * builds the date formats, clears log.txt and works out a serial number. It then creates the
 * config, the Bluetooth and NFC adapters, one driver per barcode scanner family, the battery and
 * Wi-Fi receivers, a one-second Wi-Fi polling timer and the printer. Activities report onResume
 * and onPause here, which sets the current activity and switches scanners and NFC reader mode to
 * it. Barcode, NFC, battery and Wi-Fi events reach that activity while it is set, and file and log
 * helpers all resolve paths against the overridden getFilesDir.
 */
package com.syronix.te;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.syronix.te.barcode.BarcodeCipherLab;
import com.syronix.te.barcode.BarcodeDataLogic;
import com.syronix.te.barcode.BarcodeHoneywell;
import com.syronix.te.barcode.BarcodeNewland;
import com.syronix.te.barcode.BarcodePointMobile;
import com.syronix.te.barcode.BarcodePointMobile5;
import com.syronix.te.barcode.BarcodeUrovo;
import com.syronix.te.barcode.BarcodeZebra;
import com.syronix.te.barcode.IBarcodeDevice;
import com.syronix.te.conf.Config;
import com.syronix.te.nfc.NFC;
import com.syronix.te.printer.Printer;
import com.syronix.te.printer.PrinterConfig;
import com.syronix.te.printer.PrinterType;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.view.WebActivity;

import device.sdk.Information;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.syronix.te.utils.Utils.format;
import static com.syronix.te.utils.Utils.formatMacAddress;
import static com.syronix.te.utils.Utils.getClassName;
import static com.syronix.te.utils.Utils.isPMModel;
import static com.syronix.te.utils.Utils.sleep;

@SuppressWarnings("unused")
public class App extends Application {
    /**
     * Millisecond-precision pattern that appendLog uses to prefix each log line; it stays null
     * until createApp builds it.
     */
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private NfcAdapter nfcAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private String serialNumber;
    /**
     * One driver per supported scanner family. Lifecycle and trigger calls fan out to every entry,
     * whichever hardware is actually present.
     */
    private List<IBarcodeDevice> barcodeDeviceList;
    private BroadcastReceiver receiverBattery;
    private BroadcastReceiver receiverWifi;
    /**
     * Battery percentage, 0 to 100, written by the battery receiver.
     */
    private int batteryLevel;
    private boolean batteryCharging;
    /**
     * -1 while Wi-Fi is off, disconnected or unavailable, otherwise a level from 0 to 4. It is
     * written on the timer thread by refreshWifi.
     */
    private int wifiLevel;
    private TerminalKeys terminalKeys;
    /**
     * Foreground activity as reported by onResume and onPause, and null between them. The timer
     * thread and the receivers read it, and each reader here checks it for null first.
     */
    private MyActivity currentActivity;
    private Config config;
    private Timer timer;
    private String currentProfile;
    private Printer printer;

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String profile) {
        this.currentProfile = profile;
    }

    /**
     * Assigned in the constructor, so getInstance returns this object as soon as Android
     * instantiates the Application, before onCreate runs.
     */
    protected static App instance;

    public static App getInstance() {
        return instance;
    }

    public App() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createApp();
    }

    /**
     * Walks the bundled web asset tree and copies each missing file into the external files
     * directory, leaving existing copies untouched.
     */
    public void initData() {
        listAssetFiles("web");
    }

    /**
     * The date formats are built before deleteLog and the first log call because appendLog needs
     * dateTimeFormat to stamp each line. The null guards stop a repeated call from replacing
     * objects or registering receivers and timers a second time.
     */
    @SuppressLint("SimpleDateFormat")
    private void createApp() {
        initData();
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("dd.MM.yyyy", getLocale());

        if (dateTimeFormat == null)
            dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS", getLocale());

        // log.txt is deleted at each start, so the file holds messages from this process onward,
        // beginning with the device ID line.
        if (!deleteLog())
            log(this, "deleteLog error");

        buildSerialNumber();
        log(this, "DEVICE_ID:%s", getSerialNumber());

        if (config == null)
            config = new Config(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Every driver is constructed first and then receives onCreate. onPause, onResume and
        // setTriggerState later walk this same list.
        barcodeDeviceList = new ArrayList<>();
        barcodeDeviceList.add(new BarcodeNewland(this));
        barcodeDeviceList.add(new BarcodeUrovo(this));
        barcodeDeviceList.add(new BarcodeZebra(this));
        barcodeDeviceList.add(new BarcodeHoneywell(this));
        barcodeDeviceList.add(new BarcodeDataLogic(this));
        barcodeDeviceList.add(new BarcodeCipherLab(this));
        barcodeDeviceList.add(new BarcodePointMobile(this));
        barcodeDeviceList.add(new BarcodePointMobile5(this));

        for (IBarcodeDevice barcodeDevice : barcodeDeviceList)
            barcodeDevice.onCreate();

        if (terminalKeys == null)
            terminalKeys = new TerminalKeys();

        if (receiverBattery == null)
            initReceivers();

        if (timer == null)
            initTimers();

        if (printer == null)
            printer = new Printer();
    }

    public Printer getPrinter() {
        return printer;
    }

    private void initTimers() {
        // Daemon timer: the first tick comes after 10 ms and then one every 1000 ms. Ticks run on
        // the timer's own thread, so onWifiLevel is called off the main thread.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refreshWifi();
                MyActivity activity = getCurrentActivity();
                if (activity != null)
                    activity.onWifiLevel(wifiLevel);
            }
        }, 10, 1000);
    }

    public int getWifiLevel() {
        return wifiLevel;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    private void initReceivers() {
        receiverBattery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                // Percentage from level and scale, e.g. level 45 of scale 100 gives 45. FULL
                // counts as charging, so a full battery on the charger still reports charging.
                batteryLevel = (int) ((level / (float) scale) * 100);
                batteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                if (currentActivity != null)
                    currentActivity.onBatteryLevel(batteryLevel, batteryCharging);
            }
        };

        receiverWifi = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Only logs every extra of a supplicant state change. wifiLevel is not updated
                // here; the timer polls it instead.
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                    for (String key : bundle.keySet())
                        log(this, key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
            }
        };

        // ACTION_BATTERY_CHANGED is sticky, so registration delivers the current state at once and
        // batteryLevel is filled right after startup.
        registerReceiver(receiverBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(receiverWifi, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    }

    public TerminalKeys getTerminalKeys() {
        return terminalKeys;
    }

    public SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * template is a String.format pattern. When object is given, the message is prefixed with
     * getClassName(object) and "->". It goes to logcat under tag TELNET and is appended to
     * log.txt.
     */
    public void log(Object object, String template, Object... args) {
        String message;
        if (object == null)
            message = String.format(template, args);
        else
            message = String.format("%s->%s", getClassName(object), String.format(template, args));
        Log.d("TELNET", message);
        appendLog(message);
    }

    public void logError(Object object, String text, Exception e) {
        // Builds "<class>->text->exception", dropping the prefix when object is null and the
        // suffix when e is null.
        String message = format("%s%s%s", object == null ? "" : getClassName(object) + "->", text, e != null ? "->" + e : "");
        Log.e("TELNET", message);
        appendLog(message);
    }

    public Locale getLocale() {
        // From API 24 the first entry of the configuration's locale list is used; older versions
        // read the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        }
        return getResources().getConfiguration().locale;
    }

    /**
     * The current activity is cleared first, so the timer and receivers stop delivering to it.
     * Newland and PointMobile drivers get updateScanMode with true, PointMobile5 gets its own
     * pause hook, and every driver then gets onPause.
     */
    public void onPause(MyActivity activity) {
        setCurrentActivity(null);
        for (IBarcodeDevice barcodeDevice : barcodeDeviceList) {
            if (barcodeDevice instanceof BarcodeNewland)
                ((BarcodeNewland) barcodeDevice).updateScanMode(activity, true);
            else if (barcodeDevice instanceof BarcodePointMobile)
                ((BarcodePointMobile) barcodeDevice).updateScanMode(activity, true);
            else if (barcodeDevice instanceof BarcodePointMobile5)
                ((BarcodePointMobile5) barcodeDevice).onPauseActivity(activity);
            barcodeDevice.onPause();
        }

        // A missing adapter is turned into an exception so that it and a failing disableReaderMode
        // both end in the same logError call.
        try {
            if (nfcAdapter == null)
                throw new IOException("Nfc adapter is null!");
            nfcAdapter.disableReaderMode(activity);
        } catch (Exception e) {
            logError(this, "nfcAdapter.disableReaderMode()", e);
        }
    }

    /**
     * Mirror of onPause: the activity becomes current, CipherLab rebinds its manager, Newland and
     * PointMobile get updateScanMode with false, PointMobile5 gets its resume hook, and every
     * driver gets onResume.
     */
    public void onResume(MyActivity activity) {
        setCurrentActivity(activity);
        for (IBarcodeDevice barcodeDevice : barcodeDeviceList) {
            if (barcodeDevice instanceof BarcodeCipherLab)
                ((BarcodeCipherLab) barcodeDevice).updateManager(activity);
            else if (barcodeDevice instanceof BarcodeNewland)
                ((BarcodeNewland) barcodeDevice).updateScanMode(activity, false);
            else if (barcodeDevice instanceof BarcodePointMobile)
                ((BarcodePointMobile) barcodeDevice).updateScanMode(activity, false);
            else if (barcodeDevice instanceof BarcodePointMobile5)
                ((BarcodePointMobile5) barcodeDevice).onResumeActivity(activity);
            barcodeDevice.onResume();
        }

        // For a WebActivity every driver is paused again right after being resumed, while the
        // activity-specific hooks above have still run.
        if (activity instanceof WebActivity)
            for (IBarcodeDevice barcodeDevice : barcodeDeviceList)
                barcodeDevice.onPause();

        try {
            if (nfcAdapter == null)
                throw new IOException("Nfc adapter is null!");
            // Reader mode is limited to NFC-A. Each discovered tag is wrapped in NFC and handed to
            // the activity passed in here.
            nfcAdapter.enableReaderMode(activity, tag -> activity.onNfcEvent(new NFC(tag)), NfcAdapter.FLAG_READER_NFC_A, null);
        } catch (Exception e) {
            logError(this, "nfcAdapter.enableReaderMode()", e);
        }
    }

    /**
     * Forwards a trigger press or release to every driver, whichever one matches the hardware.
     */
    public void setTriggerState(Activity activity, boolean down) {
        for (IBarcodeDevice barcodeDevice : barcodeDeviceList)
            barcodeDevice.setTriggerState(activity, down);
    }

    public MyActivity getCurrentActivity() {
        return currentActivity;
    }

    public WebActivity getWebActivity() {
        // Null when no activity is current or the current one is not a WebActivity.
        return (currentActivity instanceof WebActivity) ? (WebActivity) currentActivity : null;
    }

    public void setCurrentActivity(MyActivity activity) {
        this.currentActivity = activity;
    }

    /**
     * Arguments arrive as source, data, type, but onScannerBarcode takes type first and then data.
     * Scans are always logged, even when no activity receives them.
     */
    public void onBarcode(String source, String data, String type) {
        log(this, "SOURCE: %s, DATA: %s, TYPE %s", source, data, type);
        if (getCurrentActivity() != null)
            getCurrentActivity().onScannerBarcode(type, data);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Returns null when no external files directory is available, so callers must check before
     * use.
     */
    public File getFile(String fileName) {
        File dir = getFilesDir();
        if (dir == null)
            return null;

        return new File(dir, fileName);
    }

    /**
     * Replaces the platform's internal files directory with the app-specific external one, so
     * getFile, log.txt and the copied web assets all live there. Returns null if the lookup
     * throws.
     */
    @Override
    public File getFilesDir() {
        try {
            return getExternalFilesDir(null);
        } catch (Exception e) {
            log(this, "getFilesDir", e);
            return null;
        }
    }

    public String readFromFile(File inputFile) {
        return readFromFile(inputFile, null);
    }

    /**
     * A null file gives null rather than the default. A missing file reports length 0, so it is
     * created holding defaultValue, and a read error likewise rewrites the file with the default.
     * Otherwise the file is read with one read call into a buffer sized from its length and
     * decoded with the platform charset.
     */
    public String readFromFile(File inputFile, String defaultValue) {
        if (inputFile == null)
            return null;

        if (inputFile.length() == 0) {
            writeToFile(inputFile, defaultValue);
            return defaultValue;
        }

        try (FileInputStream fileInputStream = new FileInputStream(inputFile)) {
            byte[] buffer = new byte[(int) inputFile.length()];
            //noinspection ResultOfMethodCallIgnored
            fileInputStream.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            logError(this, format("readFromFile(%s)", inputFile.getPath()), e);
            writeToFile(inputFile, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Lines come back without their terminators. An unreadable or missing file gives an empty
     * array instead of throwing.
     */
    public String[] readFromFileLines(File inputFile) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(inputFile))) {
            String line;
            while ((line = bufferedReader.readLine()) != null)
                lines.add(line);
        } catch (IOException e) {
            logError(this, format("readFromFileLines(%s)", inputFile.getPath()), e);
            return new String[0];
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Truncates any existing content and encodes with the platform charset. Any failure is logged
     * and reported as false.
     */
    public boolean writeToFile(File outputFile, String data) {
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            outputStream.write(data.getBytes());
        } catch (Exception e) {
            logError(this, format("writeToFile(%s, ...)", outputFile.getPath()), e);
            return false;
        }
        return true;
    }

    /**
     * Upper-cased Android ID, or an empty string if the lookup throws.
     */
    public String getAndroidId() {
        try {
            return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
        } catch (Exception e) {
            logError(this, "getDeviceId", e);
            return "";
        }
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) through reflection with "unknown" as the
     * default. Any reflection failure also yields "unknown", so callers compare against that one
     * value.
     */
    public String GetSystemProperty(String propName) {
        String line = "unknown";
        try {
            Class<?> ClassObject = Class.forName("android.os.SystemProperties");
            Method getBoolean = ClassObject.getMethod("get", String.class, String.class);
            Object invoker = ClassObject;
            return (String) getBoolean.invoke(invoker, propName, "unknown");
        } catch (Exception ignore) {
            return line;
        }
    }

    /**
     * Priority: on PM models the vendor SDK serial, if non-empty; then the deviceinfo system
     * property; then the Android ID. For example, on a non-PM device with no such property,
     * Android ID "ABC" is used unless Build.SERIAL is readable, in which case Build.SERIAL wins.
     */
    private void buildSerialNumber() {
        if (isPMModel()) {
            try {
                Information info = new Information();
                serialNumber = info.getSerialNumber();
            } catch (Exception ignore) {
            }

            if (serialNumber != null && serialNumber.length() > 0)
                return;
        }

        serialNumber = GetSystemProperty("persist.sys.deviceinfo.serialnumber");
        if (!serialNumber.equals("unknown"))
            return;

        serialNumber = getAndroidId();
        if (!Build.SERIAL.equals("unknown"))
            serialNumber = Build.SERIAL;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getConfigPrefix() {
        return getString(R.string.prefix_config);
    }

    public String getKeyPrefix() {
        return getString(R.string.prefix_key);
    }

    public String getApkVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    private void refreshWifi() {
        // Reset first, so every early return below leaves -1 to mean "not connected".
        wifiLevel = -1;

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return;

        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected())
            return;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;

        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The RSSI is mapped onto 5 buckets, giving a level from 0 to 4.
            wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        } catch (Exception ignore) {
        }
    }

    /**
     * Resource ID of the layout with this name, or 0 when none exists.
     */
    public int findLayout(String name) {
        return getResources().getIdentifier(name, "layout", getPackageName());
    }

    /**
     * Recursive walk of the asset tree. An IOException at any depth returns false and stops the
     * remaining siblings at every level above it.
     */
    private boolean listAssetFiles(String path) {
        String[] list;
        try {
            list = getAssets().list(path);
            if (list != null && list.length > 0) {
                for (String file : list) {
                    // Children are handled before the entry itself. By the time a directory entry
                    // reaches initDataFile, copying its files has already created the folder, so
                    // exists() is true and no copy of the directory is attempted.
                    if (!listAssetFiles(path + "/" + file))
                        return false;
                    if (!initDataFile(new File(path, file).toString())) {
                        log(this, "[ERROR] initDataFile(%s)", file);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Existing files are never overwritten, so copies changed on the device, such as CSS saved by
     * SaveCss, survive restarts.
     */
    public boolean initDataFile(String fileName) {
        File dataFile = new File(getFilesDir(), fileName);
        if (dataFile.exists())
            return true;
        boolean state = copyAssetsFile(fileName, dataFile);
        getInstance().log(this, "CREATING FILE: %s [%s]", fileName, (state ? "OK" : "ERROR"));
        return state;
    }

    /**
     * Parent directories are created first, and a failure there is ignored. The copy then streams
     * in 1024-byte chunks, and any open, read or write error is logged and returns false.
     */
    public boolean copyAssetsFile(String assetFileName, File outputFile) {
        try {
            try {
                outputFile.getParentFile().mkdirs();
            } catch (Exception ignore) {
            }
            try (InputStream in = getAssets().open(assetFileName); OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return true;
            }
        } catch (Exception e) {
            logError(this, format("copyAssetsFile(%s, %s)", assetFileName, outputFile), e);
            return false;
        }
    }

    public File getLogFile() {
        return getFile("log.txt");
    }

    /**
     * Reports true when there is nothing to delete, and false only when the delete fails or
     * throws.
     */
    private boolean deleteLog() {
        File logFile = getLogFile();
        if (logFile == null)
            return true;
        if (!logFile.exists())
            return true;
        try {
            return logFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the file in append mode for each message and writes UTF-8 with a CRLF line ending,
     * each line prefixed by the dateTimeFormat timestamp. Errors go to the stack trace rather than
     * to log, which would recurse back here.
     */
    public void appendLog(String message) {
        File logFile = getLogFile();
        if (logFile == null)
            return;
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            String date = dateTimeFormat.format(Calendar.getInstance().getTime());
            outputStreamWriter.write(format("%s: %s\r\n", date, message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the current Wi-Fi state through WifiManager, and any exception is only printed.
     */
    public void toggleWifi() {
        log(this, "toggleWifi");
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            //noinspection deprecation
            wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Returns true at once when Bluetooth is already on. Otherwise it tries enable(), and if that
     * fails it opens the system enable dialog and re-checks after one second.
     */
    public boolean bluetoothOn() {
        if (bluetoothAdapter == null)
            return false;
        if (isBluetoothOn())
            return true;
        // BLUETOOTH_CONNECT exists from Android 12; older versions grant Bluetooth at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            logError(this, "BLUETOOTH_CONNECT permission error!", null);
            return false;
        }
        if (bluetoothAdapter.enable())
            return true;
        // NEW_TASK is needed because the activity is started from the Application context. The
        // sleep blocks the calling thread for the full second.
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        sleep(1000);
        return isBluetoothOn();
    }

    /**
     * Stores the printer in config, then toasts the state read back from config.
     */
    public void printerConnect(@NonNull String macAddress, @NonNull PrinterType printerType) {
        config.writePrinterConfig(macAddress, printerType);
        toastPrinterStatus();
    }

    public void printerDisconnect() {
        config.removePrinterConfig();
        toastPrinterStatus();
    }

    /**
     * Reads the config back after it has been written or removed, so the toast shows the stored
     * result.
     */
    private void toastPrinterStatus() {
        if (currentActivity == null)
            return;
        PrinterConfig printerConfig = config.getPrinterConfig();
        if (printerConfig == null)
            toastShort(getString(R.string.printer_disconnected_toast));
        else
            toastShort(getString(R.string.printer_connected_toast, printerConfig.getAnyAddress()));
    }

    public NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    /**
     * Needs the current activity as the toast context and does nothing when none is set.
     */
    private void toastShort(String message) {
        if (currentActivity == null)
            return;
        Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only Zebra printers are accepted. A failed detection or any other type just shows an error
     * toast, while a Zebra printer is connected with its formatted MAC address.
     */
    public void detectPrinter(NFC nfc) {
        PrinterConfig printerConfig = printer.detectPrinter(nfc);
        if (printerConfig == null) {
            toastShort(getString(R.string.printer_detect_error));
        } else if (printerConfig.getPrinterType() != PrinterType.ZEBRA) {
            toastShort(getString(R.string.printer_nonzebra_error));
        } else if (printerConfig.getPrinterType() == PrinterType.ZEBRA) {
            printerConnect(formatMacAddress(printerConfig.getMacAddress()), PrinterType.ZEBRA);
        }
    }

    /**
     * Recognises a response such as "[style.css]body{...}": the text before the first "]" must
     * start with "[" and end in .css or .CSS.
     */
    public boolean isCss(String response) {
        String[] parse = response.split("]");
        return parse.length > 0 && parse[0].startsWith("[") && (parse[0].endsWith(".CSS") || parse[0].endsWith(".css"));
    }

    /**
     * For "[style.css]body{...}" the target becomes web/style.css and the content is everything
     * after the first "]". The write happens only if the resolved path stays inside the web
     * directory, so "[../x.css]..." is refused with the error toast.
     */
    public void SaveCss(String response) {
        String[] parse = response.split("]");
        String cssLink = parse[0].substring(1);
        String cssData = response.substring(response.indexOf("]") + 1);
        File webDir = getFile("web");
        File file = new File(webDir, cssLink);
        if (isInsideDir(webDir != null ? webDir : new File(""), file) && writeToFile(file, cssData))
            toastShort(getString(R.string.css_write_ok));
        else
            toastShort(getString(R.string.css_write_error));
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so /files/web2/a.css
     * is not counted as inside /files/web. An IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public int getApkVersion() {
        return BuildConfig.VERSION_CODE;
    }
}
