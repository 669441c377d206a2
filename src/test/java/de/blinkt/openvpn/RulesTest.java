/*
 * Checks the OpenVPN config parser, profile validation, unique profile naming and the mapping of
 * state names to string resources, under Robolectric so a real application Context exists. Most
 * tests build profiles through parse, so their assertions describe what convertProfile fills in
 * from the text it was given.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import com.jailbreakvpn.hideme.lifetime.R;

import de.blinkt.openvpn.core.CommonUtils;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * parseConfig must run before convertProfile, because the profile is built only from what the
     * parser has already read.
     */
    private static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Test
    public void theParserReadsInlineBlocksQuotedArgumentsAndComments() throws Exception {
        // The input mixes a comment line, a quoted path containing a space, a multi-line inline
        // key block and an option with leading spaces.
        VpnProfile profile = parse("# a comment\nclient\nremote vpn.example 1195\nca \"/sdcard/my ca.crt\"\n"
                + "<key>\nKEY LINE 1\nKEY LINE 2\n</key>\n  auth-user-pass\n");
        assertEquals("vpn.example", profile.mServerName);
        assertEquals("1195", profile.mServerPort);
        assertEquals("/sdcard/my ca.crt", profile.mCaFilename);
        // Inline block contents are kept with INLINE_TAG in front, their lines joined by newlines,
        // with no trailing newline.
        assertEquals(VpnProfile.INLINE_TAG + "KEY LINE 1\nKEY LINE 2", profile.mClientKeyFilename);
        // Options without a profile field (client and auth-user-pass) are kept in order as custom
        // options, each ending in a newline, with the indentation stripped.
        assertEquals("client\nauth-user-pass\n", profile.mCustomConfigOptions);
    }

    @Test
    public void unreadableConfigsRaiseConfigParseError() {
        // An inline block with no closing tag and a remote with no host must both throw
        // ConfigParseError.
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("client\n<ca>\nCERT\n"));
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("client\nremote\n"));
    }

    @Test
    public void checkProfileNamesTheFirstProblem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpnProfile profile = parse("client\n");
        // checkProfile returns the string id of the first problem only. A missing remote is
        // reported before a missing CA, and fixing each in turn moves on until no_error_found.
        assertEquals(R.string.no_remote_defined, profile.checkProfile(context));
        profile.mServerName = "vpn.example";
        assertEquals(R.string.no_ca_cert_selected, profile.checkProfile(context));
        profile.mCaFilename = "ca.crt";
        assertEquals(R.string.no_error_found, profile.checkProfile(context));
    }

    @Test
    public void aSecondProfileOfTheSameNameGetsAnotherName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProfileManager manager = ProfileManager.getInstance(context);
        VpnProfile first = parse("client\n");
        CommonUtils.setUniqueProfileName(context, manager, first);
        // Adding the first profile is what makes its name taken, so naming the second, identically
        // parsed profile must pick something else.
        manager.addProfile(first);
        VpnProfile second = parse("client\n");
        CommonUtils.setUniqueProfileName(context, manager, second);
        assertNotEquals(first.mName, second.mName);
    }

    @Test
    public void stateNamesMapToTheirStrings() {
        List<Integer> resids = new ArrayList<>();
        // The listener records one resource id per update, and the assertion expects exactly one
        // id per name in call order.
        VpnStatus.addStateListener((state, message, resid, level) -> resids.add(resid));
        String[] names = {"CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "RESOLVE",
                "TCP_CONNECT", "RECONNECTING", "CONNECTED", "EXITING", "AUTH_FAILED"};
        for (String name : names)
            VpnStatus.updateStateString(name, "");
        // Ids line up with the names array index by index, so a new name needs its id at the same
        // position.
        List<Integer> expected = List.of(R.string.state_connecting, R.string.state_wait, R.string.state_auth,
                R.string.state_get_config, R.string.state_assign_ip, R.string.state_add_routes, R.string.state_resolve,
                R.string.state_tcp_connect, R.string.state_reconnecting, R.string.state_connected,
                R.string.state_exiting, R.string.state_auth_failed);
        assertEquals(expected, resids);
    }
}
