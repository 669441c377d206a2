package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.jailbreakvpn.hideme.lifetime.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /** The profile that the VPN is next started with, once the app has asked for the VPN. */
    private static VpnProfile startedProfile(Host host) throws Exception {
        // Cleared first, so an earlier start is not taken for this one.
        host.lastStart = null;
        assertTrue(host.waitFor(() -> host.lastStart != null));
        String uuid = host.lastStart.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID);
        // Shows the profile was written to its <uuid>.vp file in the files folder, not only kept
        // in memory.
        assertTrue(new File(host.app.getFilesDir(), uuid + ".vp").exists());
        return ProfileManager.get(host.app, uuid);
    }

    @Test
    public void theButtonConnectsToTheBestServerAndARowToItsOwn() throws Exception {
        Host host = new Host();
        host.runVpn = false;
        assertTrue(host.waitForServers(4));
        host.activity.findViewById(R.id.btn_connect).performClick();
        VpnProfile best = startedProfile(host);
        assertEquals("127.0.0.11", best.mServerName);
        // The creds file in the run folder holds the expected user name on its first line and the
        // password on its second.
        List<String> credentials = Files.readAllLines(Host.RUN.resolve("creds"));
        assertEquals(credentials.get(0), best.mUsername);
        assertEquals(credentials.get(1), best.mPassword);
        assertTrue(best.mCaFilename.startsWith(VpnProfile.INLINE_TAG + "-----BEGIN CERTIFICATE-----"));
        assertEquals(R.string.no_error_found, best.checkProfile(host.app));

        // Row 3's server differs from the button's choice in host, port 1195 and proto tcp; the
        // last of these can only appear in the custom options.
        host.servers.performItemClick(host.servers.getAdapter().getView(3, null, host.servers), 3, 3);
        VpnProfile chosen = startedProfile(host);
        assertEquals("127.0.0.13", chosen.mServerName);
        assertEquals("1195", chosen.mServerPort);
        assertTrue(chosen.mCustomConfigOptions.contains("proto tcp\n"));
    }

    @Test
    public void aRowPastAShorterListFallsBackToTheBestServerAndAnErrorReplyLetsTheUserRetry() throws Exception {
        Host first = new Host();
        first.runVpn = false;
        assertTrue(first.waitForServers(4));
        // A first app instance picks row 3 of the four-server list before the data is swapped.
        first.servers.performItemClick(first.servers.getAdapter().getView(3, null, first.servers), 3, 3);
        assertEquals("127.0.0.13", startedProfile(first).mServerName);
        Host.stopApi();
        Host.startApi("src/test/data/mixed");
        try {
            Host host = new Host();
            host.runVpn = false;
            assertTrue(host.waitForServers(1));
            // The provider no longer has the one listed server, so vpnc answers with an error.
            Host.stopApi();
            // Switching back to the default data leaves the listed server unknown to the provider.
            Host.startApi("stubs/data");
            Button button = host.activity.findViewById(R.id.btn_connect);
            button.performClick();
            // The error reply must return the button to Connect and re-enable the list, so the
            // user can try again.
            assertTrue(host.waitFor(() -> button.getText().toString().equals("Connect") && host.servers.isEnabled()));
            Host.stopApi();
            // Back on the one-server data, the second click starts the VPN with that server.
            Host.startApi("src/test/data/mixed");
            button.performClick();
            assertEquals("127.0.0.23", startedProfile(host).mServerName);
        } finally {
            Host.stopApi();
            Host.startApi("stubs/data");
        }
    }
}
