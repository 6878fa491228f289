/*
 * Shows a QR image built from the "qr" intent extra. onCreate sets the window to full brightness,
 * binds the views and reads the text, and onPostCreate then starts the build. The bitmap is
 * generated on a background thread while the progress bar is showing. The result is handed back to
 * the UI thread, which replaces the progress bar with the image.
 */
package com.syronix.te.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.R;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.Utils;

public class QrActivity extends MyActivity {

    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.imageView) ImageView imageView;
    @BindView(R.id.buttonMenu) ImageButton buttonMenu;

    private String qrText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        // Sets this window to maximum brightness; 1f is the top of the 0..1 range.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);

        ButterKnife.bind(this);

        // qrText stays null if the extra is absent. It is only read later, when beginBuildQR
        // passes it to generateQr.
        qrText = getIntent().getStringExtra("qr");
    }

    @Override
    protected String getSubTitle() {
        return "QR DEPLOY";
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        beginBuildQR();
    }

    private void beginBuildQR() {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        // Only generation runs in the background. Views may be touched only on the UI thread, so
        // the finished 1024x1024 bitmap is posted back with runOnUiThread.
        Utils.runOnBackground(() -> {
            Bitmap bmp = generateQr(qrText,
                    1024, 1024,
                    ContextCompat.getColor(this, R.color.color_background),
                    Color.BLACK);

            runOnUiThread(() -> endBuildQr(bmp));
        });
    }

    private void endBuildQr(Bitmap bitmap) {
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        imageView.setImageBitmap(bitmap);
    }

    public void buttonMenuClick(View view) {
        popupDisplay(buttonMenu, buildDefaultMenu(), this::onDefaultPopupMenuClick);
    }
}
