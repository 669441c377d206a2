/*
 * Passes the VPN's state on to registered listeners. Callers either give the resource and level
 * themselves or pass a management state name, which updateStateString maps to a string resource
 * and a ConnectionStatus. Listeners are called synchronously on the caller's thread, which for
 * management states is the VPN process thread. A listener that touches views must therefore move
 * the work to the main thread itself.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import com.jailbreakvpn.hideme.lifetime.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The VPN's state, told to every listener. */
public class VpnStatus {
    /**
     * Copy-on-write, so listeners can be added or removed while another thread is going through
     * the list during an update.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_UNKNOWN
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public static void addStateListener(StateListener listener) {
        // Adding the same listener twice leaves one entry, so it is told each state only once.
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, resid, level);
    }

    /** Tells a state of the VPN's management interface by its name. */
    public static void updateStateString(String state, String msg) {
        // Defaults: resource 0 and the level for no server reply yet; CONNECTING, WAIT, RESOLVE,
        // TCP_CONNECT and RECONNECTING keep this level.
        int resid = 0;
        ConnectionStatus level = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        switch (state) {
            case "CONNECTING":
                resid = R.string.state_connecting;
                break;
            case "WAIT":
                resid = R.string.state_wait;
                break;
            case "AUTH":
                resid = R.string.state_auth;
                level = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
                break;
            case "GET_CONFIG":
                resid = R.string.state_get_config;
                level = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
                break;
            case "ASSIGN_IP":
                resid = R.string.state_assign_ip;
                level = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
                break;
            case "ADD_ROUTES":
                resid = R.string.state_add_routes;
                level = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
                break;
            case "RESOLVE":
                resid = R.string.state_resolve;
                break;
            case "TCP_CONNECT":
                resid = R.string.state_tcp_connect;
                break;
            case "RECONNECTING":
                resid = R.string.state_reconnecting;
                break;
            case "CONNECTED":
                resid = R.string.state_connected;
                level = ConnectionStatus.LEVEL_CONNECTED;
                break;
            case "EXITING":
                resid = R.string.state_exiting;
                level = ConnectionStatus.LEVEL_NOTCONNECTED;
                break;
            case "AUTH_FAILED":
                resid = R.string.state_auth_failed;
                level = ConnectionStatus.LEVEL_AUTH_FAILED;
                break;
            default:
                // Any other name is passed on with resource 0 and LEVEL_UNKNOWN, so listeners must
                // cope with a zero resource.
                level = ConnectionStatus.LEVEL_UNKNOWN;
        }
        updateStateString(state, msg, resid, level);
    }

    public static void logError(int resid) {
        // Only the resource's id number is logged, not its text.
        Log.e("VpnStatus", "Error: resource " + resid);
    }
}
