// Replacement for the places web service (https://places-service.example/api/places), which can't
// be had here: a small HTTPS server on 127.0.0.1:443 that answers the app's form with the places of
// stubs/places.tsv, in the XML that the app parses. Its key is target/places.jks, made by the build.
package places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PlacesService {

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File("target/places.jks"), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/places", PlacesService::answer);
        server.start();
    }

    // The form: xml, city_id, geo_type, cat_id, lat, lon, favorites_ids (",12,7") and s.
    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        String catId = form.get("cat_id");
        String favorites = form.get("favorites_ids");
        List<String> favoriteIds = favorites == null ? null : Arrays.asList(favorites.split(","));
        String text = form.getOrDefault("s", "").toLowerCase();

        List<String> lines = Files.readAllLines(Path.of("stubs/places.tsv"), UTF_8);
        String[] columns = lines.get(0).split("\t");
        StringBuilder items = new StringBuilder();
        int sum = 0;
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> place = new HashMap<String, String>();
            String[] values = line.split("\t", -1);
            for (int i = 0; i < columns.length; i++) {
                place.put(columns[i], values[i]);
            }
            if (!place.get("city_id").equals(form.get("city_id"))
                    || catId != null && !place.get("cat_id").equals(catId)
                    || favoriteIds != null && !favoriteIds.contains(place.get("id"))
                    || !place.get("name").toLowerCase().contains(text)) {
                continue;
            }
            String distance = "-1";
            if (form.containsKey("lat") && form.containsKey("lon")) {
                double km = kilometres(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon")),
                        Double.parseDouble(place.get("lat")), Double.parseDouble(place.get("lon")));
                distance = String.format(Locale.US, "%.1f км", km);
            }
            items.append("<item>");
            for (String column : columns) {
                items.append('<').append(column).append('>').append(place.get(column)).append("</").append(column).append('>');
            }
            items.append("<distance>").append(distance).append("</distance></item>\n");
            sum++;
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items>\n<item><sum>" + sum + "</sum></item>\n"
                + items + "</items>\n").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // Great-circle distance on a sphere of the Earth's mean radius.
    static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }
}
