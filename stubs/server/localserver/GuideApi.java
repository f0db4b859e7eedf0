/*
 * Stand-in for the guide server (REST API: categories, products, statistics), the server of the
 * product images and the yr-style weather feed. Part of LocalServer; every answer is computed at
 * request time from the files in the data folder: guide/categories.json, guide/products.json,
 * images/*.png and weather/weather.json. Schedule dates in products.json may be relative to today
 * ("+5" = today plus five days) and are sent as yyyy-MM-dd. The guide id is read from the app's
 * src/main/assets/static-configuration.json.
 */
package localserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class GuideApi {

    static final File STATIC_CONFIGURATION = new File("src/main/assets/static-configuration.json");

    private static final ObjectMapper JSON = new ObjectMapper();

    private final File data;
    private final String guide;
    private final String origin;
    private final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());

    /** origin is scheme://host:port of this server; image and credit URLs are built on it. */
    GuideApi(File data, String origin) throws IOException {
        this.data = data;
        this.origin = origin;
        this.guide = "/guides/" + JSON.readTree(STATIC_CONFIGURATION).path("guideId").asText() + "/";
    }

    /** The statistics arrays that were posted to the guide API, oldest first. */
    List<String> statistics() {
        return new ArrayList<String>(statistics);
    }

    boolean serves(String path) {
        return path.startsWith("/guides/") || path.startsWith("/images/") || path.equals("/weather/forecast.xml");
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        boolean get = "GET".equals(exchange.getRequestMethod());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/images/")) {
            String name = LocalServer.decode(path.substring(8));
            if (!get || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
                LocalServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                LocalServer.sendFile(exchange, new File(data, "images/" + name), name.endsWith(".png") ? "image/png" : null);
            }
        } else if (path.equals("/weather/forecast.xml") && get) {
            LocalServer.sendTagged(exchange, weather().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
        } else if (path.equals(guide + "categories") && get) {
            sendJson(exchange, categories());
        } else if (path.equals(guide + "products") && get) {
            products(exchange, query);
        } else if (path.equals(guide + "statistics") && "POST".equals(exchange.getRequestMethod())) {
            String report = new String(LocalServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonNode array;
            try {
                array = JSON.readTree(report);
            } catch (IOException e) {
                array = null;
            }
            if (array == null || !array.isArray()) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            } else {
                statistics.add(report);
                System.out.println("guide statistics: " + report);
                LocalServer.send(exchange, 204, null, null);
            }
        } else {
            LocalServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---- categories ----

    /** {"categories":[{id,parent,name,canSearch,headerProduct,childs}]}; childs come from the parents. */
    private ObjectNode categories() throws IOException {
        JsonNode all = JSON.readTree(new File(data, "guide/categories.json")).path("categories");
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode category : all) {
            ObjectNode out = list.addObject();
            long id = category.path("id").asLong();
            out.put("id", id);
            out.put("parent", category.path("parent").asLong(-1));
            out.put("name", category.path("name").asText());
            out.put("canSearch", category.path("canSearch").asBoolean(true));
            out.put("headerProduct", category.path("headerProduct").asInt(-1));
            ArrayNode childs = out.putArray("childs");
            for (JsonNode child : all) {
                if (child.path("parent").asLong(-1) == id && child.path("id").asLong() != id) {
                    childs.add(child.path("id").asLong());
                }
            }
        }
        ObjectNode body = JSON.createObjectNode();
        body.set("categories", list);
        return body;
    }

    /** The category and all categories below it; null when there is no such category. */
    private Set<Long> subtree(long id) throws IOException {
        JsonNode all = JSON.readTree(new File(data, "guide/categories.json")).path("categories");
        Set<Long> ids = new HashSet<Long>();
        for (JsonNode category : all) {
            if (category.path("id").asLong() == id) {
                ids.add(id);
            }
        }
        for (int size = 0; size != ids.size(); ) {
            size = ids.size();
            for (JsonNode category : all) {
                if (ids.contains(category.path("parent").asLong(-1))) {
                    ids.add(category.path("id").asLong());
                }
            }
        }
        return ids;
    }

    private long root() throws IOException {
        for (JsonNode category : JSON.readTree(new File(data, "guide/categories.json")).path("categories")) {
            if (category.path("parent").asLong(-1) == -1) {
                return category.path("id").asLong();
            }
        }
        return 0;
    }

    // ---- products ----

    /** A product that matched, with what was computed for it. */
    private static final class Hit {
        final JsonNode product;
        double distance = Double.NaN;
        LocalDate first;

        Hit(JsonNode product) {
            this.product = product;
        }
    }

    private void products(HttpExchange exchange, Map<String, String> query) throws IOException {
        LocalDate today = LocalDate.now();
        Locale locale = Locale.forLanguageTag(query.getOrDefault("lang", "en"));
        boolean full = "Full".equalsIgnoreCase(query.get("scope"));
        List<Hit> hits = new ArrayList<Hit>();
        try {
            JsonNode all = JSON.readTree(new File(data, "guide/products.json")).path("products");
            if (query.containsKey("productId")) {
                for (JsonNode product : all) {
                    if (product.path("id").asText().equals(query.get("productId").trim())) {
                        hits.add(new Hit(product));
                    }
                }
                if (hits.isEmpty()) {
                    LocalServer.send(exchange, 404, "application/json", "{\"products\":[]}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else {
                Set<Long> categories = subtree(query.containsKey("catId") ? Long.parseLong(query.get("catId").trim()) : root());
                String search = query.containsKey("search") ? query.get("search").toLowerCase(Locale.ROOT) : null;
                LocalDate from = query.containsKey("fromDate") ? LocalDate.parse(query.get("fromDate").trim()) : null;
                LocalDate to = query.containsKey("toDate") ? LocalDate.parse(query.get("toDate").trim()) : null;
                boolean near = query.containsKey("latPos") && query.containsKey("longPos");
                double lat = near ? Double.parseDouble(query.get("latPos")) : 0;
                double lon = near ? Double.parseDouble(query.get("longPos")) : 0;
                for (JsonNode product : all) {
                    Hit hit = new Hit(product);
                    if (!categories.contains(product.path("categoryId").asLong())) {
                        continue;
                    }
                    if (search != null && !product.path("name").asText().toLowerCase(Locale.ROOT).contains(search)
                        && !product.path("text").asText().toLowerCase(Locale.ROOT).contains(search)) {
                        continue;
                    }
                    if (from != null) {
                        for (JsonNode schedule : product.path("schedulelist")) {
                            LocalDate first = firstDay(schedule, today, from, to);
                            if (first != null && (hit.first == null || first.isBefore(hit.first))) {
                                hit.first = first;
                            }
                        }
                        if (hit.first == null) {
                            continue;
                        }
                    }
                    if (near) {
                        if (!product.path("lat").isNumber() || !product.path("long").isNumber()) {
                            continue;
                        }
                        hit.distance = haversine(lat, lon, product.path("lat").asDouble(), product.path("long").asDouble());
                    }
                    hits.add(hit);
                }
                if ("Date".equalsIgnoreCase(query.get("orderBy")) && from != null) {
                    hits.sort(Comparator.comparing((Hit hit) -> hit.first));
                } else if ("Distance".equalsIgnoreCase(query.get("orderBy")) && near) {
                    hits.sort(Comparator.comparingDouble((Hit hit) -> hit.distance));
                }
                if (query.containsKey("limit")) {
                    int limit = Integer.parseInt(query.get("limit").trim());
                    if (limit >= 0 && limit < hits.size()) {
                        hits = new ArrayList<Hit>(hits.subList(0, limit));
                    }
                }
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            LocalServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<Long, String> names = new HashMap<Long, String>();
        for (JsonNode product : JSON.readTree(new File(data, "guide/products.json")).path("products")) {
            names.put(product.path("id").asLong(), product.path("name").asText());
        }
        ArrayNode list = JSON.createArrayNode();
        for (Hit hit : hits) {
            ObjectNode out = full ? full(hit.product, today, locale, names) : summary(hit.product, today, locale);
            if (!Double.isNaN(hit.distance)) {
                out.put("distance", Math.round(hit.distance));
            }
            list.add(out);
        }
        ObjectNode body = JSON.createObjectNode();
        body.set("products", list);
        sendJson(exchange, body);
    }

    /** id, name, lat, long, thumbnail, schedulelist. */
    private ObjectNode summary(JsonNode product, LocalDate today, Locale locale) {
        ObjectNode out = JSON.createObjectNode();
        out.set("id", product.path("id"));
        out.set("name", product.path("name"));
        if (product.has("lat") && product.has("long")) {
            out.set("lat", product.path("lat"));
            out.set("long", product.path("long"));
        }
        if (product.has("thumbnail")) {
            out.put("thumbnail", image(product.path("thumbnail").asText()));
        }
        out.set("schedulelist", schedules(product, today, locale));
        return out;
    }

    /** The product as stored, without categoryId, with image URLs, related names and real dates. */
    private ObjectNode full(JsonNode product, LocalDate today, Locale locale, Map<Long, String> names) {
        ObjectNode out = product.deepCopy();
        out.remove("categoryId");
        if (out.has("thumbnail")) {
            out.put("thumbnail", image(out.path("thumbnail").asText()));
        }
        if (out.has("imagelist")) {
            ArrayNode images = out.putArray("imagelist");
            for (JsonNode name : product.path("imagelist")) {
                images.add(image(name.asText()));
            }
        }
        if (out.has("relatedlist")) {
            ArrayNode related = out.putArray("relatedlist");
            for (JsonNode id : product.path("relatedlist")) {
                if (names.containsKey(id.asLong())) {
                    related.addObject().put("id", id.asLong()).put("name", names.get(id.asLong()));
                }
            }
        }
        if (out.has("schedulelist")) {
            out.set("schedulelist", schedules(product, today, locale));
        }
        return out;
    }

    private String image(String name) {
        return origin + "/images/" + name;
    }

    /**
     * Schedules with yyyy-MM-dd dates; daysofweek in the language of the request, taken from the data
     * or, when the data has none, the weekdays that the date range covers.
     */
    private static ArrayNode schedules(JsonNode product, LocalDate today, Locale locale) {
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode schedule : product.path("schedulelist")) {
            ObjectNode out = list.addObject();
            out.put("fromdate", date(schedule.path("fromdate").asText(), today).toString());
            out.put("todate", date(schedule.path("todate").asText(), today).toString());
            out.put("fromtime", schedule.path("fromtime").asText());
            out.put("totime", schedule.path("totime").asText());
            out.put("location", schedule.path("location").asText());
            ArrayNode days = out.putArray("daysofweek");
            for (DayOfWeek day : days(schedule, today)) {
                days.add(day.getDisplayName(TextStyle.FULL, locale));
            }
        }
        return list;
    }

    /** "+5", "-3", "0": relative to today; anything else is yyyy-MM-dd. */
    private static LocalDate date(String value, LocalDate today) {
        return value.matches("[+-]?\\d{1,5}") ? today.plusDays(Long.parseLong(value.replace("+", ""))) : LocalDate.parse(value);
    }

    private static Set<DayOfWeek> days(JsonNode schedule, LocalDate today) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (JsonNode day : schedule.path("daysofweek")) {
            days.add(DayOfWeek.valueOf(day.asText().trim().toUpperCase(Locale.ROOT)));
        }
        if (days.isEmpty()) {
            LocalDate from = date(schedule.path("fromdate").asText(), today);
            LocalDate to = date(schedule.path("todate").asText(), today);
            for (LocalDate day = from; !day.isAfter(to) && days.size() < 7; day = day.plusDays(1)) {
                days.add(day.getDayOfWeek());
            }
        }
        return days;
    }

    /** The first day of the schedule within from..to (to null: open-ended); null when they do not overlap. */
    private static LocalDate firstDay(JsonNode schedule, LocalDate today, LocalDate from, LocalDate to) {
        LocalDate start = date(schedule.path("fromdate").asText(), today);
        LocalDate end = date(schedule.path("todate").asText(), today);
        LocalDate first = start.isBefore(from) ? from : start;
        return end.isBefore(first) || (to != null && to.isBefore(first)) ? null : first;
    }

    /** Metres between two positions on a sphere of the earth's mean radius. */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- weather ----

    /**
     * A yr-style forecast.xml: credit/link (text, url), meta/lastupdate, forecast/tabular/time
     * (from, to, period 0-3 for six-hour periods) from the current period of today over five more
     * days, and observations/weatherstation. Values come from weather/weather.json: day i uses
     * days[i % n], each period adds periodOffsets[period] to the day's temperature.
     */
    private String weather() throws IOException {
        JsonNode weather = JSON.readTree(new File(data, "weather/weather.json"));
        JsonNode days = weather.path("days");
        JsonNode offsets = weather.path("periodOffsets");
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        LocalDateTime today = now.toLocalDate().atStartOfDay();
        int current = now.getHour() / 6;
        String url = weather.path("credit").path("url").asText();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n");
        xml.append(" <location><name>").append(escape(weather.path("place").asText())).append("</name>")
            .append("<location latitude=\"").append(weather.path("lat").asDouble())
            .append("\" longitude=\"").append(weather.path("long").asDouble()).append("\"/></location>\n");
        xml.append(" <credit><link text=\"").append(escape(weather.path("credit").path("text").asText()))
            .append("\" url=\"").append(escape(url.startsWith("/") ? origin + url : url)).append("\"/></credit>\n");
        xml.append(" <meta><lastupdate>").append(today.plusHours(current * 6L))
            .append(":00</lastupdate><nextupdate>").append(today.plusHours(current * 6L + 6)).append(":00</nextupdate></meta>\n");
        xml.append(" <forecast><tabular>\n");
        for (int day = 0; day <= 5 && days.size() > 0; day++) {
            JsonNode values = days.get(day % days.size());
            for (int period = day == 0 ? current : 0; period < 4; period++) {
                LocalDateTime from = today.plusDays(day).plusHours(period * 6L);
                xml.append("  <time from=\"").append(from).append(":00\" to=\"").append(from.plusHours(6))
                    .append(":00\" period=\"").append(period).append("\">");
                // yr's own forecast.xml time elements also carry precipitation and pressure, which
                // this feed leaves out.
                values(xml, values, values.path("temp").asDouble() + offsets.path(period).asDouble(), null);
                xml.append("</time>\n");
            }
        }
        xml.append(" </tabular></forecast>\n");
        JsonNode observation = weather.path("observation");
        if (observation.isObject()) {
            xml.append(" <observations><weatherstation name=\"").append(escape(observation.path("station").asText()))
                .append("\">");
            values(xml, observation, observation.path("temp").asDouble(), now + ":00");
            xml.append("</weatherstation></observations>\n");
        }
        return xml.append("</weatherdata>\n").toString();
    }

    /** symbol (number, name), windDirection (deg, code), windSpeed (mps), temperature (value[, time]). */
    private static void values(StringBuilder xml, JsonNode values, double temperature, String time) {
        String at = time == null ? "" : " time=\"" + time + "\"";
        xml.append("<symbol number=\"").append(values.path("symbol").asInt()).append("\" name=\"")
            .append(escape(values.path("name").asText())).append("\"/>")
            .append("<windDirection deg=\"").append(values.path("deg").asDouble()).append("\" code=\"")
            .append(escape(values.path("wind").asText())).append("\"/>")
            .append("<windSpeed mps=\"").append(values.path("mps").asDouble()).append("\"/>")
            .append("<temperature unit=\"celsius\" value=\"").append(Math.round(temperature * 10) / 10.0).append('"')
            .append(at).append("/>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers ----

    private static void sendJson(HttpExchange exchange, JsonNode body) throws IOException {
        LocalServer.sendTagged(exchange, JSON.writeValueAsBytes(body), "application/json");
    }

    /** The query string's parameters, decoded; the first of repeated names wins. */
    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    query.putIfAbsent(LocalServer.decode(equals < 0 ? pair : pair.substring(0, equals)),
                        equals < 0 ? "" : LocalServer.decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }
}
