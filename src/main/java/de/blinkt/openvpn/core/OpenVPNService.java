/*
 * Starts the VPN executable for a profile and stays connected to it through its management
 * interface. onStartCommand looks up the profile by UUID and runs the executable on its own
 * thread. runOpenVpn opens a loopback listening socket, adds the management options that point at
 * it, and waits for the process to connect back. It then hands the socket to
 * OpenVpnManagementThread until the connection closes. Bound clients reach that connection through
 * getManagement while it lasts.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jailbreakvpn.hideme.lifetime.R;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Runs the VPN executable and drives it through its management interface on loopback. */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_ARGV = "de.blinkt.openvpn.ARGV";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";
    private static final int MANAGEMENT_CONNECT_TIMEOUT_MS = 10000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * volatile because the process thread sets it while bound clients read it on other threads.
     */
    private volatile OpenVpnManagementThread mManagement;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only binds that carry START_SERVICE get the local binder; all others get VpnService's
        // own binding.
        if (START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    /** The running VPN's management, or null while no VPN process is connected to it. */
    public OpenVpnManagementThread getManagement() {
        return mManagement;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        final String[] argv = intent.getStringArrayExtra(EXTRA_ARGV);
        // The run blocks until the VPN ends, so it cannot run on the main thread that calls
        // onStartCommand.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOpenVpn(profile, argv);
            }
        }, "OpenVPNProcessThread").start();
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    private void runOpenVpn(VpnProfile profile, String[] argv) {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<String> command = new ArrayList<>(Arrays.asList(argv));
            // --management-hold keeps the process waiting until the management thread sends hold
            // release; --management-query-passwords sends credential requests over this socket
            // instead of prompting.
            Collections.addAll(command, "--management", "127.0.0.1", String.valueOf(server.getLocalPort()),
                    "--management-client", "--management-query-passwords", "--management-hold");
            // Output and errors both go to openvpn.log in the cache folder, which is replaced at
            // each start.
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(getCacheDir(), "openvpn.log")).start();
            // If the process does not connect within 10 s, accept throws SocketTimeoutException,
            // an IOException, and the run ends with the process destroyed.
            server.setSoTimeout(MANAGEMENT_CONNECT_TIMEOUT_MS);
            try (Socket socket = server.accept()) {
                mManagement = new OpenVpnManagementThread(profile, socket);
                // run is called directly, so this thread reads the management lines until the
                // process closes the socket.
                mManagement.run();
            } finally {
                // Cleared before the process is destroyed, so callers stop getting this connection
                // once it has ended.
                mManagement = null;
                process.destroy();
            }
        } catch (IOException e) {
            Log.e("OpenVPNService", "The VPN process failed", e);
        }
        // Reached after both normal ends and caught IOExceptions, so listeners see the
        // disconnected state either way.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_disconnected,
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
