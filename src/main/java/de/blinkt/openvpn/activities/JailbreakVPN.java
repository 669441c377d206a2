/*
 * Shows a VPN server list in a side drawer and connects to the chosen server, driving the whole
 * connect and disconnect cycle from one screen. On create it fetches the server list over HTTP and
 * parses it into the application object's server list, which the list adapter reads directly.
 * Connecting then runs a fixed chain: fetch per-server credentials and config, write the config to
 * a file, parse it into a VpnProfile, save it, ask for VPN permission, and start OpenVPN on a
 * background thread. VPN state callbacks update the button label, images and list lock. The button
 * label doubles as the connection state that the connect and disconnect paths read.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.jailbreakvpn.hideme.lifetime.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.CommonUtils;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.CustomerConfig;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.Server;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own VPN state listener (updateState), touch listener for the connect
 * button's press animation, and spring listener that turns the spring value into the button
 * image's scale.
 */
public class JailbreakVPN extends AppCompatActivity implements VpnStatus.StateListener, View.OnTouchListener, SpringListener {

    /**
     * Set in onCreate and used by every method here: it holds the server list, the selected and
     * connected server, and the VPN user and password that onSelectVPNProfile copies into the
     * profile.
     */
    public static ICSOpenVPNApplication jailbreakApp;
    public static String mAndroidId;
    /**
     * Built in onCreate as the secure Android ID, a hyphen and the OS release, for example
     * "abc-9". addServers sends it as the uniqueid query parameter.
     */
    public static String mUniqueId = "";
    private DrawerLayout mDrawerLayout;
    private String mActivityTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView server_list;
    private Button mBtnConnect, mBtnChooseServer;
    private ImageView mImgConnect;
    private ImageView mConnIcon;
    /**
     * The end value is set to 1 on touch down and to 0 on touch up; onSpringUpdate maps the moving
     * value to the connect image's scale.
     */
    private Spring mSpring;
    private SpringSystem mSpringSystem;
    /**
     * Every request added here is tagged with TAG, so cancelAll(TAG) drops any pending API call.
     * The queue is stopped in onDestroy.
     */
    private RequestQueue queue;
    /**
     * Stays null until the first server list response arrives, which is why setSelectedRadio
     * checks it before notifying.
     */
    private ServerArrayAdapter adapter;
    /**
     * Assigned only by onSaveProfile and read by startVPN and by the launch thread in
     * onActivityResult, so onSaveProfile must run before startVPN.
     */
    private VpnProfile mSelectedProfile;
    /**
     * Index into the application's server list of the server last chosen for connecting, or -1 for
     * none. onCreate restores it from the application object, and updateState uses it to record
     * the connected server.
     */
    private static int mSelectedServer = -1;
    /**
     * openLink acts only while this is true and then clears it. Both disconnect paths set it back
     * to true, so the check page opens at most once per connection.
     */
    private boolean mOpenLink = true;
    public static final String TAG = "JailbreakVPN";
    public static final String CHECK_IP_URL = "https://www.serviceprovider.example/checkip.php?v=81&p=com.example.vpnapp";

    /**
     * Row the user last tapped, or -1 for none. Passing -1 to onBtnConnectClick makes it choose
     * the best server instead.
     */
    private static int mUserServer = -1;
    public static final String SERVER_API_URL = "https://serviceprovider.example/apitest/v2";
    public static final String SUPPORT_EMAIL = "help@serviceprovider.example";
    public static final String SUPPORT_URL = "https://www.serviceprovider.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jailbreak_vpn);

        // For example, a secure ID of "abc" on release "9" gives "abc-9".
        mUniqueId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Build.VERSION.RELEASE;
        jailbreakApp = (ICSOpenVPNApplication) getApplicationContext();
        // Reads back the selection stored by onBtnConnectClick, so a recreated activity keeps the
        // last chosen index.
        mSelectedServer = jailbreakApp.getSelectedServer();
        queue = Volley.newRequestQueue(JailbreakVPN.this);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mBtnConnect = findViewById(R.id.btn_connect);
        mBtnChooseServer = findViewById(R.id.choose_server);
        mImgConnect = findViewById(R.id.img_connect);
        mConnIcon = findViewById(R.id.connicon);
        server_list = findViewById(R.id.server_list);

