package de.blinkt.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jailbreakvpn.hideme.lifetime.R;

import de.blinkt.openvpn.activities.JailbreakVPN;
import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android plays on a phone: the app's VPN executable in nativeLibraryDir
 * (Debian's openvpn), OpenVPNService bound and sent the started-service intents, VPN consent
 * answered, frames for the drawer. Also starts and stops the API stand-in for tests that need it.
 */
public class Host {
    public static final Path RUN = Paths.get("stubs/run");
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance answers both the bind and the started intents, so the app and the tests
     * work with the same object.
     */
    public final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
    public final JailbreakVPN activity;
    public final ListView servers;
    /** The user's answer to the VPN consent dialog. */
    public int consent = Activity.RESULT_OK;
    /** Whether a started-service intent reaches the service, which then runs the VPN. */
    public boolean runVpn = true;
    public Intent lastStart;

    public Host() throws Exception {
        Path lib = app.getFilesDir().toPath().resolve("lib");
        Files.createDirectories(lib);
        // createSymbolicLink throws if the link already exists, so the link is made only when it
        // is missing.
        if (!Files.isSymbolicLink(lib.resolve("libopenvpn.so")))
            Files.createSymbolicLink(lib.resolve("libopenvpn.so"), Paths.get("/usr/sbin/openvpn"));
        // VPNLaunchHelper builds the executable's path from this field.
        app.getApplicationInfo().nativeLibraryDir = lib.toString();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        activity = Robolectric.buildActivity(JailbreakVPN.class).setup().get();
        servers = activity.findViewById(R.id.server_list);
    }

    /** Runs the app until the condition holds; false after 20 s. */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of real time from the call.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Intent start = shadowOf(app).getNextStartedService();
            // Robolectric lists the bind intent too; Android gives only started ones to onStartCommand.
            if (start != null && !OpenVPNService.START_SERVICE.equals(start.getAction())) {
                lastStart = start;
                // With runVpn off, the intent is only recorded and no VPN process starts.
                if (runVpn)
                    service.onStartCommand(start, 0, 1);
            }
            ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
            if (ask != null)
                shadowOf(activity).receiveResult(ask.intent, consent, null);
            // Advances the drawer's settle animation one step in each round.
            activity.findViewById(R.id.drawer_layout).computeScroll();
            // Each round moves the main looper's clock 20 ms and sleeps 20 ms of real time, so
            // background threads such as API calls can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }

    public boolean waitForServers(int count) throws InterruptedException {
        return waitFor(() -> servers.getAdapter() != null && servers.getAdapter().getCount() == count);
    }

    public static void stopApi() throws Exception {
        Path pidFile = RUN.resolve("api.pid");
        long pid = Long.parseLong(new String(Files.readAllBytes(pidFile)).trim());
        Files.delete(pidFile);
        ProcessHandle.of(pid).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    /** Starts the API stand-in serving the given data folder, once the running one is stopped. */
    public static void startApi(String data) throws Exception {
        new ProcessBuilder("java", "stubs/ApiServer.java", data, RUN.toString())
                .redirectErrorStream(true).redirectOutput(RUN.resolve("api.log").toFile()).start();
        // Waits at most 20 s, in 100 ms steps, for the new pid file, and returns even when none
        // appears.
        for (int i = 0; i < 200 && !Files.exists(RUN.resolve("api.pid")); i++)
            Thread.sleep(100);
    }
}
