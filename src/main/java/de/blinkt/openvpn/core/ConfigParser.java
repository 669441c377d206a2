/*
 * Turns OpenVPN config text into a VpnProfile in two steps. parseConfig splits each line into
 * arguments, with the option name first, and adds the result to the options list. convertProfile
 * then maps known options to profile fields and writes every other option back out as custom
 * config text. An inline block is folded into a two-argument option whose value carries
 * INLINE_TAG, so later code treats it like a file option. The options list only grows, so one
 * parser collects every config it is given.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Reads an OpenVPN config (one option a line, inline blocks such as <ca>...</ca>) and makes a VpnProfile of it. */
public class ConfigParser {
    /**
     * One entry per option line, name first; never empty, because a trimmed non-blank line always
     * yields at least one argument.
     */
    private final List<List<String>> options = new ArrayList<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String msg) {
            super(msg);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // Lines starting with # or ; are comments in OpenVPN configs and are dropped.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            List<String> args = splitArgs(line);
            String name = args.get(0);
            // Only a lone <tag> on its line opens a block; example: <ca> gives the tag ca, and the
            // lines up to </ca> become its value.
            if (name.startsWith("<") && name.endsWith(">") && args.size() == 1) {
                String tag = name.substring(1, name.length() - 1);
                StringBuilder content = new StringBuilder();
                // The end tag is matched after trimming, while content lines keep their own
                // spacing; if the input runs out first, readBlockLine throws.
                while (!(line = readBlockLine(br, tag)).trim().equals("</" + tag + ">"))
                    content.append(line).append('\n');
                args.set(0, tag);
                // Blank lines around the block are trimmed; the entry then has the same shape as a
                // ca line naming an inline file, e.g. [ca, INLINE_TAG + PEM].
                args.add(VpnProfile.INLINE_TAG + content.toString().trim());
            }
            options.add(args);
        }
    }

    private static String readBlockLine(BufferedReader br, String tag) throws IOException, ConfigParseError {
        String line = br.readLine();
        if (line == null)
            throw new ConfigParseError("<" + tag + "> is never closed");
        return line;
    }

    /** Splits on white space; a double-quoted argument stays one, without its quotes. */
    private static List<String> splitArgs(String line) {
        List<String> args = new ArrayList<>();
        // arg stays null between words, so runs of white space add no empty arguments, while a
        // pair of quotes "" does add one.
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                // A quote only toggles quoting and is itself dropped; example: key "my file.key"
                // splits into key and my file.key.
                quoted = !quoted;
                if (arg == null)
                    arg = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (arg != null)
                    args.add(arg.toString());
                arg = null;
            } else {
                if (arg == null)
                    arg = new StringBuilder();
                arg.append(c);
            }
        }
        if (arg != null)
            args.add(arg.toString());
        return args;
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        StringBuilder custom = new StringBuilder();
        for (List<String> args : options) {
            String name = args.get(0);
            switch (name) {
                case "remote":
                    profile.mServerName = arg(args, 1);
                    // A third argument replaces the default port; any further arguments on the
                    // remote line are not kept.
                    if (args.size() > 2)
                        profile.mServerPort = args.get(2);
                    break;
                case "ca":
                    profile.mCaFilename = arg(args, 1);
                    break;
                case "cert":
                    profile.mClientCertFilename = arg(args, 1);
                    break;
                case "key":
                    profile.mClientKeyFilename = arg(args, 1);
                    break;
                case "tls-auth":
                    profile.mTLSAuthFilename = arg(args, 1);
                    break;
                case "pkcs12":
                    profile.mPKCS12Filename = arg(args, 1);
                    break;
                default:
                    // Inline blocks of options that have no profile field, e.g. <tls-crypt>, are
                    // written back out as blocks.
                    if (args.size() == 2 && args.get(1).startsWith(VpnProfile.INLINE_TAG)) {
                        VpnProfile.appendFile(custom, name, args.get(1));
                        break;
                    }
                    // Arguments that contain a space are quoted again, so the line splits the same
                    // way when read back; example: [auth-user-pass, my file] gives auth-user-pass
                    // "my file".
                    for (String a : args)
                        custom.append(a.contains(" ") ? '"' + a + '"' : a).append(' ');
                    // The last trailing space becomes the newline that ends the option.
                    custom.setCharAt(custom.length() - 1, '\n');
            }
        }
        profile.mCustomConfigOptions = custom.toString();
        return profile;
    }

    private static String arg(List<String> args, int i) throws ConfigParseError {
        // Example: a bare ca line with no path throws Option ca needs an argument.
        if (args.size() <= i)
            throw new ConfigParseError("Option " + args.get(0) + " needs an argument");
        return args.get(i);
    }
}
