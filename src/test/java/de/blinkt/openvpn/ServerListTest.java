/*
 * Checks how the server list is loaded from the provider API and how failures are offered for
 * retry, by restarting the API on different data folders through Host.stopApi and Host.startApi.
 * Tests that change the API restore stubs/data in a finally block, so later tests again see the
 * four default servers.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jailbreakvpn.hideme.lifetime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Renders the row with a null convertView, then compares the title text and the resource id
     * the flag drawable was created from.
     */
    private static void assertRow(Host host, int position, String title, int flag) {
        View row = host.servers.getAdapter().getView(position, null, host.servers);
        assertEquals(title, ((TextView) row.findViewById(R.id.server_title)).getText().toString());
        ImageView icon = row.findViewById(R.id.server_icon);
        assertEquals(flag, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Takes the most recent dialog, which must be a MaterialDialog, checks its title and that it
     * is still showing, and returns it so its buttons can be pressed.
     */
    private static MaterialDialog dialogTitled(String title) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleView().getText().toString());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void launchListsTheServersByTitleWithTheirFlags() throws Exception {
        Host host = new Host();
        assertTrue(host.waitForServers(4));
        // Rows are asserted in title order, and the two Germany rows share one flag.
        assertRow(host, 0, "France - Paris", R.drawable.flag_fr);
        assertRow(host, 1, "Germany - Berlin", R.drawable.flag_de);
        assertRow(host, 2, "Germany - Frankfurt", R.drawable.flag_de);
        assertRow(host, 3, "Netherlands - Amsterdam", R.drawable.flag_nl);
        Button connect = host.activity.findViewById(R.id.btn_connect);
        assertEquals("Connect", connect.getText().toString());
        assertTrue(connect.isEnabled());
    }

    @Test
    public void badPartsAreSkippedAndNoValidServerDisablesTheButtonAndOffersRetry() throws Exception {
        // The API is switched to all-unusable data before the Host exists, so the very first load
        // already fails.
        Host.stopApi();
        Host.startApi("src/test/data/bad");
        try {
            Host host = new Host();
            Button connect = host.activity.findViewById(R.id.btn_connect);
            assertTrue(host.waitFor(() -> !connect.isEnabled()));
            assertEquals("No server", connect.getText().toString());
            MaterialDialog retry = dialogTitled("No connection");
            Host.stopApi();
            // The data is switched before Retry is clicked, so the reload reads the mixed folder.
            // Only one entry survives there, and its country falls back to flag_default.
            Host.startApi("src/test/data/mixed");
            retry.getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(host.waitForServers(1));
            assertRow(host, 0, "Austria - Vienna", R.drawable.flag_default);
            assertTrue(connect.isEnabled());
        } finally {
            Host.stopApi();
            Host.startApi("stubs/data");
        }
    }

    @Test
    public void unreachableProviderOffersRetryAndNoServerDialogReloadsTheList() throws Exception {
        // The API stays down while the Host starts, so the first load can only end in the No
        // connection dialog.
        Host.stopApi();
        try {
            Host host = new Host();
            assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            MaterialDialog retryOrExit = dialogTitled("No connection");
            assertEquals("Exit", retryOrExit.getActionButton(DialogAction.NEGATIVE).getText().toString());
            retryOrExit.dismiss();
            // With no servers loaded, the connect button opens a No Server dialog instead of
            // connecting. Its positive action reloads the list once the API is back up.
            host.activity.findViewById(R.id.btn_connect).performClick();
            MaterialDialog noServer = dialogTitled("No Server");
            Host.startApi("stubs/data");
            noServer.getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(host.waitForServers(4));
        } finally {
            // ApiServer writes api.pid once it is listening. If the file is missing, the test
            // stopped before the API came back, so it is started here for the tests that follow.
            if (!java.nio.file.Files.exists(Host.RUN.resolve("api.pid")))
                Host.startApi("stubs/data");
        }
    }
}
