/*
 * Stand-in for the cloud archive server, which can't be had here: it stores each upload as
 * DIR/<user>/<name> and answers 200, or 400 when the name or the authorization is missing.
 * Run: java stubs/servers/CloudServer.java PORT DIR
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public class CloudServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", exchange -> {
            String name = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("name="))
                    name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = null;
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
                // The app's user is the device's MAC address, which holds colons itself.
                if (pair.lastIndexOf(':') > 0)
                    user = pair.substring(0, pair.lastIndexOf(':'));
            }
            int code = 400;
            if (name != null && !name.isEmpty() && user != null) {
                File userDir = new File(dir, new File(user).getName());
                userDir.mkdirs();
                Files.copy(exchange.getRequestBody(), new File(userDir, new File(name).getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
