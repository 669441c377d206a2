/*
 * Builds a Host, waits until the server list has an adapter, then prints the action bar title, the
 * connect button's label and the title of every server row to standard output.
 */
package de.blinkt.openvpn;

import android.widget.Button;
import android.widget.TextView;

import com.jailbreakvpn.hideme.lifetime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (run by name, under stubs/start.sh): launches JailbreakVPN and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The boolean from waitFor is ignored here, so printing goes ahead even if the adapter
        // never appeared.
        host.waitFor(() -> host.servers.getAdapter() != null);
        System.out.println("Title: " + host.activity.getSupportActionBar().getTitle());
        System.out.println("Button: " + ((Button) host.activity.findViewById(R.id.btn_connect)).getText());
        // The adapter is checked again on every pass, so a null adapter prints no servers instead
        // of throwing.
        for (int i = 0; host.servers.getAdapter() != null && i < host.servers.getAdapter().getCount(); i++) {
            TextView title = host.servers.getAdapter().getView(i, null, host.servers).findViewById(R.id.server_title);
            System.out.println("Server: " + title.getText());
        }
    }
}
