/*
 * Stand-in for the app's web service, on this machine only. It serves the station list, the fuel
 * types and the user's cars, and takes price updates and fills, at the host, port and paths of the
 * app's strings (src/main/res/values/strings.xml), behind HTTP Basic login. Its data is read from
 * service-data.txt beside it and kept in memory while it runs.
 *
 * Run: java stubs/server/ServiceStub.java [project root]   (tests start it in-process)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStub {

    private static final String[] FUELS = {"95E10", "98E05", "Diesel"};

    private static final class Station {
        String[] fields; // as in the data file
        double latitude;
        double longitude;
        final Map<String, Double> prices = new HashMap<>();
    }

    private static final class Car {
        String id;
        String owner;
        String[] fields; // name, register plate, manufacturer, car type
        double odo;
        double consumption;
        final List<double[]> fills = new ArrayList<>(); // odo, litres, full tank (1 or 0)
    }

    private final Map<String, String> strings = new HashMap<>();
    private String[] country;
    private final Map<String, String> fuels = new LinkedHashMap<>(); // id -> name
    private final Map<String, String[]> chains = new HashMap<>();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<String, String> users = new HashMap<>(); // login -> password
    private final Map<String, Car> cars = new LinkedHashMap<>();
    private final HttpServer server;

    private ServiceStub(Path root) throws IOException {
        Matcher m = Pattern.compile("<string name=\"(\\w+)\">([^<]*)</string>")
                .matcher(Files.readString(root.resolve("src/main/res/values/strings.xml")));
        while (m.find()) {
            strings.put(m.group(1), m.group(2));
        }
        for (String line : Files.readAllLines(root.resolve("stubs/server/service-data.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "country" -> country = f;
                case "fuel" -> fuels.put(f[1], f[2]);
                case "chain" -> chains.put(f[1], f);
                case "station" -> {
                    Station s = new Station();
                    s.fields = f;
                    s.latitude = Double.parseDouble(f[4]);
                    s.longitude = Double.parseDouble(f[5]);
                    for (int i = 0; i < FUELS.length; i++) {
                        s.prices.put(FUELS[i], Double.parseDouble(f[11 + i]));
                    }
                    stations.put(f[1], s);
                }
                case "user" -> users.put(f[1], f[2]);
                case "car" -> {
                    Car c = new Car();
                    c.id = f[1];
                    c.owner = f[2];
                    c.fields = new String[] {f[3], f[4], f[5], f[6]};
                    c.odo = Double.parseDouble(f[7]);
                    c.consumption = Double.parseDouble(f[8]);
                    cars.put(c.id, c);
                }
                default -> throw new IOException("Unknown record: " + line);
            }
        }
        URI url = URI.create(strings.get("service_url"));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the service on the address of the app's service_url string. */
    public static ServiceStub start(Path root) throws IOException {
        ServiceStub stub = new ServiceStub(root);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServiceStub stub = start(Path.of(args.length > 0 ? args[0] : "."));
        System.out.println("Web service stand-in listening at " + stub.strings.get("service_url"));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String user = signedIn(exchange);
            if (user == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"service\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            Map<String, String> form = parse(post
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery());
            String answer;
            if (!post && path.equals(path("stations_url"))) {
                answer = stations(Double.parseDouble(form.get("latitude")), Double.parseDouble(form.get("longitude")));
            } else if (!post && path.equals(path("fuel_types_url"))) {
                answer = fuelTypes();
            } else if (!post && path.equals(path("users_cars_url"))) {
                answer = cars(user);
            } else if (post && path.equals(path("add_prices_url"))) {
                answer = addPrices(form);
            } else if (post && path.equals(path("send_fill_data"))) {
                answer = addFill(user, form);
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            send(exchange, answer == null ? 400 : 200, answer == null ? "{\"error\":\"refused\"}" : answer);
        } catch (RuntimeException e) { // a missing or malformed value
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private String path(String name) {
        return URI.create(strings.get("service_url") + strings.get(name)).getPath();
    }

    private String signedIn(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        return login.length == 2 && login[1].equals(users.get(login[0])) ? login[0] : null;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object of string values, from name and value pairs; a value in {} or [] is put as it is. */
    private static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1];
            boolean raw = value.startsWith("{") || value.startsWith("[");
            out.append(i > 0 ? "," : "").append(quote(pairs[i])).append(':').append(raw ? value : quote(value));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String number(String format, double value) {
        return String.format(Locale.ROOT, format, value);
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String stations(double latitude, double longitude) {
        List<String> list = new ArrayList<>();
        Map<Station, Double> km = new HashMap<>();
        stations.values().forEach(s -> km.put(s, distance(latitude, longitude, s.latitude, s.longitude)));
        stations.values().stream()
                .sorted(Comparator.comparingDouble(km::get))
                .forEach(s -> {
                    String[] f = s.fields;
                    String[] chain = chains.get(f[6]);
                    List<String> prices = new ArrayList<>();
                    for (String fuel : FUELS) {
                        prices.add(json("name", fuel, "price", number("%.3f", s.prices.get(fuel))));
                    }
                    list.add(json(
                            "Station", json("id", f[1], "name", f[2], "address", f[3], "latitude", f[4], "longitude", f[5],
                                    "distance", number("%.1f", km.get(s))),
                            "Chain", json("id", chain[1], "logo", chain[3], "name", chain[2], "url", chain[4]),
                            "Country", json("id", country[1], "name", country[2], "name_short", country[3]),
                            "Municipality", json("id", f[7], "name", f[8]),
                            "StationType", json("id", f[9], "name", f[10]),
                            "fuelPrices", "[" + String.join(",", prices) + "]"));
                });
        return json("StationData", "[" + String.join(",", list) + "]");
    }

    private String fuelTypes() {
        List<String> list = new ArrayList<>();
        fuels.forEach((id, name) -> {
            double min = stations.values().stream().mapToDouble(s -> s.prices.get(name)).min().orElse(0);
            double max = stations.values().stream().mapToDouble(s -> s.prices.get(name)).max().orElse(0);
            list.add(json("FuelType", json("id", id, "name", name,
                    "min_price", number("%.3f", min), "max_price", number("%.3f", max))));
        });
        return json("FuelTypes", "[" + String.join(",", list) + "]");
    }

    private String cars(String user) {
        List<String> list = new ArrayList<>();
        for (Car c : cars.values()) {
            if (c.owner.equals(user)) {
                list.add(json("Car", json("id", c.id, "name", c.fields[0], "register_plate", c.fields[1],
                        "consumption", number("%.1f", c.consumption), "odo", number("%.0f", c.odo),
                        "manufacturer", c.fields[2], "car_type", c.fields[3])));
            }
        }
        return json("UsersCars", "[" + String.join(",", list) + "]");
    }

    /** Sets the posted prices of a station; 0 leaves a price as it was. */
    private String addPrices(Map<String, String> form) {
        Station s = stations.get(form.get("station_id"));
        if (s == null) {
            return null;
        }
        String[] keys = {"fuel95", "fuel98", "fueldiesel"};
        double[] prices = new double[keys.length];
        for (int i = 0; i < keys.length; i++) {
            prices[i] = Double.parseDouble(form.get(keys[i]));
            if (prices[i] < 0) {
                return null;
            }
        }
        for (int i = 0; i < keys.length; i++) {
            if (prices[i] > 0) {
                s.prices.put(FUELS[i], prices[i]);
            }
        }
        return json("status", "ok");
    }

    /**
     * Stores a fill for the signed-in user's car. The car's odo follows the highest posted odo, and
     * its consumption is the litres filled after the first full tank up to the last full tank, per
     * 100 km driven between the two.
     */
    private String addFill(String user, Map<String, String> form) {
        Car c = cars.get(form.get("car_id"));
        if (c == null || !c.owner.equals(user) || !stations.containsKey(form.get("station_id"))
                || !fuels.containsKey(form.get("fuel_type_id")) || form.get("fill_date") == null) {
            return null;
        }
        double odo = Double.parseDouble(form.get("odo"));
        double litres = Double.parseDouble(form.get("fill_amount"));
        // The prices must be numbers too; a malformed one is refused as a bad request.
        Double.parseDouble(form.get("price"));
        Double.parseDouble(form.get("price_liter"));
        if (odo < 0 || litres <= 0) {
            return null;
        }
        c.fills.add(new double[] {odo, litres, "1".equals(form.get("full_tank")) ? 1 : 0});
        c.fills.sort(Comparator.comparingDouble(f -> f[0]));
        c.odo = Math.max(c.odo, odo);
        double[] first = null;
        double[] last = null;
        for (double[] f : c.fills) {
            if (f[2] == 1) {
                if (first == null) {
                    first = f;
                }
                last = f;
            }
        }
        if (first != null && last[0] > first[0]) {
            double filled = 0;
            for (double[] f : c.fills) {
                if (f[0] > first[0] && f[0] <= last[0]) {
                    filled += f[1];
                }
            }
            c.consumption = filled / (last[0] - first[0]) * 100;
        }
        return json("status", "ok");
    }
}
