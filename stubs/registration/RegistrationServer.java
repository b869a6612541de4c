// Stand-in for the registration server that the app posts to, which is not part of the project. It keeps
// the registrations in memory and listens on localhost only. Start: java stubs/registration/RegistrationServer.java 8080
package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RegistrationServer {

    /** Each registration's form fields by name, keyed by its phone number. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    public final HttpServer server;

    /** Starts listening on the port, or on a free one when it is 0. */
    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/find_location", this::register);
        server.start();
    }

    /** Answers "1000" for a new phone number and "0" for one already registered. */
    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
        }
        String code = registrations.putIfAbsent(form.get("phoneNo"), form) == null ? "1000" : "0";
        byte[] reply = ("{\"responseCode\":\"" + code + "\"}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer registrationServer = new RegistrationServer(Integer.parseInt(args[0]));
        System.out.println("Registration server on http://localhost:" + registrationServer.server.getAddress().getPort() + "/");
    }
}
