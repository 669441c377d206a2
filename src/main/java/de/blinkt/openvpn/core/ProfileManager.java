/*
 * Keeps the saved VPN profiles in memory, keyed by UUID string, and stores them on disk. Each
 * profile is a Java-serialized file named <uuid>.vp, and the set of UUIDs lives in the VPNList
 * preferences. The single instance loads every listed profile the first time getInstance runs.
 * addProfile, saveProfile and saveProfileList are separate calls, so a profile survives a restart
 * only when all three have been made for it. The UUID of the profile started last is also kept in
 * the preferences.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** The saved profiles: each in its own file of app storage, their UUIDs listed in the preferences. */
public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String LAST_CONNECTED_KEY = "lastConnectedProfile";
    /**
     * Created once by getInstance and then shared by every caller, whatever Context they pass.
     */
    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        // getInstance is synchronized, so two first callers cannot both create and load an
        // instance.
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void loadProfiles(Context context) {
        // A profile whose file is missing or unreadable is logged and skipped, and the others
        // still load.
        for (String uuid : prefs(context).getStringSet(LIST_KEY, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                // Keyed by the UUID stored in the object, which matches the file name when
                // saveProfile wrote it.
                profiles.put(profile.getUUIDString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                Log.e("ProfileManager", "Could not load profile " + uuid, e);
            }
        }
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.e("ProfileManager", "Could not save profile " + profile.mName, e);
        }
    }

    public void saveProfileList(Context context) {
        // Stores a copy of the current keys, so the preference lists exactly the profiles in
        // memory, including ones only added.
        Set<String> uuids = new HashSet<>(profiles.keySet());
        prefs(context).edit().putStringSet(LIST_KEY, uuids).apply();
    }

    public VpnProfile getProfileByName(String name) {
        // A linear scan; if two profiles share a name, the first one the map yields is returned.
        for (VpnProfile profile : profiles.values())
            if (profile.mName.equals(name))
                return profile;
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        // Loads all profiles on first use; an unknown or null UUID gives null.
        return getInstance(context).profiles.get(uuid);
    }

    /** Remembers the profile that the VPN is started with. */
    public static void setConntectedVpnProfile(Context context, VpnProfile profile) {
        // apply writes in the background, so this call does not block on disk.
        prefs(context).edit().putString(LAST_CONNECTED_KEY, profile.getUUIDString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED_KEY).apply();
    }
}
