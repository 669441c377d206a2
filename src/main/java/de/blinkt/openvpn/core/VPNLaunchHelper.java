/*
 * Starts a VPN for a profile. It writes the profile's config to android.conf in the cache folder,
 * records the profile as the connected one, and sends OpenVPNService the command line and the
 * profile UUID. The service looks the profile up by that UUID in ProfileManager, so the profile
 * must be added there first.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class VPNLaunchHelper {
    /** The VPN executable that the app bundles, which Android puts in the app's nativeLibraryDir. */
    private static final String OPENVPN_EXECUTABLE = "libopenvpn.so";

    /** Writes the profile's config and starts OpenVPNService with the executable's command line. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        File conf = new File(context.getCacheDir(), "android.conf");
        // FileWriter replaces the previous run's config file.
        try (Writer writer = new FileWriter(conf)) {
            writer.write(profile.getConfigFile());
        } catch (IOException e) {
            Log.e("VPNLaunchHelper", "Could not write the VPN config", e);
            // With no config written, nothing is recorded and no service is started.
            return;
        }
        ProfileManager.setConntectedVpnProfile(context, profile);
        String binary = context.getApplicationInfo().nativeLibraryDir + "/" + OPENVPN_EXECUTABLE;
        Intent intent = new Intent(context, OpenVPNService.class);
        // The executable gets only the config path here; OpenVPNService adds the management
        // options to this list.
        intent.putExtra(OpenVPNService.EXTRA_ARGV, new String[]{binary, "--config", conf.getPath()});
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
