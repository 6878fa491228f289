/*
 * Drives the on-screen keyboard of a live session against a TestHost, whose expect calls check
 * what the app sent for each tap or key. Each test opens a session with VIRTUAL_KEYBOARD lines
 * that choose the pages and options, and then finds pages and keys by their view tags. The page,
 * tap and visibility helpers give every test the same steps: find a bound page in the pager, click
 * a key, then run the main looper so that posted work is done before anything is asserted. The
 * last test also reads the broadcasts recorded by Robolectric to follow the scan trigger and its
 * timeout.
 */
package com.syronix.te.view;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.syronix.te.R;
import com.syronix.te.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSessionTest {



    /** The bound page of the pager whose root carries the tag (ASCII, NUM, FN, CLASSIC, NULL). */
    private static View page(MainActivity main, int pagerId, String tag) {
        // ViewPager2 keeps its pages inside one RecyclerView child, so only pages that are bound
        // at the moment can be found here.
        RecyclerView pages = (RecyclerView) ((ViewPager2) main.findViewById(pagerId)).getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++)
            if (tag.equals(pages.getChildAt(i).getTag())) return pages.getChildAt(i);
        // fail throws an error, so the return that follows is only there to satisfy the compiler.
        fail("no page " + tag);
        return null;
    }

    /**
     * The button is returned so that a caller can read the label it shows after the click, as the
     * SHIFT check does.
     */
    private static Button tap(View page, String keyTag) {
        Button button = page.findViewWithTag(keyTag);
        button.performClick();
        // Click handlers may post work to the main looper, so the looper is drained before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
        return button;
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void keyboardShowsAfterConnectAndTapsSendKeys() throws Exception {
        try (TestHost host = new TestHost()) {
            // The order of the pages in the config sets their pager indices: CLASSIC is 0, NUM is
            // 1, ASCII is 2 and FN is 3, which the getCurrentItem checks below depend on.
            MainActivity main = host.openSession("VIRTUAL_KEYBOARD:[CLASSIC] [NUM] [ASCII] [FN]\n").get();
            // In the default portrait configuration only the bottom keyboard is shown, and the
            // landscape one stays gone.
            assertEquals(View.VISIBLE, visibility(main, R.id.viewKeyboard));
            assertEquals(View.GONE, visibility(main, R.id.viewKeyboardLand));
            ViewPager2 pager = main.findViewById(R.id.viewPager);

            tap(page(main, R.id.viewPager, "CLASSIC"), "q|Q==q|Q");
            host.expect("q");
            tap(page(main, R.id.viewPager, "CLASSIC"), "NUM");
            assertEquals(1, pager.getCurrentItem());
            tap(page(main, R.id.viewPager, "NUM"), "7");
            host.expect("7");
            tap(page(main, R.id.viewPager, "NUM"), "ASCII");
            assertEquals(2, pager.getCurrentItem());

            View ascii = page(main, R.id.viewPager, "ASCII");
            // After SHIFT, the "a|A==a|A" key both shows and sends the upper-case letter.
            tap(ascii, "SHIFT");
            assertEquals("A", tap(ascii, "a|A==a|A").getText().toString());
            host.expect("A");

            Button one = ascii.findViewWithTag("1|!==1|!");
            // A long press shows the key's alternate character in the popup, but nothing is sent
            // until the touch is released.
            one.performLongClick();
            assertEquals("!", ((TextView) main.findViewById(R.id.textPopup)).getText().toString());
            // A bare ACTION_UP, with every time and coordinate at zero, is enough to release the
            // long press and send "!".
            one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            host.expect("!");

            tap(ascii, "FN");
            assertEquals(3, pager.getCurrentItem());
            tap(page(main, R.id.viewPager, "FN"), "F1");
            // On the FN page, F1 is sent as the escape sequence ESC O P.
            host.expect("\u001bOP");
        }
    }

    @Test
    public void languageKeysSwitchTheClassicTables() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("VIRTUAL_KEYBOARD:[CLASSIC]\n").get();
            View classic = page(main, R.id.viewPager, "CLASSIC");
            // RU hides the classic table, and EN, tapped later, brings it back and hides the koi8
            // table.
            tap(classic, "RU");
            assertEquals(View.GONE, classic.findViewById(R.id.tableClassic).getVisibility());
            tap(classic, "\u0439|\u0419==\u0439|\u0419");
            host.expect("\u00ca");
            tap(classic, "EN");
            assertEquals(View.VISIBLE, classic.findViewById(R.id.tableClassic).getVisibility());
            assertEquals(View.GONE, classic.findViewById(R.id.tableKoi8).getVisibility());
        }
    }

    @Test
    public void keyboardButtonHidesAndShowsTheKeyboard() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("VIRTUAL_KEYBOARD:[NUM]\n").get();
            main.findViewById(R.id.buttonKeyboard).performClick();
            // The main looper runs on for 500 ms so that any delayed hiding has finished before
            // visibility is checked.
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(View.GONE, visibility(main, R.id.viewKeyboard));
            main.findViewById(R.id.buttonKeyboard).performClick();
            assertEquals(View.VISIBLE, visibility(main, R.id.viewKeyboard));
        }
    }

    @Test
    public void lockedKeyboardHasNoButtonAndStaysShown() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("VIRTUAL_KEYBOARD:[NUM]\nVIRTUAL_KEYBOARD_LOCK:true\n").get();
            assertEquals(View.GONE, visibility(main, R.id.buttonKeyboard));
            assertEquals(View.GONE, visibility(main, R.id.buttonKeyboardL));
            // performClick runs the listener even on a GONE view, so this checks that the handler
            // itself keeps a locked keyboard shown.
            main.findViewById(R.id.buttonKeyboard).performClick();
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(View.VISIBLE, visibility(main, R.id.viewKeyboard));
        }
    }

    @Test
    public void rotationMovesTheKeyboardRightAndStickToMovesItBack() throws Exception {
        try (TestHost host = new TestHost()) {
            // The controller is kept, instead of calling get at once, so that the test can send it
            // a configuration change.
            ActivityController<MainActivity> session = host.openSession("VIRTUAL_KEYBOARD:[NUM]\n"
                    + "VIRTUAL_KEYBOARD_STICK_TO:manual\nSESSION_SCREEN_ORIENTATION:A\n");
            MainActivity main = session.get();
            assertEquals(View.VISIBLE, visibility(main, R.id.viewKeyboard));

            RuntimeEnvironment.setQualifiers("+land");
            session.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            ShadowLooper.idleMainLooper();
            // assertSame shows that the activity handled the rotation itself and was not
            // recreated.
            assertSame(main, session.get());
            assertEquals(View.VISIBLE, visibility(main, R.id.viewKeyboardLand));
            assertEquals(View.GONE, visibility(main, R.id.viewKeyboard));
            assertEquals(View.VISIBLE, visibility(main, R.id.viewLeftBar));
            // A hardware key still reaches the host while the keyboard sits on the side in
            // landscape.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
            host.expect("7");

            // With STICK_TO set to manual, a long press on the landscape keyboard button moves the
            // keyboard back to the bottom, and the right bar then shows.
            main.findViewById(R.id.buttonKeyboardL).performLongClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, visibility(main, R.id.viewKeyboard));
            assertEquals(View.GONE, visibility(main, R.id.viewKeyboardLand));
            assertEquals(View.VISIBLE, visibility(main, R.id.viewRightBar));
        }
    }

    /** The last DataWedge soft trigger command the app broadcast. */
    private static String lastTrigger() {
        // Robolectric keeps every broadcast of the test in this list, so it is walked from newest
        // to oldest; null means that no trigger command was sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            String command = sent.get(i).getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER");
            if (command != null) return command;
        }
        return null;
    }

    @Test
    public void scanKeyStartsTheTriggerAndTimeoutStopsIt() throws Exception {
        try (TestHost host = new TestHost()) {
            // TRIGGER_TIMEOUT:3 allows 3 seconds, so after 2900 ms the trigger is still started,
            // and after another 200 ms (3100 in all) it has stopped.
            MainActivity main = host.openSession("VIRTUAL_KEYBOARD:[NUM]\nTRIGGER_TIMEOUT:3\n").get();
            View num = page(main, R.id.viewPager, "NUM");
            tap(num, "SCAN");
            assertEquals("START_SCANNING", lastTrigger());
            // A second tap while scanning stops the trigger at once.
            tap(num, "SCAN");
            assertEquals("STOP_SCANNING", lastTrigger());

            tap(num, "SCAN");
            ShadowLooper.idleMainLooper(2900, MILLISECONDS);
            assertEquals("START_SCANNING", lastTrigger());
            ShadowLooper.idleMainLooper(200, MILLISECONDS);
            assertEquals("STOP_SCANNING", lastTrigger());

            // A scan ends the first trigger; the second gets its full timeout.
            tap(num, "SCAN");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sytecs.barcode.ACTION")
                    .putExtra("com.symbol.datawedge.source", "scanner")
                    .putExtra("com.symbol.datawedge.data_string", "42"));
            host.expect("42");
            // Worked case: the first tap is at t, the scan comes at once, and the second tap is at
            // t+2000. If the first timer had kept running, it would fire at t+3000 and the check
            // at t+4900 would see STOP_SCANNING.
            ShadowLooper.idleMainLooper(2000, MILLISECONDS);
            tap(num, "SCAN");
            ShadowLooper.idleMainLooper(2900, MILLISECONDS);
            assertEquals("START_SCANNING", lastTrigger());
            ShadowLooper.idleMainLooper(200, MILLISECONDS);
            assertEquals("STOP_SCANNING", lastTrigger());
        }
    }
}
