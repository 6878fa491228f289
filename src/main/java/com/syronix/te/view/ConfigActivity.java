/*
 * Shows the config file read-only, with SESSION_SSH values masked, while a hidden editor holds the
 * raw text and replaces the view in edit mode; saving writes the editor text back to the config
 * file and finishes with RESULT_OK. Scanner input arrives as key events: each character is
 * appended to sbQr and restarts a 500 ms timer, and when the timer fires finishQr hands buffers of
 * at least ten characters to onBarcode. onBarcode either applies a config barcode and saves, or
 * writes an app key and finishes. Menu choices come from the popup or from a returned REQUEST_MENU
 * result, and both go through onPopupMenuClick.
 */
package com.syronix.te.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.AndroidBug5497Workaround;
import com.syronix.te.Const;
import com.syronix.te.R;
import com.syronix.te.conf.AppKey;
import com.syronix.te.ui.AdapterMenu;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ConfigActivity extends MyActivity {

    @BindView(R.id.textEdit)
    EditText textEdit;

    @BindView(R.id.textView)
    TextView textView;

    @BindView(R.id.buttonMenu)
    ImageButton buttonMenu;

    @BindView(R.id.viewFooter)
    View viewFooter;

    /**
     * Pending flush of the scan buffer, set by appendQr and reset to null by finishQr; null means
     * nothing is waiting.
     */
    private Timer timerSb;
    /**
     * Characters collected since the last flush; reused across scans by resetting its length
     * rather than being replaced.
     */
    private final StringBuilder sbQr = new StringBuilder();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);

        if (config.isFullScreen()) {
            AndroidBug5497Workaround.assistActivity(this);
        }

        ButterKnife.bind(this);

        // Lets the read-only view scroll its own text, since it holds the whole config file.
        textView.setMovementMethod(new ScrollingMovementMethod());
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts in read mode before content is loaded, so the editor with unmasked values stays
        // hidden.
        setModeEdit(false);
        setContent(app.readFromFile(config.getConfigFile()));

        // A missing extra defaults to 0; only REQUEST_HELP opens help at once.
        int requestCode = getIntent().getIntExtra("requestCode", 0);

        if (requestCode == Const.REQUEST_HELP) {
            onMenuHelp();
        }
    }



    /**
     * Only the visible view gets the masked text and the editor keeps the raw text, so beginSave,
     * which reads the editor, never writes the mask into the file.
     */
    private void setContent(String content) {
        textEdit.setText(content);
        textView.setText(hidePasswords(content));
    }



    /**
     * Rebuilds the text line by line, passing each line that contains SESSION_SSH in any letter
     * case through Utils.changeLineQuoteValue with 2 and a five-star mask. Every line, the last
     * included, gets a trailing newline, and split drops trailing empty pieces, so "a\nb" becomes
     * "a\nb\n" and "a\n\n" becomes "a\n". Null stays null.
     */
    private String hidePasswords(String content) {
        if (content == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String line : content.split(Pattern.quote("\n"))) {
            if (line.toUpperCase().contains("SESSION_SSH")) {
                sb.append(Utils.changeLineQuoteValue(line, 2, "*****")).append('\n');
            } else {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }



    /**
     * Edit mode is read from the editor's visibility rather than kept in a separate flag, so
     * setModeEdit is the one place it changes.
     */
    private boolean isModeEdit() {
        return textEdit.getVisibility() == View.VISIBLE;
    }



    /**
     * The footer is shown only in read mode, together with the read-only view.
     */
    private void setModeEdit(boolean modeEdit) {
        textEdit.setVisibility(modeEdit ? View.VISIBLE : View.GONE);
        textView.setVisibility(modeEdit ? View.GONE : View.VISIBLE);
        viewFooter.setVisibility(modeEdit ? View.GONE : View.VISIBLE);
    }



    @Override
    public void onBarcode(String aimId, String code) {
        // The config prefix is tested first, so a code matching both prefixes is treated as
        // config; codes matching neither are ignored. aimId is not used, and finishQr passes null
        // for it.
        if (code.startsWith(app.getConfigPrefix())) {
            log("CONFIG BARCODE");
            String newConfig = config.parseConfigBarcode(code);
            // Parsing runs on the calling thread; only the toasts and view updates are posted to
            // the UI thread.
            runOnUiThread(() -> {
                if (newConfig == null) {
                    Toast.makeText(this, R.string.qr_config_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.qr_config_applied, Toast.LENGTH_SHORT).show();
                    // Content must be set before beginSave, because saving reads the editor text
                    // and not newConfig directly.
                    setContent(newConfig);
                    beginSave();
                }
            });
        } else if (code.startsWith(app.getKeyPrefix())) {
            // Strips the prefix and parses the rest; on a parse failure only a log line is written
            // and the activity stays open.
            String keyCode = code.substring(app.getKeyPrefix().length());
            AppKey key = AppKey.parse(keyCode);
            if (key == null) {
                log("Error parse appKey! (%s)", keyCode);
                return;
            }
            log("CONFIG KEY: %s", key);
            runOnUiThread(() -> {
                if (Utils.checkKey(key).isActual()) {
                    Toast.makeText(this, getString(R.string.qr_key_applied), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(this, R.string.qr_key_invalid, Toast.LENGTH_SHORT).show();
                }
                // The key is written and the activity closed whether or not checkKey reports it as
                // actual; that result only picks the toast.
                config.writeKey(key);
                finish();
            });
        }

    }



    @Override
    protected String getSubTitle() {
        return "CONFIG PANEL";
    }



    public void buttonMenuClick(View v) {
        List<AdapterMenu> menu = new ArrayList<>();

        // Save options appear only in edit mode; in read mode a back entry with no icon takes
        // their place.
        if (isModeEdit()) {
            menu.add(new AdapterMenu(R.id.menu_dont_save, "Exit not saving",
                    R.drawable.ic_menu_dont_save));
            menu.add(new AdapterMenu(R.id.menu_save, "Save return",
                    R.drawable.ic_menu_save));
        } else {
            menu.add(new AdapterMenu(R.id.menu_back, "Exit Menu", 0));
        }
        menu.add(new AdapterMenu(R.id.menu_qr, "Create clone QR",
                R.drawable.ic_menu_qr));
        menu.add(new AdapterMenu(R.id.menu_default, "Set defaults",
                R.drawable.ic_menu_default));
        menu.add(new AdapterMenu(R.id.menu_scancode, "Key scancodes",
                R.drawable.ic_menu_scancode));
        menu.add(new AdapterMenu(R.id.menu_help, "Help",
                R.drawable.ic_menu_help));
        menu.add(new AdapterMenu(R.id.menu_log, "View log",
                R.drawable.ic_menu_update));
        menu.add(new AdapterMenu(R.id.menu_exit, "Close application",
                R.drawable.ic_menu_close));
        popupDisplay(buttonMenu, menu, this::onPopupMenuClick);
    }



    /**
     * Ids not listed here are ignored. menu_save saves only from the confirmation's callback, and
     * the no-save and back entries both go through onMenuBack.
     */
    private void onPopupMenuClick(int resMenuId) {
        if (resMenuId == R.id.menu_edit) {
            setModeEdit(true);
        } else if (resMenuId == R.id.menu_save) {
            showDialogConfirm("Sure save and return?",
                    (v) -> beginSave(), null);
        } else if (resMenuId == R.id.menu_back) {
            onMenuBack();
        } else if (resMenuId == R.id.menu_dont_save) {
            onMenuBack();
        } else if (resMenuId == R.id.menu_default) {
            onMenuReset();
        } else if (resMenuId == R.id.menu_qr) {
            onMenuQr();
        } else if (resMenuId == R.id.menu_exit) {
            onMenuExit();
        } else if (resMenuId == R.id.menu_scancode) {
            onMenuScanCode();
        } else if (resMenuId == R.id.menu_help) {
            onMenuHelp();
        } else if (resMenuId == R.id.menu_log) {
            onMenuLog();
        }
    }



    @Override
    public void onBackPressed() {
        onMenuBack();
    }



    /**
     * Writes the raw editor text, then reports RESULT_OK to the caller before closing.
     */
    private void beginSave() {
        app.writeToFile(config.getConfigFile(), textEdit.getText().toString());
        setResult(Activity.RESULT_OK);
        finish();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_MENU with RESULT_MENU carries a menu id, which is handled as if chosen
        // from the popup. -1 marks a missing extra.
        if (requestCode == Const.REQUEST_MENU && resultCode == Const.RESULT_MENU && data != null) {
            int menuId = data.getIntExtra("menuId", -1);
            if (menuId != -1) {
                onPopupMenuClick(menuId);
            }
        }
    }





    /**
     * Each call cancels the pending timer and schedules a new one, so the flush happens 500 ms
     * after the last character; a scanner sending 20 characters 10 ms apart produces one flush
     * with all 20. The timer runs on its own thread, which is why the task posts finishQr through
     * runOnUi.
     */
    private void appendQr(String s) {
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
                runOnUi(ConfigActivity.this::finishQr);
            }
        }, 500);

        sbQr.append(s);
    }



    /**
     * A buffer of ten or more characters is passed to onBarcode; shorter bursts, such as a few
     * typed keys, are dropped. The buffer is cleared after the call either way.
     */
    private void finishQr() {
        if (sbQr.length() > 9) {
            onBarcode(null, sbQr.toString());
        }

        sbQr.setLength(0);

        // Exceptions from cancel, including a null timer, are swallowed, and the field is reset in
        // every case.
        try {
            timerSb.cancel();
        } catch (Exception ignored) {
        } finally {
            timerSb = null;
        }
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-down events that Utils.parseChar maps to a character are buffered and consumed, so
        // they never reach the focused view or super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Character ch = Utils.parseChar(event);
            if (ch != null) {
                appendQr(String.valueOf(ch));
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            // Multi-character events are buffered but still passed on to super. A repeated key
            // carries no characters and is only passed on.
            appendQr(event.getCharacters());
        }

        return super.dispatchKeyEvent(event);
    }



    public void buttonInfoClick(View v) {
        // The dialog cannot be cancelled by back or by touching outside it, so buttonYes is its
        // only way out.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(this);
        dialog.setContentView(R.layout.dialog_info);

        // This local textView shadows the bound field of the same name.
        final TextView textView = dialog.findViewById(R.id.textContent);
        TextView textTitle = dialog.findViewById(R.id.textTitle);
        textTitle.setText("Current config in read only mode (!)");
        textView.setText("To change the application config, if you have 2D scanner:\n\n" +
                "1. Create new or modify existing demo config on a PC\n" +
                "2. Generate staging QR code on a PC\n" +
                "3. Scan QR to deploy new config\n\n" +

                "If you have 1D scanner:\n\n" +
                "1. Create new or modify existing demo config on a PC\n" +
                "2. Save as text file config.txt\n" +
                "3. Deploy file directory to device by USB into directory " +
                "..\\com.syronix.te\\files\\config.txt");

        Button buttonYes = dialog.findViewById(R.id.buttonYes);
        buttonYes.setOnClickListener(click -> {
            dialog.dismiss();
        });

        showDialog(dialog);
    }
}
