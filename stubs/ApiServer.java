// Stand-in for the VPN provider's web API: mrtsl.php (the server list) and vpnc.php (a server's
// config and credentials) under /apitest/v2, over HTTPS on 127.0.0.1:443.
// Usage: java stubs/ApiServer.java <data folder with servers.txt> <run folder made by start.sh>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]), run = Path.of(args[1]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(run.resolve("api.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apitest/v2/mrtsl.php", ex -> reply(ex,
                servers(data).stream().map(s -> "Server:" + s).collect(Collectors.joining("#"))));
        server.createContext("/apitest/v2/vpnc.php", ex -> reply(ex, vpnc(data, run, ex.getRequestURI().getQuery())));
        server.start();
        Files.writeString(run.resolve("api.pid"), ProcessHandle.current().pid() + "\n");
    }

    static List<String> servers(Path data) throws IOException {
        return Files.readAllLines(data.resolve("servers.txt")).stream().filter(l -> !l.isBlank()).collect(Collectors.toList());
    }

    /** The credentials that the VPN server stand-in accepts and a client config for the listed server. */
    static String vpnc(Path data, Path run, String query) throws IOException {
        String ip = query == null ? "" : query.replace("desiredip=", "");
        for (String line : servers(data)) {
            String[] f = line.split(",");
            if (f.length == 8 && f[5].equals(ip)) {
                List<String> creds = Files.readAllLines(run.resolve("creds"));
                String ca = Files.readString(run.resolve("ca.crt")).trim();
                String config = String.join("\n", "client", "dev null", "nobind", "proto " + f[4],
                        "remote " + f[5] + " " + f[6], "auth-user-pass", "<ca>", ca, "</ca>");
                return "VPNUser:" + creds.get(0) + "#VPNPassword:" + creds.get(1) + "#VPNConfig:" + config.replace("\n", "<br>");
            }
        }
        return "ERROR:no server with ip " + ip;
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
