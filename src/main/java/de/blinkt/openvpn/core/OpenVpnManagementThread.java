/*
 * Serves one management connection to a running VPN process. run first turns on state reports and
 * releases the hold. It then reads the process's lines, answers credential requests from the
 * profile, and turns state lines into VpnStatus updates. stopVPN may be called from other threads,
 * and send is synchronized so their commands do not interleave with replies.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Talks to the VPN executable over its management interface: credentials, states and the stop signal. */
public class OpenVpnManagementThread implements Runnable {
    private final VpnProfile mProfile;
    private final Socket mSocket;

    public OpenVpnManagementThread(VpnProfile profile, Socket socket) {
        mProfile = profile;
        mSocket = socket;
    }

    /** Reads the management's lines until the VPN process closes it. */
    @Override
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            // Sent before reading, so the held process starts connecting and reports each state
            // change as a >STATE line.
            send("state on\nhold release\n");
            String line;
            while ((line = in.readLine()) != null)
                processLine(line);
        } catch (IOException e) {
            Log.e("OpenVpnManagement", "Management connection lost", e);
        }
    }

    private void processLine(String line) throws IOException {
        if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            // Answers the Auth realm request with the profile's user name and password, each
            // quoted.
            send("username \"Auth\" " + quote(mProfile.mUsername) + "\npassword \"Auth\" " + quote(mProfile.mPassword) + "\n");
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            // The whole management line is passed on as the message.
            VpnStatus.updateStateString("AUTH_FAILED", line);
        } else if (line.startsWith(">STATE:")) {
            // >STATE:<time>,<state name>,<message>,...
            String[] parts = line.substring(">STATE:".length()).split(",", 3);
            if (parts.length > 1)
                VpnStatus.updateStateString(parts[1], parts.length > 2 ? parts[2] : "");
        }
    }

    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; example: a"b becomes "a\"b".
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private synchronized void send(String command) throws IOException {
        OutputStream out = mSocket.getOutputStream();
        out.write(command.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Asks the VPN process to end; it then reports EXITING and closes the management. */
    public void stopVPN(boolean replaceConnection) {
        // Sent from a new thread, so a caller on the main thread does no socket writing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send("signal SIGINT\n");
                } catch (IOException e) {
                    Log.e("OpenVpnManagement", "Could not stop the VPN", e);
                }
            }
        }).start();
    }
}
