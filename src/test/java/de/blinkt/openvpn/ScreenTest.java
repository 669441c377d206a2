/*
 * Checks the main screen's touch feedback and navigation drawer under Robolectric, each test
 * starting a fresh Host and acting on its activity.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jailbreakvpn.hideme.lifetime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void touchingTheConnectButtonScalesItsImageThroughTheSpring() throws Exception {
        Host host = new Host();
        ImageView image = host.activity.findViewById(R.id.img_connect);
        long now = SystemClock.uptimeMillis();
        host.activity.findViewById(R.id.btn_connect)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper by one second lets the spring animation settle. With the 0.01
        // tolerance, any scale from 0.89 to 0.91 passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.9f, image.getScaleX(), 0.01f);
        assertEquals(0.9f, image.getScaleY(), 0.01f);
    }

    @Test
    public void theHomeButtonTogglesTheDrawerAndTheTitle() throws Exception {
        Host host = new Host();
        DrawerLayout drawer = host.activity.findViewById(R.id.drawer_layout);
        // A menu item with android.R.id.home acts as the action bar home button. The first press
        // must open the drawer and set the title; the second must close it and bring back the app
        // name.
        host.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(host.waitFor(() -> drawer.isDrawerOpen(Gravity.START)));
        assertEquals("Select a server", host.activity.getSupportActionBar().getTitle());
        host.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // isDrawerVisible stays true until the slide-out has fully finished, so this waits longer
        // than checking isDrawerOpen would.
        assertTrue(host.waitFor(() -> !drawer.isDrawerVisible(Gravity.START)));
        assertEquals("JailbreakVPN", host.activity.getSupportActionBar().getTitle());
    }
}