        // Because onTouch returns true for ACTION_DOWN and ACTION_UP, the view's own touch
        // handling is skipped for those events. Finger taps are therefore handled in onTouch; the
        // click listener set below runs only when the button is clicked without touch, such as
        // through a key or accessibility action.
        mBtnConnect.setOnTouchListener(this);
        mSpringSystem = SpringSystem.create();
        mSpring = mSpringSystem.createSpring();
        mSpring.addListener(this);
        // Tension 800 and friction 20 give a stiff, short press and release animation.
        SpringConfig config = new SpringConfig(800, 20);
        mSpring.setSpringConfig(config);
        // Single choice mode lets setItemChecked keep exactly one row checked.
        server_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        server_list.setFocusableInTouchMode(true);

        // The drawer toggle must exist before onPostCreate and onConfigurationChanged call into
        // it.
        setupDrawer();

        // The request is asynchronous, so the adapter is attached later in processMRTSLSResponse;
        // until then the list is empty.
        addServers();

        server_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Divider rows cannot be selected, but the drawer still closes for any tapped row.
                if (!jailbreakApp.getServers().get(position).isDivider()) {
                    Log("setting server : " + position);
                    server_list.setItemChecked(position, true);
                    mUserServer = position;

                    server_list.setItemChecked(position, true);
                    // The row's radio button shows the server's isSelected flag as bound by the
                    // adapter. Tapping the row that is already selected leaves the connection
                    // alone; any other row starts a connection to that position, which first
                    // disconnects any current one.
                    RadioButton rb = view.findViewById(R.id.rbSelectedRow);
                    if (!rb.isChecked()) {
                        adapter.notifyDataSetChanged();
                        onBtnConnectClick(position);
                    }
                }

