package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;

import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.termux.view.TerminalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TelnetSessionTest {
    @Test
    public void showsHostOutput() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION:127.0.0.1:" + host.port() + " T1\n");
            ActivityController<HomeActivity> home = TestHost.startHome();
            TestHost.tapConnect(home.get(), 0);
            MainActivity main = TestHost.openStarted(home.get(), MainActivity.class).get();
            TerminalView view = main.findViewById(R.id.terminalView);
            host.send("\u001b[2J\u001b[3;5HHello");
            waitFor(() -> view.getEmulator() != null && view.getEmulator().getScreen().getSelectedText(0, 2, 20, 2).contains("Hello"), 5000);
        }
    }
}
