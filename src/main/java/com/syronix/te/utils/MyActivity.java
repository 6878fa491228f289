/*
 * Base activity that the app's screens extend. It logs each lifecycle step through the shared App
 * object and keeps system bars hidden and the screen awake as the configuration asks. It also
 * fills the header's title, battery and Wi-Fi icons from views bound in onPostCreate. Every dialog
 * goes through showDialog, which tracks one current dialog and dismisses the previous one. A
 * main-looper handler drives the demo countdown and the scanner auto-disable, and the popup menu
 * and menu actions hand results back to the calling activity through setResult and finish.
 */
package com.syronix.te.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.App;
import com.syronix.te.Const;
import com.syronix.te.R;
import com.syronix.te.conf.Config;
import com.syronix.te.nfc.INfc;
import com.syronix.te.nfc.NFC;
import com.syronix.te.ui.AdapterMenu;
import com.syronix.te.ui.IPopupMenu;
import com.syronix.te.view.HelpActivity;
import com.syronix.te.view.LogActivity;
import com.syronix.te.view.MainActivity;
import com.syronix.te.view.QrActivity;
import com.syronix.te.view.ScancodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyActivity extends AppCompatActivity implements ILoggable, INfc {
    /**
     * The one dialog currently tracked; showDialog replaces it and hideDialog dismisses and clears
     * it.
     */
    private Dialog currentDialog;
    /**
     * The one popup menu currently open; popupDisplay and closePopup keep at most one.
     */
    private PopupWindow currentPopupWindow;

    protected App app;
    protected Config config;
    protected NfcAdapter nfcAdapter;
    /**
     * Bound to the main looper, so every runnable posted here, including the timers below, runs on
     * the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The App singleton is read in the constructor, so config and nfcAdapter are set before any
     * lifecycle callback runs.
     */
    public MyActivity() {
        this.app = App.getInstance();
        this.config = app.getConfig();
        this.nfcAdapter = app.getNfcAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");

        // The insets controller lets swiped-in system bars show for a moment only, and the
        // listener below hides them again.
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Runs on every insets dispatch; it re-hides bars or re-arms the older visibility
        // listener, then hands the insets on to the view's default handling.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android 11 and later, either bar becoming visible makes all system bars hide
                // again.
                if (insets.isVisible(WindowInsetsCompat.Type.navigationBars()) ||
                        insets.isVisible(WindowInsetsCompat.Type.statusBars())) {
                    insetsController.hide(WindowInsetsCompat.Type.systemBars());
                }
            } else {
                // Before Android 11 the listener is set again on each insets pass; it reapplies
                // the configured flags once the system reports the UI fully visible (flags equal
                // to zero).
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(flags -> {
                    if (flags == View.SYSTEM_UI_FLAG_VISIBLE) {
                        refreshSystemUi();
                    }
                });
            }
            return v.onApplyWindowInsets(insets);
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        log("onPostCreate");

        // Binding happens here rather than in onCreate so that subclasses have already set their
        // content view, and it comes before updateTitle reads textTitle.
        ButterKnife.bind(this);
        setTitle("Enterprise Mobility Client");
        updateTitle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult(%d, %d, ...)", requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideDialog();
        log("onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume");

        // After the App is told this activity is in front, the current battery and Wi-Fi readings
        // are pushed, so the icons are right without waiting for the next change.
        app.onResume(this);
        onBatteryLevel(app.getBatteryLevel(), app.isBatteryCharging());
        onWifiLevel(app.getWifiLevel());
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause");
        app.onPause(this);
    }

    /**
     * Landscape joins title and subtitle on one line as "Title: Sub"; portrait puts the subtitle
     * on a second line. With a null subtitle both give just the title.
     */
    private void updateTitle() {
        if (textTitle != null) {
            if (isLandscape()) {
                textTitle.setText(Utils.format("%s%s%s", getTitle(), getSubTitle() == null ? "" : ": ", getSubTitle() != null ? getSubTitle() : ""));
            } else {
                textTitle.setText(Utils.format("%s%s%s", getTitle(), getSubTitle() == null ? "" : "\n", getSubTitle() != null ? getSubTitle() : ""));
            }
        }
    }

    @Override
    public void log(String text, Object... args) {
        app.log(this, text, args);
    }

    @Override
    public void logError(String text, Exception exception) {
        app.logError(this, text, exception);
    }

    /**
     * Subclasses override this to add a subtitle; null means none.
     */
    protected String getSubTitle() {
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or another app, reapplies the fullscreen and
        // keep-awake settings.
        if (hasFocus) {
            refreshSystemUi();
        }
    }

    protected void refreshSystemUi() {
        refreshSystemUi(getWindow().getDecorView());
    }

    /**
     * Takes any decor view, so showDialog can apply the same settings to a dialog's window.
     */
    protected void refreshSystemUi(View view) {
        view.setKeepScreenOn(config.isPreventSleep());

        // Without fullscreen all bars are shown. With it, the layout flags let content lay out
        // under the bars while the hide flags remove them until the user swipes.
        if (!config.isFullScreen()) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            view.setSystemUiVisibility
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @BindView(R.id.imageBack)
    protected ImageView imageBack;
    @BindView(R.id.imageBack2)
    protected ImageView imageBack2;
    @BindView(R.id.imageHome)
    protected ImageView imageHome;
    @BindView(R.id.imageWifi)
    protected ImageView imageWifi;
    @BindView(R.id.imageWifiL)
    protected ImageView imageWifiL;
    @BindView(R.id.imageBattery)
    protected ImageView imageBattery;
    @BindView(R.id.imageBatteryL)
    protected ImageView imageBatteryL;
    @BindView(R.id.imagePrinter)
    protected ImageView imagePrinter;
    @BindView(R.id.imageClose)
    protected ImageView imageClose;
    @BindView(R.id.viewBattery)
    protected View viewBattery;
    @BindView(R.id.viewBatteryL)
    protected View viewBatteryL;
    @BindView(R.id.textTitle)
    protected TextView textTitle;

    /**
     * Each band picks the icon of its upper bound, for example level 45 while charging gives
     * ic_charging_50. Level 90 and above keeps the 100 icon, and any value under 20, including
     * negatives, gives the 20 icon.
     */
    public void onBatteryLevel(int level, boolean charging) {
        int resId = charging ? R.drawable.ic_charging_100 : R.drawable.ic_battery_100;
        if (charging) {
            if (level < 20) {
                resId = R.drawable.ic_charging_20;
            } else if (level < 30) {
                resId = R.drawable.ic_charging_30;
            } else if (level < 50) {
                resId = R.drawable.ic_charging_50;
            } else if (level < 60) {
                resId = R.drawable.ic_charging_60;
            } else if (level < 80) {
                resId = R.drawable.ic_charging_80;
            } else if (level < 90) {
                resId = R.drawable.ic_charging_90;
            }
        } else {
            if (level < 20) {
                resId = R.drawable.ic_battery_20;
            } else if (level < 30) {
                resId = R.drawable.ic_battery_30;
            } else if (level < 50) {
                resId = R.drawable.ic_battery_50;
            } else if (level < 60) {
                resId = R.drawable.ic_battery_60;
            } else if (level < 80) {
                resId = R.drawable.ic_battery_80;
            } else if (level < 90) {
                resId = R.drawable.ic_battery_90;
            }
        }

        // Portrait and landscape header views both get the same icon; either may be null when the
        // layout lacks it.
        if (imageBattery != null) {
            imageBattery.setImageDrawable(getDrawableById(resId));
        }
        if (imageBatteryL != null) {
            imageBatteryL.setImageDrawable(getDrawableById(resId));
        }
    }

    public Drawable getDrawableById(int resId) {
        return AppCompatResources.getDrawable(this, resId);
    }

    /**
     * Shows text with a countdown and dismisses itself when the count runs out. The dismiss
     * listener is the one exit path: it stops the timer and calls dismissOnClickListener with a
     * null view.
     */
    protected void showDialogTimer(String text, int timeout, View.OnClickListener dismissOnClickListener) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_timer);
        Timer timer = new Timer();
        // An array holds the count so the TimerTask, an inner class, can change it.
        int[] remain = new int[]{timeout};
        TextView textView = dialog.findViewById(R.id.textContent);
        dialog.setOnDismissListener((dialogInterface) -> {
            try {
                timer.cancel();
            } catch (Exception ignored) {
            }
            if (dismissOnClickListener != null) {
                dismissOnClickListener.onClick(null);
            }
        });
        showDialog(dialog);
        // Ticks start at once and repeat every second on the Timer's own thread, so text changes
        // go through runOnUi. With timeout 5 the ticks show 4, 3, 2 and 1, and the tick at about
        // four seconds reaches 0 and dismisses; a timeout of 1 or less dismisses on the first
        // tick.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (--remain[0] > 0) {
                        runOnUi(() -> textView.setText(Utils.format("%s\r\n\r\n%d\r\n", text, remain[0])));
                    }
                } catch (Exception ignored) {
                }
                if (remain[0] <= 0) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Both buttons dismiss first and then call their listener, and a null listener just closes the
     * dialog. The dialog can't be cancelled, so a button is the only way out.
     */
    protected void showDialogConfirm(String text, View.OnClickListener onYesClickListener, View.OnClickListener onNoClickListener) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(this);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.textContent)).setText(text + "\r\n");
        Button yesButton = dialog.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (onYesClickListener != null) {
                onYesClickListener.onClick(view);
            }
        });
        Button noButton = dialog.findViewById(R.id.buttonNo);
        noButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (onNoClickListener != null) {
                onNoClickListener.onClick(view);
            }
        });
        showDialog(dialog);
    }

    /**
     * Same pattern as showDialogConfirm with one button; the listener runs after the dialog is
     * dismissed.
     */
    public void showDialogOk(String text, View.OnClickListener onClickListener) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(this);
        dialog.setContentView(R.layout.dialog_ok);
        ((TextView) dialog.findViewById(R.id.textContent)).setText(text + "\r\n");
        Button yesButton = dialog.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
        });
        showDialog(dialog);
    }

    protected void showDialogLink() {
        // Orientation is locked while the dialog is open and given back to the sensor in the
        // dismiss listener, so the close button is the path that restores rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(this);
        dialog.setContentView(R.layout.dialog_link);
        dialog.setOnDismissListener((dialogInterface -> {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }));
        ImageButton closeButton = dialog.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(view -> {
            dialog.dismiss();
        });
        showDialog(dialog);
    }

    /**
     * Dismiss errors, for example from a window that is already gone, are swallowed. The field is
     * cleared either way, so a second call does nothing.
     */
    protected void hideDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception ignored) {
            }
            currentDialog = null;
        }
    }

    /**
     * Dismisses any earlier dialog first, so at most one is tracked. When the activity is
     * finishing, the new dialog is neither shown nor tracked.
     */
    public void showDialog(Dialog dialog) {
        hideDialog();
        if (isFinishing()) {
            return;
        }
        currentDialog = dialog;
        dialog.setOnShowListener(dialogInterface -> {

        });
        // not focusable while being shown
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // In fullscreen mode the dialog window gets the same immersive flags as the activity, so
        // opening it does not bring the system bars back.
        if (config.isFullScreen()) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            refreshSystemUi(dialog.getWindow().getDecorView());
        }
        dialog.show();
        // Focus is allowed again once the dialog is up, so its buttons and input fields can take
        // focus.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Failures such as no app able to handle the URL are logged instead of thrown.
     */
    protected void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception ex) {
            logError(Utils.format("openUrl(%s)", url), ex);
        }
    }

    public void onWifiLevel(int level) {
        // Posted to the main looper, so callers on any thread can report a level.
        runOnUi(() -> {
            if (this instanceof MainActivity) {
                // With indicator "low" the icon shows only when the level is 0 or below, for
                // example hidden at level 3. With "off" it is always hidden, and any other value
                // always shows it.
                boolean show = !(config.getWlanIndicator().equalsIgnoreCase("low") ? level > 0 : config.getWlanIndicator().equalsIgnoreCase("off"));
                int resId;
                if (level == 4) {
                    resId = R.drawable.ic_wifi_4;
                } else if (level == 3) {
                    resId = R.drawable.ic_wifi_3;
                } else if (level == 2) {
                    resId = R.drawable.ic_wifi_2;
                } else if (level == 1) {
                    resId = R.drawable.ic_wifi_1;
                } else {
                    // The main screen uses the no-Wi-Fi icon for 0 and any value outside 1 to 4.
                    resId = R.drawable.ic_nowifi_24;
                }

                if (imageWifi != null) {
                    imageWifi.setImageDrawable(getDrawableById(resId));
                }
                if (imageWifiL != null) {
                    imageWifiL.setImageDrawable(getDrawableById(resId));
                }

                if (imageWifi != null) {
                    imageWifi.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
                if (imageWifiL != null) {
                    imageWifiL.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                if (imageWifi == null) {
                    return;
                }

                // Other screens show a zero-bar icon for 0 and the Wi-Fi-off icon for values
                // outside 0 to 4, and only update the portrait view.
                switch (level) {
                    case 0:
                        imageWifi.setImageDrawable(getDrawableById(R.drawable.ic_wifi_0));
                        break;
                    case 1:
                        imageWifi.setImageDrawable(getDrawableById(R.drawable.ic_wifi_1));
                        break;
                    case 2:
                        imageWifi.setImageDrawable(getDrawableById(R.drawable.ic_wifi_2));
                        break;
                    case 3:
                        imageWifi.setImageDrawable(getDrawableById(R.drawable.ic_wifi_3));
                        break;
                    case 4:
                        imageWifi.setImageDrawable(getDrawableById(R.drawable.ic_wifi_4));
                        break;
                    default:
                        imageWifi.setImageDrawable(getDrawableById(R.drawable.ic_wifi_off));
                        break;
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open demo dialog is rebuilt so its layout fits the new orientation.
        updateTitle();
        if (isDialogDemoVisible()) {
            updateDialogDemo();
        }
        // Every orientation other than portrait, including undefined, counts as landscape.
        onOrientationChanged(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    protected void onOrientationChanged(boolean newLandscape) {
        log("onOrientationChanged(landscape=%s)", newLandscape);
    }

    /**
     * Seconds left before the demo dialog's OK button is enabled.
     */
    private int timeoutDemo;
    private EditText textDemoInput;
    private Button buttonDemoOk;

    /**
     * Counts timeoutDemo down once a second by posting itself again. From 31 the button shows 31
     * at once, then 30 down to 1, and is enabled when the count hits 0. One more tick then removes
     * the callback and stops the chain.
     */
    private final Runnable runDemoTimer = new Runnable() {
        @Override
        public void run() {
            if (timeoutDemo > 0) {
                timeoutDemo--;
                handler.postDelayed(runDemoTimer, 1000);
            } else {
                handler.removeCallbacks(runDemoTimer);
            }
            refreshDemoContent();
        }
    };

    /**
     * Kept in one field so removeCallbacks can find the posted runnable by identity; a new method
     * reference each time would not match.
     */
    private final Runnable runScannerDisable = this::scannerDisable;

    private boolean scannerEnabled;

    private void setScannerEnabled(boolean value) {
        scannerEnabled = value;
        log("ScannerEnabled = %s", scannerEnabled);
    }

    /**
     * Each scan clears the enabled flag without calling the App or cancelling the auto-disable.
     * While the demo dialog is open the barcode goes into its input field instead of onBarcode.
     */
    public void onScannerBarcode(String codetype, String barcode) {
        setScannerEnabled(false);
        if (isDialogDemoVisible()) {
            runOnUi(() -> {
                if (textDemoInput != null) {
                    textDemoInput.setText(barcode);
                }
            });
        } else {
            onBarcode(codetype, barcode);
        }
    }

    /**
     * Subclasses override this to act on scans; here it does nothing.
     */
    protected void onBarcode(String codetype, String barcode) {

    }

    /**
     * Errors are swallowed so a timer tick or rebuild never throws out of the handler.
     */
    private void refreshDemoContent() {
        try {
            if (timeoutDemo > 0) {
                buttonDemoOk.setEnabled(false);
                buttonDemoOk.setText(Utils.format("%s (%d)", getString(R.string.text_ok), timeoutDemo));
            } else {
                buttonDemoOk.setEnabled(true);
                buttonDemoOk.setText(R.string.text_ok);
            }
        } catch (Exception ignored) {
        }
    }

    protected boolean isDialogDemoVisible() {
        return dialogDemoVisible;
    }

    private boolean dialogDemoVisible;
    private Dialog dialogDemo;

    protected void onDialogDemoResult(String text) {
        log("onDialogDemoResult: %s", text);
    }

    /**
     * Replacing the content view makes new widgets, so initDemoDialog must bind the fields to them
     * again. Text already typed is not carried over.
     */
    private void updateDialogDemo() {
        dialogDemo.setContentView(R.layout.dialog_demo);
        initDemoDialog();
        refreshDemoContent();
    }

    /**
     * The visible flag is set before the dialog shows and cleared only by its dismiss listener,
     * which the OK button triggers.
     */
    protected void showDialogDemo() {
        dialogDemoVisible = true;
        dialogDemo = new Dialog(this);
        dialogDemo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDemo.setCancelable(false);
        dialogDemo.setCanceledOnTouchOutside(false);
        dialogDemo.setContentView(R.layout.dialog_demo);
        dialogDemo.setOnDismissListener((dialogInterface -> {
            dialogDemoVisible = false;
        }));
        initDemoDialog();
        showDialog(dialogDemo);
        // 31 gives a 31-second wait before OK can be pressed, traced in runDemoTimer.
        timeoutDemo = 31;
        handler.postDelayed(runDemoTimer, 1000);
        refreshDemoContent();
    }

    private void initDemoDialog() {
        // The widget fields point to the current content view; updateDialogDemo calls this again
        // after swapping layouts.
        TextView defaultTextView = (TextView) dialogDemo.findViewById(R.id.textContent);
        ImageView qrImage = (ImageView) dialogDemo.findViewById(R.id.imageQr);
        textDemoInput = (EditText) dialogDemo.findViewById(R.id.textInput);
        buttonDemoOk = (Button) dialogDemo.findViewById(R.id.buttonOk);

        defaultTextView.setText(getString(R.string.dialog_demo_title, app.getSerialNumber()));

        // QR encoding runs off the UI thread and the bitmap is set back on it. A null bitmap from
        // a failed encode leaves the image empty.
        Utils.runOnBackground(() -> {
            Bitmap bmp = generateQr(app.getSerialNumber(), 512, 512, Color.WHITE, Color.BLACK);
            runOnUi(() -> qrImage.setImageBitmap(bmp));
        });

        buttonDemoOk.setOnClickListener(view -> {
            String value = textDemoInput.getText().toString().trim();
            dialogDemo.dismiss();
            // Dismissing first clears the visible flag. Input that is blank after trimming is
            // reported as null.
            onDialogDemoResult(value.length() <= 0 ? null : value);
        });
    }

    /**
     * Returns null when encoding fails. Zero margin lets the code fill the whole bitmap, and UTF-8
     * lets text beyond ASCII encode.
     */
    protected Bitmap generateQr(String text, int width, int height, int colorBackground, int colorPoint) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (Exception ex) {
            log("encode", ex);
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        // The array is row-major, so cell (x, y) sits at y * width + x; in a 512-wide matrix, (3,
        // 2) is index 1027.
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? colorPoint : colorBackground;
            }
        }
        // RGB_565 has no alpha channel, which is enough for two solid colours.
        Bitmap bmp = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565);
        bmp.setPixels(pixels, 0, width, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bmp;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isScannerEnabled() {
        return scannerEnabled;
    }

    /**
     * Toggles from the local flag, which onScannerBarcode may already have cleared.
     */
    protected void scannerToggle() {
        if (isScannerEnabled()) {
            scannerDisable();
        } else {
            scannerEnable();
        }
    }

    protected void scannerEnable() {
        setScannerEnabled(true);
        app.setTriggerState(this, true);
        if (config.getTriggerTimeout() > 0) {
            // Seconds become milliseconds as a long, so 5 gives 5000 ms. Zero or a negative value
            // leaves the scanner on until it is disabled. An auto-disable still pending from an
            // earlier enable, one that a scan ended, is removed so it cannot cut this one short.
            handler.removeCallbacks(runScannerDisable);
            handler.postDelayed(runScannerDisable, config.getTriggerTimeout() * 1000L);
        }
    }

    protected void scannerDisable() {
        // Removes any pending auto-disable so it cannot fire later against a new enable.
        handler.removeCallbacks(runScannerDisable);
        setScannerEnabled(false);
        app.setTriggerState(this, false);
    }


    /**
     * Android 8 and later take a one-shot VibrationEffect at default strength; older versions use
     * the plain duration call. Errors are logged.
     */
    protected void vibrate(int milliseconds) {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(milliseconds);
            }
        } catch (Exception ex) {
            logError(Utils.format("vibrate(%d)", milliseconds), ex);
        }
    }

    /**
     * Swaps in new LinearLayout params that keep only width and height. Other settings on the old
     * params, such as margins, are dropped, and errors such as null params are ignored.
     */
    protected void setWeight(View view, float weight) {
        try {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params.width, params.height, weight);
            view.setLayoutParams(layoutParams);
        } catch (Exception ignored) {
        }
    }

    private void closePopup() {
        if (currentPopupWindow != null) {
            try {
                currentPopupWindow.dismiss();
            } catch (Exception ignored) {
            }
            currentPopupWindow = null;
        }
    }

    /**
     * Any open popup is closed first. A tap resolves the AdapterMenu at that position, passes its
     * id to the callback and then closes the popup.
     */
    protected PopupWindow popupDisplay(View anchor, List<AdapterMenu> menu, IPopupMenu callback) {
        closePopup();
        currentPopupWindow = new PopupWindow(this);
        // inflate the popup layout that holds the menu list
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupLayout = inflater.inflate(R.layout.popup_layout, null);
        RecyclerView recyclerView = popupLayout.findViewById(R.id.listView);

        FlexibleAdapter adapter = new FlexibleAdapter(menu);
        recyclerView.setAdapter(adapter);
        adapter.addListener((FlexibleAdapter.OnItemClickListener) (view, position) -> {
            AdapterMenu menuItem = (AdapterMenu) adapter.getItem(position, AdapterMenu.class);
            if (menuItem != null) {
                callback.onPopupMenuClick(menuItem.getId());
            }
            closePopup();
            return false;
        });

        // A focusable popup takes key and touch input away from the activity while it is open.
        currentPopupWindow.setFocusable(true);
        currentPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        currentPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // set our inflated view as the popup main view
        currentPopupWindow.setContentView(popupLayout);
        // Opens below the anchor, shifted 40 px left and 18 px down from its lower-left corner.
        currentPopupWindow.showAsDropDown(anchor, -40, 18);

        return currentPopupWindow;
    }

    /**
     * Always posts, even from the UI thread, so the action runs after the current message rather
     * than inline.
     */
    protected void runOnUi(Runnable action) {
        handler.post(action);
    }


    protected void onMenuBack() {
        finish();
    }

    /**
     * After a confirmed reset, RESULT_OK tells the calling activity the config changed; "No" just
     * closes the dialog.
     */
    protected void onMenuReset() {
        showDialogConfirm("Still erase current config and set default?", (view) -> {
            config.resetConfig();
            setResult(Activity.RESULT_OK);
            finish();
        }, null);
    }

    protected void onMenuQr() {
        // The QR content is the app's config prefix plus the raw text of the config file, passed
        // to QrActivity as the "qr" extra.
        String text = app.getConfigPrefix() + app.readFromFile(config.getConfigFile());
        Intent intent = new Intent(this, QrActivity.class);
        intent.putExtra("qr", text);
        startActivityForResult(intent, Const.REQUEST_MENU);
    }

    protected void onMenuExit() {
        showDialogConfirm("Exit the application?", (view) -> {
            // RESULT_EXIT lets each calling activity pass the exit down the back stack.
            setResult(Const.RESULT_EXIT);
            finish();
        }, null);
    }

    protected void onMenuScanCode() {
        startActivityForResult(new Intent(this, ScancodeActivity.class), Const.REQUEST_MENU);
    }

    protected void onMenuHelp() {
        startActivityForResult(new Intent(this, HelpActivity.class), Const.REQUEST_MENU);
    }

    protected void onMenuLog() {
        startActivityForResult(new Intent(this, LogActivity.class), Const.REQUEST_MENU);
    }

    /**
     * Each entry pairs a menu id with a label and an icon; 0 means the back entry has no icon.
     */
    protected List<AdapterMenu> buildDefaultMenu() {
        List<AdapterMenu> result = new ArrayList<>();
        result.add(new AdapterMenu(R.id.menu_back, "Exit Menu", 0));
        result.add(new AdapterMenu(R.id.menu_qr, "Create clone QR", R.drawable.ic_menu_qr));
        result.add(new AdapterMenu(R.id.menu_default, "Set defaults", R.drawable.ic_menu_default));
        result.add(new AdapterMenu(R.id.menu_scancode, "Key scancodes", R.drawable.ic_menu_scancode));
        result.add(new AdapterMenu(R.id.menu_help, "Help", R.drawable.ic_menu_help));
        result.add(new AdapterMenu(R.id.menu_log, "View Log", R.drawable.ic_menu_update));
        result.add(new AdapterMenu(R.id.menu_exit, "Close application", R.drawable.ic_menu_close));
        return result;
    }

    /**
     * Hands the chosen id back to the caller under "menuId" with RESULT_MENU and closes this
     * screen, so the caller runs the action.
     */
    protected void onDefaultPopupMenuClick(int id) {
        Intent data = new Intent();
        data.putExtra("menuId", id);
        setResult(Const.RESULT_MENU, data);
        finish();
    }

    protected void showDialogSoon() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_soon);
        ((Button) dialog.findViewById(R.id.buttonOk)).setOnClickListener(view -> hideDialog());
        showDialog(dialog);
    }

    @Override
    public void onNfcEvent(NFC tag) {
        // runOnUiThread runs at once when already on the UI thread, unlike runOnUi, which always
        // posts.
        runOnUiThread(() -> {
            app.detectPrinter(tag);
        });
    }
}
