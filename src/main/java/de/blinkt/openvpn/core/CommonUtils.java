/*
 * Helpers used while building profiles: reading a file into the inline form that VpnProfile writes
 * as a block, keeping a profile's name distinct from those ProfileManager holds, and showing a
 * plain OK dialog.
 */
package de.blinkt.openvpn.core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CommonUtils {

    /** The file's content marked as inline; null and already inline values stay as they are. */
    public static String embedFile(String path) throws IOException {
        return embedFile(path, false);
    }

    /** As embedFile(path), a binary file's content base64-encoded. */
    public static String embedFile(String path, boolean base64) throws IOException {
        // An already inline value is returned unchanged, so callers can pass every file field
        // through this without checking it first.
        if (path == null || path.startsWith(VpnProfile.INLINE_TAG))
            return path;
        // Reads the whole file at once; a missing or unreadable file throws IOException to the
        // caller.
        byte[] data = Files.readAllBytes(new File(path).toPath());
        return VpnProfile.INLINE_TAG + (base64 ? Base64.encodeToString(data, Base64.DEFAULT)
                : new String(data, StandardCharsets.UTF_8));
    }

    /** Gives the profile a name that no saved profile has, numbering it when its own is taken. */
    public static void setUniqueProfileName(Context context, ProfileManager profileManager, VpnProfile profile) {
        String name = profile.mName;
        // Tries the name itself, then name (2), name (3) and so on; example: with A and A (2)
        // already held, the profile becomes A (3).
        for (int i = 2; profileManager.getProfileByName(name) != null; i++)
            name = profile.mName + " (" + i + ")";
        profile.mName = name;
    }

    public static void showDialog(Context context, String title, String message, int iconRes) {
        // A null listener on the positive button makes OK just close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(iconRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
