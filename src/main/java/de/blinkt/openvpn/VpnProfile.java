/*
 * Holds one VPN connection's settings and turns them into the text config that the VPN executable
 * reads. Each file field holds either a path or, when it starts with INLINE_TAG, the file's own
 * content. getConfigFile writes the custom options first, then the remote line, then each set file
 * field through appendFile. ConfigParser also calls appendFile for inline blocks that have no
 * field here. ProfileManager saves whole instances with Java serialization, so the set of fields
 * is part of the stored format.
 */
package de.blinkt.openvpn;

import android.content.Context;

import com.jailbreakvpn.hideme.lifetime.R;

import java.io.Serializable;
import java.util.UUID;

/** A saved VPN profile: the server, the files (a path or inline content), the credentials and the other options. */
public class VpnProfile implements Serializable {
    /** Marks a file field whose value is the file's content rather than its path. */
    public static final String INLINE_TAG = "[[INLINE]]";

    public String mName = "converted Profile";
    /**
     * A fresh random UUID for each new profile; its string form keys the profile in ProfileManager
     * and names its saved file.
     */
    public UUID mUuid = UUID.randomUUID();
    public String mServerName;
    /**
     * Kept when a remote line gives only a host.
     */
    public String mServerPort = "1194";
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mUsername;
    public String mPassword;
    /** The options that the profile has no field for, one a line, passed on to the VPN as they are. */
    public String mCustomConfigOptions = "";

    public String getUUIDString() {
        return mUuid.toString();
    }

    /** R.string.no_error_found, or the string of the first problem that keeps the VPN from starting. */
    public int checkProfile(Context context) {
        if (mServerName == null)
            return R.string.no_remote_defined;
        if (mCaFilename == null && mPKCS12Filename == null)
            return R.string.no_ca_cert_selected;
        return R.string.no_error_found;
    }

    /** The config that the VPN executable is started with. */
    public String getConfigFile() {
        // Custom options come first, before the remote and file options; ConfigParser ends each
        // custom line with a newline, so the remote line starts on its own line.
        StringBuilder cfg = new StringBuilder(mCustomConfigOptions);
        // Example: host vpn.example and the default port give the line remote vpn.example 1194.
        cfg.append("remote ").append(mServerName).append(' ').append(mServerPort).append('\n');
        appendFile(cfg, "ca", mCaFilename);
        appendFile(cfg, "cert", mClientCertFilename);
        appendFile(cfg, "key", mClientKeyFilename);
        appendFile(cfg, "tls-auth", mTLSAuthFilename);
        appendFile(cfg, "pkcs12", mPKCS12Filename);
        return cfg.toString();
    }

    /** Adds a file option: a block for inline content, else the path. */
    public static void appendFile(StringBuilder cfg, String option, String value) {
        // Unset fields write nothing, so only the files a profile has appear in the config.
        if (value == null)
            return;
        // Example: option ca with INLINE_TAG followed by PEM text gives <ca>, the text and </ca>
        // on separate lines; a plain path /x/ca.crt gives ca "/x/ca.crt".
        if (value.startsWith(INLINE_TAG))
            cfg.append('<').append(option).append(">\n").append(value.substring(INLINE_TAG.length()))
                    .append("\n</").append(option).append(">\n");
        else
            cfg.append(option).append(" \"").append(value).append("\"\n");
    }
}
