/*
 * Stand-in for two web services that can't be had here (small working replacements, not the real
 * servers), both on 127.0.0.1:
 * - the navbridge web API, at /WEBAPI/NAV_BRIDGE: ?api=server answers the address of this API;
 *   ?api=navi_point&name=...&x=...&y=... answers "id|x|y" (x, y: longitude, latitude times 100000),
 *   the point it was given where x and y are set, else the point of the named place, else 0|0|0;
 * - Google Maps' short-link service, at /maps.app.goo.gl/CODE: a redirect whose Location is the
 *   full place URL .../maps/place/NAME/@LAT,LNG,17z/data= of the place listed under CODE.
 * The places are the lines CODE|NAME|LAT|LNG of stubs/places.txt; NAME may be empty.
 * Run: java stubs/Web.java [PORT]   (8080 unless given)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Web {
    private static final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Web stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves both stand-ins on the port given (0: any free port) until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/WEBAPI/NAV_BRIDGE", Web::api);
        server.createContext("/maps.app.goo.gl/", Web::shortLink);
        server.start();
        return server;
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String answer;
        if ("server".equals(query.get("api"))) {
            answer = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/WEBAPI/NAV_BRIDGE";
        } else if (!"0".equals(query.get("x")) && !"0".equals(query.get("y"))) {
            answer = ids.incrementAndGet() + "|" + query.get("x") + "|" + query.get("y");
        } else {
            String[] place = place(1, query.get("name"));
            answer = place == null ? "0|0|0" : ids.incrementAndGet() + "|"
                    + (int) (Double.parseDouble(place[3]) * 100000) + "|"
                    + (int) (Double.parseDouble(place[2]) * 100000);
        }
        reply(exchange, 200, answer);
    }

    private static void shortLink(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] place = place(0, path.substring(path.lastIndexOf('/') + 1));
        if (place == null) {
            reply(exchange, 404, "no such link");
            return;
        }
        exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort()
                + "/maps/place/" + URLEncoder.encode(place[1], StandardCharsets.UTF_8)
                + "/@" + place[2] + "," + place[3] + ",17z/data=");
        reply(exchange, 302, "");
    }

    /** The line of stubs/places.txt whose field number field is value, or null. */
    private static String[] place(int field, String value) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "places.txt"))) {
            String[] place = line.split("\\|", -1);
            if (place[field].equals(value)) return place;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
