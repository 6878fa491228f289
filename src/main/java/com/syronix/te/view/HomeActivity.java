/*
 * Home screen that lists the configured sessions, shows the version, device serial and key status,
 * and launches a terminal or web session for the chosen entry. readData does the central refresh.
 * It reloads the config, evaluates the key into isKey and tillDate, and rebuilds the header and
 * list adapter. It reruns after barcode-applied changes and after returning activities. Keystrokes
 * are buffered in sbQr and handed to onBarcode after a 500 ms pause. Activity results are stored
 * by onActivityResult and handled in onResume through checkPrepared, and an in-app update check
 * runs on create and on a logo tap.
 */
package com.syronix.te.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.Const;
import com.syronix.te.KeyInfo;
import com.syronix.te.R;
import com.syronix.te.conf.AppKey;
import com.syronix.te.conf.ConfItemSession;
import com.syronix.te.printer.PrinterType;
import com.syronix.te.ui.AdapterSession;
import com.syronix.te.ui.IAdapterSession;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.Utils;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends MyActivity implements IAdapterSession {
    /**
     * Request codes for startActivityForResult; they must stay distinct because checkPrepared
     * routes each stored result by this value, and REQUEST_UPDATE is also handed to the Play
     * update flow.
     */
    private static final int REQUEST_TERMINAL = 11;
    private static final int PERM_REQUEST = 12;
    private static final int REQUEST_CONFIG = 13;
    private static final int REQUEST_UPDATE = 99;

    @BindView(R.id.textHead)
    TextView textHead;

    @BindView(R.id.listView)
    RecyclerView listView;

    @BindView(R.id.textNotFound)
    TextView textNotFound;

    @BindView(R.id.imageLogo)
    ImageView imageLogo;

    /**
     * Highlighted session row, exposed through the IAdapterSession getter and setter; starts as
     * RecyclerView.NO_POSITION (-1), meaning no row is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private List<ConfItemSession> sessionList;
    private FlexibleAdapter<AdapterSession> adapter;
    /**
     * Set by readData: true only when a key was found and Utils.checkKey reports it actual; passed
     * to every launched session.
     */
    private boolean isKey = false;
    /**
     * Expiry of a time-limited key; stays null for a permanent key or when no valid key exists,
     * and that null is what the session activities receive.
     */
    private Date tillDate;

    /**
     * One pending activity result, filled by onActivityResult and consumed once in onResume; a
     * second result arriving before onResume overwrites the first.
     */
    private boolean isPreparedResult;
    private int preparedRequestCode;
    private int preparedResultCode;
    private Intent preparedData;
    /**
     * Characters typed by a keyboard-style scanner, accumulated until timerSb fires.
     */
    private final StringBuilder sbQr = new StringBuilder();
    /**
     * Pending 500 ms flush of sbQr; it is replaced on each new input, so it fires only after a
     * pause.
     */
    private Timer timerSb;
    private AppUpdateManager appUpdateManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        // Created before checkUpdate, which dereferences it.
        appUpdateManager = AppUpdateManagerFactory.create(this);

         // Tapping the logo repeats the update check on demand.
         imageLogo.setOnClickListener(v -> checkUpdate());
        checkUpdate();

    }

    @Override
    public void onBarcode(String type, String barcode) {
        // Checks run in this order: config prefix, key prefix, MAC address, IP address, CSS, and
        // otherwise the barcode is only logged; a barcode matching an earlier branch never reaches
        // the later ones.
        if (barcode.startsWith(app.getConfigPrefix())) {
            log("CONFIG BARCODE");
            // A null result marks an invalid config; otherwise the returned text is saved to
            // config.getConfigFile() before readData reloads the config.
            String res = config.parseConfigBarcode(barcode);
            // The toasts and readData touch views, so they are posted with runOnUiThread, which
            // runs them at once when already on the UI thread.
            runOnUiThread(() -> {
                if (res == null) {
                    Toast.makeText(this, R.string.qr_config_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.qr_config_applied, Toast.LENGTH_SHORT).show();
                    app.writeToFile(config.getConfigFile(), res);
                    readData();
                }
            });
        } else if (barcode.startsWith(app.getKeyPrefix())) {
            // Everything after the prefix is the key text; e.g. a prefix of K and a barcode of
            // KABC give ABC.
            String key = barcode.substring(app.getKeyPrefix().length());
            AppKey appKey =AppKey.parse(key);
            // An unparseable key is only logged: no toast is shown and nothing is stored.
            if (appKey == null) {
                log("Error parse appKey! (%s)", key);
                return;
            }
            runOnUiThread(() -> {
                log("CONFIG KEY: %s", appKey);
                // The toast reflects whether the key is currently actual, but the key is written
                // and the data reloaded either way.
                if(Utils.checkKey(appKey).isActual()){
                    Toast.makeText(this,getString(R.string.qr_key_applied), Toast.LENGTH_SHORT).show();
                } else{
                    Toast.makeText(this, R.string.qr_key_invalid, Toast.LENGTH_SHORT).show();
                }
                config.writeKey(appKey);
                readData();
            });
        } else if (Utils.validateMac(barcode)) {
            // A MAC address is normalised with Utils.formatMacAddress before connecting, while an
            // IP is passed unchanged; both connect as PrinterType.ZEBRA.
            runOnUiThread(() -> app.printerConnect(Utils.formatMacAddress(barcode), PrinterType.ZEBRA));
        } else if (Utils.validateIp(barcode)) {
            runOnUiThread(() -> app.printerConnect(barcode, PrinterType.ZEBRA));
        } else if (app.isCss(barcode)) {
            runOnUiThread(() -> app.SaveCss(barcode));
        } else {
            log("BARCODE: %s", barcode);
        }
    }

    @Override
    public void onConnectClick(AdapterSession adapterSession) {
        // A null item is ignored.
        if (adapterSession == null)
            return;
        openSession(adapterSession.getItemSession());
    }

    private void openSession(ConfItemSession session) {
        // Only the exact, case-sensitive type "web" opens WebActivity; every other type opens
        // MainActivity.
        if (session.getType().equals("web"))
            beginConnectWeb(session);
        else
            beginConnect(session);
    }

    /**
     * Must run before setSelectedItemPosition, because it creates the adapter; each call builds a
     * new adapter and reattaches it, so the whole list is redrawn.
     */
    private void readData() {
        config.loadConfig();

        // Cleared first so that a key which is no longer time-limited or no longer actual leaves
        // no stale expiry behind.
        tillDate = null;

        boolean valid = false;
        // A key from readKeyFromKeys takes precedence; config.getKey is used only when that
        // returns null.
        AppKey appKey = config.readKeyFromKeys();
        if (appKey == null) {
            appKey = config.getKey();
        }
        // Stays DEMO when there is no key or the key is not actual; e.g. an actual key with an
        // expiry gives "VALID till " plus the date in app's date format, and also sets tillDate.
        String keyStatus = "DEMO";
        if (appKey != null) {
            KeyInfo keyInfo = Utils.checkKey(appKey);
            if (keyInfo.isActual()) {
                if (keyInfo.isPermanent()) {
                    keyStatus = "VALID PERMANENTLY";
                } else {
                    keyStatus = Utils.format("VALID till %s", app.getDateFormat().format(keyInfo.getTillDate()));
                    tillDate = keyInfo.getTillDate();
                }
            }
            valid = keyInfo.isActual();
        }
        isKey = valid;

        String sb = "" +
                Utils.format("VERSION: %s\n", app.getApkVersionName()) +
                Utils.format("DEVICE SN: %s\n", app.getSerialNumber()) +
                Utils.format("KEY: %s", keyStatus);
        textHead.setText(sb);
        // Long-pressing the header opens ConfigActivity with the Const.REQUEST_HELP extra; its
        // result comes back under REQUEST_CONFIG, like the result of the config button.
        textHead.setOnLongClickListener(v -> {
            vibrate(100);
            Intent intent = new Intent(HomeActivity.this, ConfigActivity.class);
            intent.putExtra("requestCode", Const.REQUEST_HELP);
            startActivityForResult(intent, REQUEST_CONFIG);
            return true;
        });

        sessionList = config.getSessionList();
        List<AdapterSession> dataList = new ArrayList<>();
        for (ConfItemSession item : sessionList) {
            dataList.add(new AdapterSession(this, item));
        }

            adapter = new FlexibleAdapter(dataList);

        listView.setAdapter(adapter);

        // Exactly one of the list and the not-found text is visible, chosen by whether the session
        // list is empty.
        listView.setVisibility(sessionList.isEmpty() ? View.GONE : View.VISIBLE);
        textNotFound.setVisibility(sessionList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Launches a non-web session with the current key state; the result returns through
     * onActivityResult under REQUEST_TERMINAL.
     */
    private void beginConnect(ConfItemSession session) {
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        intent.putExtra("session", session);
        intent.putExtra("isKey", isKey);
        intent.putExtra("tillDate", tillDate);
        startActivityForResult(intent, REQUEST_TERMINAL);
    }

    /**
     * Same extras and request code as beginConnect, so checkPrepared handles web and terminal
     * results alike.
     */
    private void beginConnectWeb(ConfItemSession session) {
        Intent intent = new Intent(HomeActivity.this, WebActivity.class);
        intent.putExtra("session", session);
        intent.putExtra("isKey", isKey);
        intent.putExtra("tillDate", tillDate);
        startActivityForResult(intent, REQUEST_TERMINAL);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handling is deferred to onResume, which Android calls after onActivityResult when the
        // activity returns to the front, so dialogs and readData run on a resumed activity.
        isPreparedResult = true;
        preparedRequestCode = requestCode;
        preparedResultCode = resultCode;
        preparedData = data;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks any later recreation so that onPostCreate does not auto-start the profile again.
        outState.putBoolean("isRecreate", true);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        checkMyPermission();
        readData();
        // Auto-start happens only on a fresh start: no saved state, or saved state lacking the
        // isRecreate flag.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("isRecreate", false)) {
            if (config.getAutoStartProfile() != null && sessionList != null) {
                for (ConfItemSession session : sessionList) {
                    // The first session whose title matches the auto-start profile name, ignoring
                    // case, is opened; any later matches are skipped.
                    if (session.getValueTitle().equalsIgnoreCase(config.getAutoStartProfile())) {
                        openSession(session);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Requests at runtime each listed permission that is currently denied; with none denied, no
     * dialog appears, and the answers are only logged in onRequestPermissionsResult.
     */
    public void checkMyPermission() {
        // Take the permissions requested in the manifest,
        // falling back to a fixed list
        String[] requestPermissions = null;
        try {
            requestPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            logError(Utils.format("getPackageInfo(%s)", getPackageName()), e);
            requestPermissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.VIBRATE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.NFC
            };
        }

        // Will check whether has access to denied permission
        String[] deniedPermissions = getDeniedPermissions(requestPermissions);

        // Ask permission for those which denied
        if (deniedPermissions.length > 0) {
            log("Asked for permissions: %d", deniedPermissions.length);
            ActivityCompat.requestPermissions(this, deniedPermissions, PERM_REQUEST);
        }

    }

    private String[] getDeniedPermissions(String[] requestPermissions) {
        List<String> deniedPermissionList = new ArrayList<>();
        for (String perm : requestPermissions) {
            // Below Android 6.0 (API 23) permissions are granted at install, so nothing is added
            // and the returned array is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Will check under permission is given or not
                if (checkSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {
                    deniedPermissionList.add(perm);
                }
            }
        }
        // Returns an empty array when nothing is denied; the caller skips the request in that
        // case.
        return deniedPermissionList.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_REQUEST) {
            log("onRequestPermissionsResult");
            // Logs each permission with OK or FAIL by matching index; a denial is not acted on
            // here.
            for (int i = 0; i < permissions.length; i++) {
                log("%s %s", permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? "OK" : "FAIL");
            }
        }
    }

    @Override // IAdapterSession
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override // IAdapterSession
    public void setSelectedItemPosition(int selectedPosition) {
        // notifyDataSetChanged rebinds every row, so both the previous and the new selection
        // redraw; the adapter must already exist, so readData must have run.
        this.selectedPosition = selectedPosition;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected String getSubTitle() {
        return null;
    }

    public void buttonConfigClick(View v) {
        // Opens the configuration screen without the requestCode extra that the header long-press
        // sets; both paths return under REQUEST_CONFIG.
        Intent intent = new Intent(this, ConfigActivity.class);
        startActivityForResult(intent, REQUEST_CONFIG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current profile is reset whenever this screen comes to the front.
        app.setCurrentProfile(null);
        if (isPreparedResult) {
            // The flag is cleared after handling so the same stored result is not processed again
            // on the next resume.
            checkPrepared(preparedRequestCode, preparedResultCode, preparedData);
            isPreparedResult = false;
        }
    }

    private void checkPrepared(int requestCode, int resultCode, Intent data) {
        log("onCheckPrepared(%d, %d, ...)", requestCode, resultCode);

        // The blocks below are independent if statements, but the request codes are distinct, so
        // at most one applies.
        if (requestCode == REQUEST_UPDATE) {
            // If the update flow fails, check for the update again.
            if (resultCode == Activity.RESULT_OK) {
                log("[UPD] Update request OK");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                log("[UPD] Update request cancelled");
            } else {
                log("[UPD] Update flow failed! Result code: " + resultCode);
                // Any result other than OK or cancel restarts the update check, which can start
                // the flow again.
                checkUpdate();
            }
        }

        // Without data nothing is shown. Result codes: 20 closed, 25 connect error, 26 auth error,
        // 22 demo mode; 3 or 5 is passed to showDialogTimer.
        if (requestCode == REQUEST_TERMINAL && data != null) {
            String ip = data.getStringExtra("ip");
            // Port defaults to 0 when absent; e.g. a missing port produces "Error connecting to
            // <ip>:0!".
            int port = data.getIntExtra("port", 0);
            boolean isKeyApplied = data.getBooleanExtra("isKeyApplied", false);

            // Reloading before the dialog makes the header show a key that was applied inside the
            // session.
            if (isKeyApplied) {
                readData();
            }

            if (resultCode == Const.RESULT_DISCONNECTED) {
                showDialogTimer("Connection closed!", 3, null);
            } else if (resultCode == Const.RESULT_CONNECT_ERROR) {
                showDialogTimer(Utils.format("Error connecting to %s:%d!", ip, port), 3, null);
            } else if (resultCode == Const.RESULT_CONNECT_ERROR_AUTH_FAIL) {
                showDialogTimer(Utils.format("Authorisation Error!", ip, port), 5, null);
            } else if (resultCode == 22) {
                showDialogTimer("This is DEMO mode. Scan product key.\n\nSession terminated.", 5, null);
            }
        }
        if (requestCode == REQUEST_CONFIG) {
            // OK and every other code except RESULT_EXIT reload the data, so a cancelled config
            // screen still refreshes; RESULT_EXIT closes this screen without reloading.
            if (resultCode == Activity.RESULT_OK) {
                log("REQUEST_CONFIG->RESULT_OK");
                readData();
            } else if (resultCode == Const.RESULT_EXIT) {
                log("REQUEST_CONFIG->RESULT_EXIT");
                finish();
            } else {
                readData();
            }

        }

    }

    /**
     * Rebuilds the header on the UI thread; readData fetches the serial from app again rather than
     * taking it from the argument.
     */
    public void onSerialUpdated(String serialNumber) {
        runOnUiThread(this::readData);
    }

    /**
     * Each call cancels the pending flush and schedules a new one 500 ms ahead, so a burst of
     * keystrokes is collected until 500 ms pass with no input. The TimerTask runs on the Timer's
     * own thread and hands finishQr to runOnUi.
     */
    private void appendQr(String text) {
        if (timerSb != null) {
            try {
                timerSb.cancel();
            } catch (Exception ignored) {
            } finally {
                timerSb = null;
            }
        }
        timerSb = new Timer();
        timerSb.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUi(() -> finishQr());
            }
        }, 500L);
        sbQr.append(text);
    }

    private void finishQr() {
        // Only buffers longer than 9 characters count as a barcode; e.g. 10 characters go to
        // onBarcode with a null type, while 9 or fewer are dropped. The buffer is cleared in both
        // cases.
        if (sbQr.length() > 9) {
            onBarcode(null, sbQr.toString());
        }
        sbQr.setLength(0);
        try {
            timerSb.cancel();
        } catch (Exception ignored) {
        } finally {
            timerSb = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key down that yields a character is consumed and never reaches the views.
        // ACTION_MULTIPLE text is buffered and still passed on; a repeated key has no text.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Key events for which Utils.parseChar gives null fall through to super like any other
            // event.
            Character ch = Utils.parseChar(event);
            if (ch != null) {
                appendQr(String.valueOf(ch.charValue()));
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            appendQr(event.getCharacters());
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Asynchronous: the Play Core task reports back through the listeners, success and failure
     * each log, and onComplete logs after either one.
     */
    private void checkUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        log("[UPD] Checking for updates");

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            log("[UPD] package \"%s\"", appUpdateInfo.packageName());
            log("[UPD] availableVersionCode = %d", appUpdateInfo.availableVersionCode());

            // A newly available update and an already running developer-triggered update both
            // enter the immediate flow; e.g. an interrupted immediate update is resumed.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                log("[UPD] Update available");
                startUpdateFlow(appUpdateInfo);

            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                startUpdateFlow(appUpdateInfo);

            } else {
                log("[UPD] No Update available");
            }
        });

        appUpdateInfoTask.addOnCompleteListener(task -> log("[UPD] onComplete"));
        appUpdateInfoTask.addOnFailureListener(e -> logError("[UPD] OnFailure", e));
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        if (!appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            log("[UPD] IMMEDIATE update not allowed");
        }

        try {
            // The outcome of the flow arrives in onActivityResult under REQUEST_UPDATE and is
            // handled in checkPrepared after resume.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    REQUEST_UPDATE);
            log("[UPD] start update flow");

        } catch (IntentSender.SendIntentException ex) {
            // A send failure is only logged; no retry is scheduled here.
            logError("[UPD] Error start update", ex);
        }
    }
}
