// Stand-in for the cloud configuration service and the admin panel's diagnostics, for trying the
// edge service on this machine. Not part of the service.
// Run: java stubs/CloudStandIn.java <routes.json> [port, default 8080]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CloudStandIn {
    public static void main(String[] args) throws IOException {
        Path routes = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // The routes file is read on every request, so editing it changes what the edge receives.
        server.createContext("/api/client/config", exchange -> {
            log(exchange, "");
            answer(exchange, Files.readAllBytes(routes));
        });
        server.createContext("/api/client/diagnostics/", exchange -> {
            log(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, new byte[0]);
        });
        server.start();
        System.out.println("Cloud stand-in on port " + port + ", routes from " + routes);
    }

    private static void log(HttpExchange exchange, String body) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " X-Device-Token=" + exchange.getRequestHeaders().getFirst("X-Device-Token")
                + (body.isEmpty() ? "" : " body=" + body));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
