/*
 * Holds a single constant: the relative path, below the app's files folder, of the downloaded
 * client config.
 */
package de.blinkt.openvpn.core;

/** Where the config that vpnc.php sends is written, below the app's files folder. */
public class CustomerConfig {
    public static final String Config_File_Name = "customer/client.ovpn";
}
