package de.blinkt.openvpn.core;

import android.util.Log;

import com.jailbreakvpn.hideme.lifetime.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The VPN's state, told to every listener. */
public class VpnStatus {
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
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, resid, level);
    }

    /** Tells a state of the VPN's management interface by its name. */
    public static void updateStateString(String state, String msg) {
        ConnectionStatus replied = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
        ConnectionStatus noReply = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        switch (state) {
            case "CONNECTING":
                updateStateString(state, msg, R.string.state_connecting, noReply);
                break;
            case "WAIT":
                updateStateString(state, msg, R.string.state_wait, noReply);
                break;
            case "AUTH":
                updateStateString(state, msg, R.string.state_auth, replied);
                break;
            case "GET_CONFIG":
                updateStateString(state, msg, R.string.state_get_config, replied);
                break;
            case "ASSIGN_IP":
                updateStateString(state, msg, R.string.state_assign_ip, replied);
                break;
            case "ADD_ROUTES":
                updateStateString(state, msg, R.string.state_add_routes, replied);
                break;
            case "RESOLVE":
                updateStateString(state, msg, R.string.state_resolve, noReply);
                break;
            case "TCP_CONNECT":
                updateStateString(state, msg, R.string.state_tcp_connect, noReply);
                break;
            case "RECONNECTING":
                updateStateString(state, msg, R.string.state_reconnecting, noReply);
                break;
            case "CONNECTED":
                updateStateString(state, msg, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
                break;
            case "EXITING":
                updateStateString(state, msg, R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED);
                break;
            case "AUTH_FAILED":
                updateStateString(state, msg, R.string.state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED);
                break;
            default:
                updateStateString(state, msg, 0, ConnectionStatus.LEVEL_UNKNOWN);
        }
    }

    public static void logError(int resid) {
        Log.e("VpnStatus", "Error: resource " + resid);
    }
}
