/*
 * Stand-in for the app's resource server (PEConfig.Server): a small HTTP server on 127.0.0.1 that
 * serves version, res/config.json and the art the config names from the files in stubs/server.
 * start() points the photoeditor.server system property at it before PEConfig is loaded.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class ResourceServer {
    private static HttpServer sServer;
    private static int sPort;

    /**
     * Starts the server (on the port it had before, after a stop) and returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            final File root = new File(System.getProperty("stubs.dir", "stubs"), "server");
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", sPort), 0);
            sServer.createContext("/", exchange -> {
                // no kept-alive connections: a client's pooled socket would be dead after a stop
                exchange.getResponseHeaders().set("Connection", "close");
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type",
                            file.getName().endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
            sPort = sServer.getAddress().getPort();
            if (System.getProperty("photoeditor.server") == null) {
                System.setProperty("photoeditor.server", "http://127.0.0.1:" + sPort + "/");
            }
        }
        return System.getProperty("photoeditor.server");
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }
}
