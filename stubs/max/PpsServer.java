package max;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the PPS provisioning server: HTTP on 127.0.0.1 (any free port). A GET with HTTP Basic
 * user:password, checked against stubs/pps-accounts.properties (user.password), gets that user's
 * other user.* keys as key=value lines (domain, send_decline_on_reject, redirection); else 401.
 */
public class PpsServer {
    private final HttpServer server;

    public PpsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Properties accounts = new Properties();
            try (Reader in = new FileReader("stubs/pps-accounts.properties")) {
                accounts.load(in);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String[] login = auth == null || !auth.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            StringBuilder body = new StringBuilder();
            if (login.length == 2 && login[1].equals(accounts.getProperty(login[0] + ".password"))) {
                for (String key : accounts.stringPropertyNames()) {
                    if (key.startsWith(login[0] + ".") && !key.endsWith(".password")) {
                        body.append(key.substring(login[0].length() + 1)).append('=')
                                .append(accounts.getProperty(key)).append('\n');
                    }
                }
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 401, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public PpsServer start() {
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pps";
    }

    public void stop() {
        server.stop(0);
    }
}
