/*
 * Drives connecting and disconnecting through the main button under Robolectric, with Host
 * supplying the app, activity and OpenVPN service. Tests steer Host through its runVpn, consent
 * and lastStart fields. They read the outcome from the button text, the background resource of the
 * connect image and VPN state listener updates.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;

import com.jailbreakvpn.hideme.lifetime.R;

import de.blinkt.openvpn.activities.JailbreakVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Returns the resource id behind the connect image's background. The assertions expect greenb
     * when connected and redb otherwise.
     */
    private static int backgroundOf(Host host) {
        ImageView image = host.activity.findViewById(R.id.img_connect);
        return shadowOf(image.getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectsThenDisconnects() throws Exception {
        Host host = new Host();
        Button button = host.activity.findViewById(R.id.btn_connect);
        assertTrue(host.waitForServers(4));
        button.performClick();
        assertTrue(host.waitFor(() -> button.getText().toString().equals("Disconnect")));
        assertEquals(R.drawable.greenb, backgroundOf(host));
        int checkIpPages = 0;
        // Drains every activity the app started. Exactly one must be a VIEW of CHECK_IP_URL, so a
        // connect opens the IP check page once.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction()) && JailbreakVPN.CHECK_IP_URL.equals(i.getDataString()))
                checkIpPages++;
        assertEquals(1, checkIpPages);

        button.performClick();
        android.support.v4.widget.DrawerLayout drawer = host.activity.findViewById(R.id.drawer_layout);
        // Disconnecting must both open the drawer and leave the service with no management object
        // before the button text is checked.
        assertTrue(host.waitFor(() -> drawer.isDrawerOpen(Gravity.START) && host.service.getManagement() == null));
        assertEquals("Connect", button.getText().toString());
        assertEquals(R.drawable.redb, backgroundOf(host));
    }

    @Test
    public void aRefusedPasswordEndsInAuthFailureThenDisconnected() throws Exception {
        Host host = new Host();
        // With runVpn false, this test starts the service itself further down, using the intent
        // captured in lastStart after the password is changed.
        host.runVpn = false;
        List<Integer> states = new CopyOnWriteArrayList<>();
        VpnStatus.addStateListener((state, message, resid, level) -> states.add(resid));
        assertTrue(host.waitForServers(4));
        Button button = host.activity.findViewById(R.id.btn_connect);
        button.performClick();
        assertTrue(host.waitFor(() -> host.lastStart != null));
        // The profile named by the start intent's UUID gets a password that differs from the
        // stored credentials.
        ProfileManager.get(host.app, host.lastStart.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID)).mPassword = "wrong";
        host.service.onStartCommand(host.lastStart, 0, 1);
        assertTrue(host.waitFor(() -> states.contains(R.string.state_disconnected)
                && button.getText().toString().equals("Connect")));
        // indexOf gives -1 for a missing state, so max is at least 0 when either AUTH_FAILED or
        // EXITING was seen. For example, auth_failed at 3 and disconnected at 5 passes, while
        // neither state present fails.
        int failed = Math.max(states.indexOf(R.string.state_auth_failed), states.indexOf(R.string.state_exiting));
        assertTrue(failed >= 0 && failed < states.indexOf(R.string.state_disconnected));
    }

    @Test
    public void deniedConsentResetsTheButton() throws Exception {
        Host host = new Host();
        // Consent comes back as RESULT_CANCELED, as if the user declined the VPN dialog.
        host.consent = Activity.RESULT_CANCELED;
        Button button = host.activity.findViewById(R.id.btn_connect);
        assertTrue(host.waitForServers(4));
        button.performClick();
        // The label changes as soon as the click happens, before the consent answer arrives.
        assertEquals("Connecting", button.getText().toString());
        assertTrue(host.waitFor(() -> button.getText().toString().equals("Connect")));
        assertEquals(R.drawable.redb, backgroundOf(host));
        // No start intent was recorded, so the service was never started after the refusal.
        assertEquals(null, host.lastStart);
    }
}
