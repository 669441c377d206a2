/*
 * Keeps state that outlives single activities in the Application object: the fetched server list,
 * the index chosen in it, the server connected to and the last VPN credentials. getServers hands
 * out the live list, so callers fill and change it in place, and clearData empties it before a
 * refetch.
 */
package de.blinkt.openvpn.core;

import android.app.Application;

import com.jailbreakvpn.hideme.lifetime.R;

import java.util.ArrayList;
import java.util.List;

/** The app's state shared by its activity instances: the server list, the choice and the last credentials. */
public class ICSOpenVPNApplication extends Application {
    private final List<Server> servers = new ArrayList<>();
    /**
     * -1 means no row has been chosen.
     */
    private int selectedServer = -1;
    private Server connectedServer;
    private String vpnUser;
    private String vpnPassword;

    public List<Server> getServers() {
        return servers;
    }

    public void clearData() {
        servers.clear();
    }

    public int getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(int selectedServer) {
        this.selectedServer = selectedServer;
    }

    public Server getConnectedServer() {
        return connectedServer;
    }

    public void setConnectedServer(Server connectedServer) {
        this.connectedServer = connectedServer;
    }

    public String getVpnUser() {
        return vpnUser;
    }

    public void setVpnUser(String vpnUser) {
        this.vpnUser = vpnUser;
    }

    public String getVpnPassword() {
        return vpnPassword;
    }

    public void setVpnPassword(String vpnPassword) {
        this.vpnPassword = vpnPassword;
    }

    /** The drawable flag_<iso code>, or flag_default for a country that has no flag. */
    public int getCountryFlag(String isoCode) {
        // getIdentifier returns 0 when no drawable has the name; example: ISO code DE looks up
        // flag_de, and an unknown code falls back to flag_default.
        int id = getResources().getIdentifier("flag_" + isoCode.toLowerCase(), "drawable", getPackageName());
        return id != 0 ? id : R.drawable.flag_default;
    }
}