                try {
                    // The close call sits in a try block and any exception is swallowed, so a
                    // failure to close the drawer cannot break the tap handling.
                    mDrawerLayout.closeDrawer(Gravity.START);
                } catch (Exception ex) {
                    Log("No Drawer view Found");
                }
            }
        });

        // Returning true consumes the long press, so a long press never also counts as a row
        // click.
        server_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
                return true;
            }
        });

        mBtnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label acts as the state: the connect label means idle, and any other label
                // sends the click to doDisconnect plus cancelling the pending API request.
                if (mBtnConnect.getText().toString().equals(getString(R.string.connect))) {
                    onBtnConnectClick(mUserServer);
                } else {

                    doDisconnect();
                    queue.cancelAll(TAG);
                }
            }
        });

        mBtnChooseServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        // Saved so the drawer listener can restore the title when the drawer closes.
        mActivityTitle = getTitle().toString();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);
    }


    @Override
    public void onSpringUpdate(Spring spring) {
        // Shrink the connect image by up to 10% as the spring value moves from 0 to 1.
        float mappedValue = (float) spring.getCurrentValue();
        // For example, a spring value of 1 gives scale 0.9, and 0.5 gives 0.95.
        float scale = 1f - (mappedValue * 0.1f);
        mImgConnect.setScaleX(scale);
        mImgConnect.setScaleY(scale);
    }

    @Override
    public void onSpringAtRest(Spring spring) {
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Down compresses the image and up releases it and toggles the connection in the same way
        // as the click listener. Other actions return false and are left to the view.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mSpring.setEndValue(1);
                break;
            case MotionEvent.ACTION_UP:
                mSpring.setEndValue(0);
                if (mBtnConnect.getText().toString().equals(getString(R.string.connect))) {
                    onBtnConnectClick(mUserServer);
                } else {
                    doDisconnect();
                    queue.cancelAll(TAG);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public void Log(String data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's icon in step with a configuration change that does not
        // recreate the activity.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's restored open or closed state once the activity
        // has finished creating.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the home button open and close the drawer before any other menu handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set while the service is bound (from onResume to onPause) and null otherwise, so callers
     * must check it before use.
     */
    protected OpenVPNService mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

    };

    /**
     * Returns the UI to idle: connect label, red background, idle icon and a re-enabled server
     * list. Every failure and disconnect path ends here.
     */
    private void resetConnectButton() {
        mImgConnect.clearAnimation();
        Log("reset connect button");
        mBtnConnect.setText(R.string.connect);
        mImgConnect.setBackgroundResource(R.drawable.redb);
        server_list.setEnabled(true);
        mConnIcon.setImageResource(R.drawable.thief_12);
    }

    /**
     * Acts only when the label is disconnect or cancel, so in the idle or connecting state it does
     * nothing. It clears the connected server, marks the saved profile disconnected, stops the VPN
     * through the management interface if the service is bound, and resets the UI. Any exception
     * is swallowed.
     */
    private void doDisconnect() {
        try {

            if (mBtnConnect.getText().toString().equals(getString(R.string.disconnect)) || mBtnConnect.getText().toString().equals(getString(R.string.cancel))) {
                Log("disconnecting");
                jailbreakApp.setConnectedServer(null);
                ProfileManager.setConntectedVpnProfileDisconnected(JailbreakVPN.this);
                if (mService != null && mService.getManagement() != null) {
                    mService.getManagement().stopVPN(false);
                }
                mOpenLink = true;
                resetConnectButton();
            }
        } catch (Exception ex) {
            Log("Error on Disconnect");
        }
    }

    /**
     * Returns the index of the non-failed, non-divider server with the smallest response time
     * below 1000, or -1 if none qualifies. The comparison is strict, so ties keep the earlier
     * server; for example, times 250, 90, 90 give index 1. Dividers and failed servers still
     * advance the index, so the result is a position in the full list.
     */
    private int getBestServer() {
        int i = 0;
        int index = -1;
        long minRp = 1000;
        for (Server s : jailbreakApp.getServers()) {
            if (!s.getFailed() && !s.isDivider()) {
                if (s.getReptime() < minRp) {
                    minRp = s.getReptime();
                    index = i;
                }
            }
            i++;
        }
        return index;
    }

    private boolean hasServers() {
        return jailbreakApp.getServers() != null && jailbreakApp.getServers().size() > 0;
    }

    /**
     * True only for an index inside a non-empty server list; -1 and any index at or past the list
     * size are rejected.
     */
    private boolean isValidSelection(int servId) {
        return hasServers() && servId >= 0 && servId < jailbreakApp.getServers().size();
    }

    /**
     * Tears down any current session, settles on a server index, marks it selected, switches the
     * UI to connecting, and asks the API for that server's credentials and config. When there is
     * no server list, it instead offers to fetch the list again.
     */
    private void onBtnConnectClick(int servId) {
        Log("Connecting to server : " + servId);
        if (!hasServers()) {
            new MaterialDialog.Builder(this)
                    .title("No Server")
                    .content("Sorry we could not find any server, it may be a connection problem, please retry")
                    .positiveText("Retry")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            addServers();
                        }
                    })
                    .show();
        } else {
            // Runs before the new request so that a connected or connecting session is stopped
            // first. doDisconnect acts only when the label is disconnect or cancel.
            doDisconnect();
            int id;
            // A negative id, or one past the end of a list that has since shrunk, falls back to the
            // best server.
            if (!isValidSelection(servId)) {
                id = getBestServer();
                Log("Best server got : " + id);
                if (id == -1) {
                    Log(getString(R.string.no_server));
                    return;
                }
            } else {
                id = servId;
            }
            // Stored both here and in the application object, so updateState and a recreated
            // activity see the same choice.
            mSelectedServer = id;
            jailbreakApp.setSelectedServer(mSelectedServer);
            Server server = jailbreakApp.getServers().get(id);
            // Clears the failed flag so the server can be picked by getBestServer again.
            server.setFailed(false);
            setSelectedRadio(id);

            server_list.setItemChecked(id, true);
            server_list.setSelection(id);


            mBtnConnect.setText(getString(R.string.connecting));

            mImgConnect.setBackgroundResource(R.drawable.yellowb);
            mConnIcon.setImageResource(R.drawable.thief_03);

            server_list.setItemChecked(id, true);

            // The list stays locked while connecting and is unlocked again by resetConnectButton.
            server_list.setEnabled(false);

            // The query carries the chosen server's desired IP; the response is parsed in
            // onResponse below.
            String cmdURL = SERVER_API_URL + "/vpnc.php?desiredip=" + jailbreakApp.getServers().get(id).getDesiredIp();
            Log(cmdURL);
            StringRequest stringReq = new StringRequest(Request.Method.GET,
                    cmdURL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log(response);

                            if (response.startsWith(getString(R.string.vpnerror))) {
                                // The vpnerror resource string is used as a regex here. An error
                                // reply is logged, and the button returns to connect.
                                Log(response.replaceAll(getString(R.string.vpnerror), ""));
                                resetConnectButton();

                            } else {
                                // The reply is a set of fields separated by '#', each with a
                                // prefix, for example "VPNUser:u#VPNPassword:p#VPNConfig:...".
                                // onConnect runs as soon as the config field is reached and reads
                                // the user and password from the application object, so those
                                // fields must come before the config field to be used for this
                                // connection.
                                String[] lines = response.split("#");
                                for (int i = 0; i < lines.length; i++) {
                                    if (lines[i].startsWith("VPNUser:")) {
                                        // replaceAll removes every match of the prefix, not only
                                        // the leading one.
                                        String value = lines[i].replaceAll("VPNUser:", "");
                                        jailbreakApp.setVpnUser(value);
                                    } else if (lines[i].startsWith("VPNPassword:")) {
                                        String value = lines[i].replaceAll("VPNPassword:", "");
                                        jailbreakApp.setVpnPassword(value);
                                    } else if (lines[i].startsWith("VPNConfig:")) {
                                        // Each "<br>" marker becomes a CRLF line break, giving
                                        // back the multi-line config text before it is written to
                                        // the file.
                                        String config = lines[i].replaceAll("VPNConfig:", "").replaceAll("<br>", "\r\n");
                                        onConnect(config);
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Retry calls onBtnConnectClick with mUserServer again, so a
                            // best-server fallback is recomputed. Exit ends the whole process with
                            // System.exit(0).
                            new MaterialDialog.Builder(JailbreakVPN.this)
                                    .title(R.string.alert_no_internet_title)
                                    .content(R.string.alert_no_internet_message)
                                    .positiveText(R.string.alert_no_internet_retry)
                                    .negativeText(R.string.alert_no_internet_exit)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            onBtnConnectClick(mUserServer);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        }
                    }
            );

            // The tag lets the connect and disconnect handlers cancel this request with
            // queue.cancelAll(TAG).
            stringReq.setTag(JailbreakVPN.TAG);
            queue.add(stringReq);
        }
    }

    /**
     * Writes the config text to the config file in the app's files directory, then builds, saves
     * and starts a profile from that file. A write failure resets the button and stops the chain.
     */
    private void onConnect(String ret) {
        // Create Config File
        try {
            Log("config : " + ret);
            String filePath = getFilesDir().getPath() + "/" + CustomerConfig.Config_File_Name;
            Log("using config from : " + filePath);

            // Takes the part of the path before the last '/' and creates those directories if they
            // are missing, which covers a config file name that contains subdirectories.
            File file = new File(filePath.substring(0, filePath.lastIndexOf("/")));
            if (!file.exists())
                file.mkdirs();


            // FileOutputStream truncates an existing file, so each connection replaces the
            // previous config. getBytes uses the platform default charset, which is UTF-8 on
            // Android.
            OutputStream output = new FileOutputStream(filePath);
            output.write(ret.getBytes());

            output.close();
        } catch (Exception e) {
            Log("Couldn't save vpn config : " + e.getMessage());
            resetConnectButton();
            return;
        }

        // Set VPN Profile
        VpnProfile vp = onSelectVPNProfile();
        // onSaveProfile must run first because startVPN reads mSelectedProfile, which
        // onSaveProfile sets.
        if (vp != null) {
            onSaveProfile(vp);
            startVPN();

        } else {
            Log("Vpn config is null!");
        }
    }

    /**
     * Saves the profile and runs its self-check; any result other than no_error_found ends the
     * method without starting anything. VpnService.prepare returns null when VPN permission is
     * already granted and an intent to ask the user otherwise. Request code 70 links this method
     * to onActivityResult.
     */
    private void startVPN() {
        ProfileManager.getInstance(this).saveProfile(this, mSelectedProfile);
        int error = mSelectedProfile.checkProfile(this);
        if (error != R.string.no_error_found)
            return;

        Intent intent = VpnService.prepare(this);
        boolean showAlways = true;

        // Check if we need to show the alert view
        if (!showAlways)
            intent = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getBoolean("useCM9Fix", false);
        prefs.getBoolean("loadTunModule", false);

        if (intent != null) {
            // Reports the waiting-for-user-input state to VpnStatus before the system permission
            // dialog is shown.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_password,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Ask the user for VPN permission
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // With permission already granted, calls onActivityResult directly with RESULT_OK, so
            // both cases start the VPN through the same code.
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // Only request code 70, the one used in startVPN, is handled; other results only reach the
        // superclass.
        if (request == 70) {
            if (result == RESULT_OK) {
                class startOpenVpnThread extends Thread {
                    @Override
                    public void run() {
                        // Runs on a new thread, off the UI thread, using the profile saved by
                        // onSaveProfile and the base context.
                        VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
                    }
                }

                new startOpenVpnThread().start();

            }
            // If the user refuses permission, the UI goes back to idle. doDisconnect acts only if
            // the label is disconnect or cancel; resetConnectButton runs either way.
            if (result == RESULT_CANCELED) {
                Log("Vpn permission cancelled");
                doDisconnect();
                resetConnectButton();
            }
        }
    }

    /**
     * Gives the profile a unique name, adds it, saves both the profile and the profile list, and
     * then makes it the profile that startVPN launches.
     */
    private void onSaveProfile(VpnProfile vp) {
        ProfileManager vpl = ProfileManager.getInstance(this);
        CommonUtils.setUniqueProfileName(this, vpl, vp);
        vpl.addProfile(vp);
        vpl.saveProfile(this, vp);
        vpl.saveProfileList(this);
        mSelectedProfile = vp;
    }

    /**
     * Reads back the file written by onConnect, parses it with ConfigParser and converts it into a
     * VpnProfile. Each certificate, key and TLS-auth filename field is replaced with the result of
     * CommonUtils.embedFile, and the credentials come from the application object. An IO or parse
     * error returns null.
     */
    private VpnProfile onSelectVPNProfile() {
        String vpnProfilePath = getFilesDir().getPath() + "/" + CustomerConfig.Config_File_Name;
        VpnProfile profile;
        try {

            File f = new File(vpnProfilePath);
            if (!f.exists())
                CommonUtils.showDialog(this, "Error", "The Config File does not exist.", R.drawable.infoicon);
            InputStream is = new FileInputStream(f);
            ConfigParser cp = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            isr.close();
            profile = cp.convertProfile();

            // The filename fields are passed through CommonUtils.embedFile one by one; only the
            // PKCS12 field uses the extra true argument.
            profile.mCaFilename = CommonUtils.embedFile(profile.mCaFilename);
            profile.mClientCertFilename = CommonUtils.embedFile(profile.mClientCertFilename);

            profile.mClientKeyFilename = CommonUtils.embedFile(profile.mClientKeyFilename);

            profile.mTLSAuthFilename = CommonUtils.embedFile(profile.mTLSAuthFilename);

            profile.mPKCS12Filename = CommonUtils.embedFile(profile.mPKCS12Filename, true);

            // These are the values the connect response stored just before the VPNConfig field was
            // handled.
            profile.mUsername = jailbreakApp.getVpnUser();
            profile.mPassword = jailbreakApp.getVpnPassword();

            return profile;
        } catch (IOException e) {
            Log("Couldn't set vpn config : " + e.getMessage());
        } catch (ConfigParser.ConfigParseError e) {
            Log("Couldn't set vpn config : " + e.getMessage());
        }
        return null;
    }

    /**
     * Opens the URL in a new task at most once per connection, guarded by mOpenLink. It first pins
     * one browser package; if that app is missing, ActivityNotFoundException triggers a retry
     * without a package, so any app that handles the URL can open it.
     */
    private void openLink(String url) {


        if (mOpenLink) {

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setPackage("com.android.chrome");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // fallback
                i.setPackage(null);
                startActivity(i);
            }
            mOpenLink = false;
        }
    }

    /**
     * Clears the selected flag on every server and then sets it on one index; a negative index
     * leaves none selected. A non-negative index must be inside the list. The adapter is then told
     * to redraw so the radio buttons match.
     */
    private void setSelectedRadio(int index) {
        if (hasServers()) {
            List<Server> lst = jailbreakApp.getServers();
            for (Server server : lst) {
                server.setSelected(false);
            }
            if (index > -1) {
                lst.get(index).setSelected(true);
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers a drawer toggle that shows the select-server title while the drawer is open and
     * the saved activity title once it is closed, and refreshes the options menu each time.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.select_server);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(mActivityTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Requests the server list for this device's unique ID. A reply goes to processMRTSLSResponse,
     * and a network error goes to the retry dialog.
     */
    private void addServers() {

        String cmdURL = SERVER_API_URL + "/mrtsl.php?uniqueid=" + mUniqueId;
        Log(cmdURL);
        StringRequest stringReq = new StringRequest(Request.Method.GET,
                cmdURL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log(response);

                        processMRTSLSResponse(response);
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorRetrievingServers();
                    }


                }
        );

        stringReq.setTag(TAG);
        queue.add(stringReq);

    }
    /**
     * Shared by a network failure and by a reply that yields no servers. Retry fetches the list
     * again, and exit ends the process with System.exit(0).
     */
    private void errorRetrievingServers() {
        new MaterialDialog.Builder(JailbreakVPN.this)
                .title(R.string.alert_no_internet_title)
                .content(R.string.alert_no_internet_message)
                .positiveText(R.string.alert_no_internet_retry)
                .negativeText(R.string.alert_no_internet_exit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        addServers();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        System.exit(0);
                    }
                })
                .show();
    }
    private void refreshJailbreakVPNApp(String ret) {
        jailbreakApp.clearData();

        String[] lines = ret.split("#");
        for (int i = 0; i < lines.length; i++) {

            if (lines[i].startsWith("Server:")) {
                try {
                    String line = lines[i].replaceAll("Server:", "");
                    String[] server_infos = line.split(",");
                    Server server = new Server();
                    server.setId(Integer.valueOf(server_infos[0]));
                    server.setCity(server_infos[1]);
                    server.setCountry(server_infos[2]);
                    server.setIsoCode(server_infos[3]);
                    server.setProto(server_infos[4]);
                    server.setIp(server_infos[5]);
                    server.setPort(Integer.valueOf(server_infos[6]));
                    server.setLoad(Integer.valueOf(server_infos[7]));
                    server.setFailed(false);
                    // Every new server starts at -1. Since -1 is below getBestServer's limit of
                    // 1000 and ties keep the first, the first eligible server wins until response
                    // times are updated.
                    server.setReptime((long) -1);

                    jailbreakApp.getServers().add(server);
                    Log("added server : " + server.getIp());
                } catch (Exception e) {
                    Log("wrong server line : " + lines[i]);
                }
            } else {
                Log("Unknown field in MRTSL");
                Log(lines[i]);
            }
        }

        // Sorting by title reorders the list, so every stored index (mSelectedServer, mUserServer
        // and the list rows) is a position in this sorted order.
        Collections.sort(jailbreakApp.getServers(), new Comparator<Server>() {
            @Override
            public int compare(Server first, Server second) {
                return first.getServerTitle().compareTo(second.getServerTitle());
            }
        });

        // With no parsed servers, the button is disabled with a no-server label and the retry
        // dialog is shown.
        if (jailbreakApp.getServers().size() == 0) {
            Log(getString(R.string.no_server));
            mBtnConnect.setText(R.string.no_server);
            mBtnConnect.setEnabled(false);
            errorRetrievingServers();
        } else {
            mBtnConnect.setText(R.string.connect);
            mBtnConnect.setEnabled(true);
            int count = 0;
            for (Server s : jailbreakApp.getServers()) {
                if (s.isDivider()) {
                    count++;
                } else {
                    if (s.getProto().toLowerCase().equals("tcp"));
                    if (s.getProto().toLowerCase().equals("udp"));
                }
            }

        }
        mConnIcon.setImageResource(R.drawable.thief_12);
    }

    /**
     * A reply that starts with the error marker is only logged; the list and adapter are left
     * unchanged and no dialog is shown. Otherwise the server list is rebuilt and a new adapter is
     * attached over it.
     */
    private void processMRTSLSResponse(String retstr) {
        if (retstr.startsWith(getString(R.string.vpnerror))) {
            Log(retstr.replaceAll(getString(R.string.vpnerror), ""));
        } else {
            Log("refreshing app");
            refreshJailbreakVPNApp(retstr);
            Log("done");
            server_list.setEnabled(false);
            // The adapter wraps the application's list directly, so changes to server objects
            // appear after notifyDataSetChanged without rebuilding it.
            adapter = new ServerArrayAdapter(JailbreakVPN.this);
            server_list.setAdapter(adapter);
            server_list.setEnabled(true);
            // For example, a stored index of 3 with 10 rows scrolls to row 3; an index of 0, -1 or
            // one past the end scrolls to the top, which for 0 is the same row.
            if (mSelectedServer > 0 && mSelectedServer < adapter.getCount()) {
                Log("setting selection : " + mSelectedServer + " size : " + adapter.getCount());
                server_list.setSelection(mSelectedServer);
            } else {
                server_list.setSelection(0);
            }

            server_list.requestFocus();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * VpnStatus may call this from other threads, so all UI work is posted with runOnUiThread.
     * Auth failure and exit reset the UI; connected records the server, turns the UI green and
     * opens the check page once; the in-progress states show cancel and lock the list;
     * disconnected also reopens the drawer. Other resource ids are ignored, and exceptions from a
     * finished activity are swallowed.
     */
    @Override
    public void updateState(String status, final String logmessage, final int resid, final VpnStatus.ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (resid) {
                        case R.string.state_auth_failed:
                        case R.string.state_exiting:
                            Log("Disconnected : selected server : " + mSelectedServer);
                            jailbreakApp.setConnectedServer(null);
                            resetConnectButton();
                            break;
                        case R.string.state_connected:
                            Log("Connected : selected server : " + mSelectedServer);
                            // The guard skips recording a connected server when no index was ever
                            // chosen.
                            if (mSelectedServer >= 0)
                                jailbreakApp.setConnectedServer(jailbreakApp.getServers().get(mSelectedServer));
                            jailbreakApp.getConnectedServer();
                            mBtnConnect.setText(getString(R.string.disconnect));
                            mImgConnect.setBackgroundResource(R.drawable.greenb);
                            mConnIcon.setImageResource(R.drawable.thief_17);
                            openLink(CHECK_IP_URL);


                            break;
                        case R.string.state_connecting:
                        case R.string.state_resolve:
                        case R.string.state_get_config:
                        case R.string.state_assign_ip:
                        case R.string.state_add_routes:
                        case R.string.state_tcp_connect:
                        case R.string.state_auth:
                        case R.string.state_reconnecting:
                        case R.string.state_wait:
                            mBtnConnect.setText(getString(R.string.cancel));
                            server_list.setEnabled(false);
                            break;

                        case R.string.state_disconnected:
                            mOpenLink = true;
                            Log("Disconnected : selected server : " + mSelectedServer);
                            jailbreakApp.setConnectedServer(null);
                            mDrawerLayout.openDrawer(Gravity.START);
                            resetConnectButton();
                            break;
                    }
                } catch (Exception ex) {
                    Log("Activity is already dead");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is removed only in onDestroy, so state updates keep arriving while the
        // activity is paused.
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running; mConnection fills in mService
        // once the bind completes.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume; mService stays set until onServiceDisconnected clears
        // it.
        unbindService(mConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
        // Stops the request queue's dispatchers, so no later request on this queue is processed.
        queue.stop();
    }

    /**
     * Binds the application's server list to rows that show a country flag, a selection radio
     * button and the server title.
     */
    class ServerArrayAdapter extends ArrayAdapter<Server> {
        private LayoutInflater inflater;
        Context context;

        public ServerArrayAdapter(Context context) {

            super(context, R.layout.server_list_item, jailbreakApp.getServers());
            this.context = context;
            this.inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            // Non-divider rows are inflated fresh on every call. Divider rows reuse the recycled
            // convertView, or inflate the row layout when there is none.
            if (!jailbreakApp.getServers().get(position).isDivider()) {
                rowView = inflater.inflate(R.layout.server_list_item, parent, false);

                ImageView serverIcon = rowView.findViewById(R.id.server_icon);
                // The flag resource comes from the application object's mapping of the server's
                // ISO code.
                serverIcon.setImageResource(jailbreakApp.getCountryFlag(jailbreakApp.getServers().get(position).getIsoCode()));
            }
            if (rowView == null)
                rowView = inflater.inflate(R.layout.server_list_item, parent, false);
            // A recycled divider row may still show an old check, so the radio is cleared first
            // and then set from the server's selected flag.
            RadioButton rbSelectedRow = rowView.findViewById(R.id.rbSelectedRow);
            if (rbSelectedRow != null) {
                rbSelectedRow.setChecked(false);
                if (jailbreakApp.getServers().get(position).isSelected()) {
                    rbSelectedRow.setChecked(true);
                }
            }
            TextView serverTitle = rowView.findViewById(R.id.server_title);

            // The title shown here is the same value the server list is sorted by in
            // refreshJailbreakVPNApp.
            String title = jailbreakApp.getServers().get(position).getServerTitle();
            serverTitle.setText(title);

            return rowView;
        }
    }
}
