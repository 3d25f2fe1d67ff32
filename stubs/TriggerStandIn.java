// Stand-in for the vehicle's on-board trigger receiver at 127.0.0.1:9696, for trying the edge
// service on this machine. Not part of the service.
// Run: java stubs/TriggerStandIn.java
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TriggerStandIn {
    private static final Pattern TRIGGER = Pattern.compile("\"trigger\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9696), 0);
        server.createContext("/trigger", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher trigger = TRIGGER.matcher(body);
            boolean found = "POST".equals(exchange.getRequestMethod()) && trigger.find();
            System.out.println(found ? "trigger " + trigger.group(1) : "rejected: " + body);
            byte[] answer = (found ? "{\"status\":\"Triggered\"}" : "{\"status\":\"Rejected\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Trigger stand-in on 127.0.0.1:9696/trigger");
    }
}
