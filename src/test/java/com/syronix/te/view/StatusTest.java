/*
 * Checks how a session applies screen settings from its config and how it shows battery and Wi-Fi
 * state. Wi-Fi is faked as connected with a strong signal before the session starts. The test then
 * checks the requested orientation and the window flags, and sends sticky battery broadcasts that
 * the session must turn into the right icons. Icons are compared by their drawable's
 * ConstantState.
 */
package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;

import com.syronix.te.App;
import com.syronix.te.R;
import com.syronix.te.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 14: battery and Wi-Fi indicators, full screen, keep-screen-on and orientation from config. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * Drawables loaded from the same resource share a ConstantState, so comparing by identity
     * tells which icon is shown.
     */
    private static Drawable.ConstantState state(ImageView view) {
        return view.getDrawable().getConstantState();
    }

    @Test
    public void sessionShowsIndicatorsAndAppliesScreenSettings() throws Exception {
        App app = App.getInstance();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // An RSSI of -40 is a strong signal, and the test expects the ic_wifi_4 icon for it.
        shadowOf(wifi).setRssi(-40);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (TestHost host = new TestHost()) {
            MainActivity main = TelnetSessionTest.open(TelnetSessionTest.home("SESSION:127.0.0.1:" + host.port()
                    + " T1\nSESSION_SCREEN_ORIENTATION: L\nFULL_SCREEN_MODE: true\nPREVENT_SLEEP: true\n"), 0).get();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

            // Focus is given by hand here, and the full-screen flag is checked only after that.
            main.onWindowFocusChanged(true);
            View decor = main.getWindow().getDecorView();
            assertTrue(decor.getKeepScreenOn());
            assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

            // A level of 25 on a scale of 50 is 50 percent while charging, and the expected icon
            // is ic_charging_60.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 25)
                    .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            ImageView battery = main.findViewById(R.id.imageBattery);
            waitFor(() -> state(battery) == main.getDrawableById(R.drawable.ic_charging_60).getConstantState(), 3000);
            // A level of 9 on a scale of 100 is 9 percent while discharging, and the expected icon
            // is ic_battery_20.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            waitFor(() -> state(battery) == main.getDrawableById(R.drawable.ic_battery_20).getConstantState(), 3000);

            // The app's timer reads the Wi-Fi signal every second; the default "low" indicator hides a
            // good signal.
            ImageView wifiView = main.findViewById(R.id.imageWifi);
            waitFor(() -> state(wifiView) == main.getDrawableById(R.drawable.ic_wifi_4).getConstantState(), 3000);
            // The icon has changed, yet the view stays INVISIBLE for a strong signal.
            assertEquals(View.INVISIBLE, wifiView.getVisibility());
        }
    }
}
