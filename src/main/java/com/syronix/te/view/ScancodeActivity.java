/*
 * Shows the name and numeric code of each key event the activity receives. dispatchKeyEvent logs
 * every event and appends it to an in-memory buffer. A released Back key finishes the activity.
 * Any other event posts a display update and is then passed on to normal dispatch.
 */
package com.syronix.te.view;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.Utils;

public class ScancodeActivity extends MyActivity {

    /**
     * Each event's toString is appended, followed by a CRLF separator, for as long as the activity
     * lives.
     */
    private final StringBuilder sbLog = new StringBuilder();

    @BindView(R.id.textContent) TextView textContent;
    @BindView(R.id.buttonMenu) ImageButton buttonMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scancode);

        ButterKnife.bind(this);

        // Lets the text view scroll its own content.
        textContent.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected String getSubTitle() {
        return "SCANCODE";
    }

    public void buttonCloseClick(View view) {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        log(Utils.format("%s %s", event.isCanceled(), event.toString()));

        sbLog.append(event);
        sbLog.append("\r\n");

        // Only the ACTION_UP half of Back closes the activity. The ACTION_DOWN half falls through
        // and is displayed like any other key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        }

        runOnUiThread(() -> displayKeyEvent(event));

        return super.dispatchKeyEvent(event);
    }

    private void displayKeyEvent(KeyEvent event) {
        final String keyName = KeyEvent.keyCodeToString(event.getKeyCode());
        final int keyCode = event.getKeyCode();


        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it twice.
        textContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size));

        textContent.setText("keyName=" + keyName + "\n" +
                "keyCode=" + keyCode);
    }

    public void buttonMenuClick(View view) {
        popupDisplay(buttonMenu, buildDefaultMenu(), this::onDefaultPopupMenuClick);
    }
}
