/*
 * Stand-in for the weather service (not reachable here), on 127.0.0.1. It takes the app's form
 * posts (request=getCities|getDetails|getHourly, args=a PHP-serialized object), finds cities by
 * name, zip code or nearest coordinates in its data file, weather.xml, and answers
 * "reply=<c4soap>...</c4soap>" URL-encoded: present conditions with the values in both units, the
 * five-day forecast named in the request's language, or 36 hours drawn from each day's low and high.
 * Point the app at it with the system property "galdetix.weather.url" set to getUrl().
 * Run: java -cp <app classes with stubs/> standin.weather.WeatherStandIn PORT [weather.xml]
 */
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Each POST is handled in one pass: handle splits the form body on "&", URL-decodes each value,
 * and reads the members of "args" through unserialize, which keeps alternating values as key and
 * then value. A getCities request lists only names that contain a search that is not blank, ten
 * per page, with page 0 first; a city without a zip is listed as "geo:lat,long". The other two
 * requests go through find, where a zip code, when given, takes precedence over coordinates, and
 * then through details. Any RuntimeException along the way, such as a number that does not parse,
 * discards the partly built reply and sends a failure status in its place.
 */
public class WeatherStandIn {

    private static final int PAGE_SIZE = 10;

    private final List<Element> mCities = new ArrayList<>();
    private final HttpServer mServer;

    public WeatherStandIn(int port, InputStream data) throws Exception {
        NodeList cities = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data)
                .getElementsByTagName("city");
        for (int i = 0; i < cities.getLength(); i++) {
            mCities.add((Element) cities.item(i));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public WeatherStandIn(int port) throws Exception {
        this(port, WeatherStandIn.class.getResourceAsStream("weather.xml"));
    }

    public WeatherStandIn start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder xml = new StringBuilder("<c4soap>");
        try {
            Map<String, String> args = unserialize(form.getOrDefault("args", ""));
            String request = String.valueOf(form.get("request"));
            if (request.equals("getCities")) {
                cities(xml, args.getOrDefault("search", ""), Integer.parseInt(args.getOrDefault("page", "0")));
            } else if (request.equals("getDetails") || request.equals("getHourly")) {
                Element city = find(args.getOrDefault("zip", ""), args.getOrDefault("lat", ""), args.getOrDefault("long", ""));
                if (city == null) {
                    xml.append("<status>failure</status>");
                } else {
                    Locale locale = Locale.forLanguageTag(args.getOrDefault("lang", "en").replace('_', '-'));
                    details(xml, city, request.equals("getHourly"), "1".equals(args.get("includeFiveDay")), locale);
                }
            } else {
                xml.append("<status>failure</status>");
            }
        } catch (RuntimeException e) {
            xml.setLength(0);
            xml.append("<c4soap><status>failure</status>");
        }
        byte[] body = ("reply=" + URLEncoder.encode(xml.append("</c4soap>").toString(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The members of a serialized stdClass, e.g. O:8:"stdClass":1:{s:3:"zip";s:5:"84043";}. */
    static Map<String, String> unserialize(String object) {
        Map<String, String> members = new HashMap<>();
        String key = null;
        int i = object.indexOf('{') + 1;
        while (i > 0 && i < object.length() && object.charAt(i) != '}') {
            String value;
            int colon = object.indexOf(':', i + 2);
            if (object.startsWith("s:", i)) {
                int length = Integer.parseInt(object.substring(i + 2, colon));
                value = object.substring(colon + 2, colon + 2 + length);
                i = colon + 2 + length + 2;
            } else {
                int end = object.indexOf(';', i);
                value = object.substring(i + 2, end);
                i = end + 1;
            }
            if (key == null) {
                key = value;
            } else {
                members.put(key, value);
                key = null;
            }
        }
        return members;
    }

    private void cities(StringBuilder xml, String search, int page) {
        xml.append("<status>success</status><cities>");
        int found = 0;
        for (Element city : mCities) {
            if (search.trim().length() > 0
                    && city.getAttribute("name").toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))
                    && found++ / PAGE_SIZE == page) {
                String zip = city.getAttribute("zip");
                xml.append("<array_element>");
                tag(xml, "name", city.getAttribute("name"));
                tag(xml, "zip", zip.isEmpty() ? "geo:" + city.getAttribute("lat") + "," + city.getAttribute("long") : zip);
                xml.append("</array_element>");
            }
        }
        xml.append("</cities>");
    }

    /** The city with this zip code, else the one nearest to the coordinates. */
    private Element find(String zip, String lat, String lon) {
        Element nearest = null;
        double best = Double.MAX_VALUE;
        for (Element city : mCities) {
            if (!zip.isEmpty()) {
                if (zip.equals(city.getAttribute("zip"))) {
                    return city;
                }
            } else if (!lat.isEmpty() && !lon.isEmpty()) {
                double dLat = Double.parseDouble(lat) - number(city, "lat");
                double dLon = Double.parseDouble(lon) - number(city, "long");
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = city;
                }
            }
        }
        return nearest;
    }

    private void details(StringBuilder xml, Element city, boolean hourly, boolean fiveDay, Locale locale) {
        ZoneId zone = ZoneId.of(city.getAttribute("tz"));
        ZonedDateTime now = ZonedDateTime.now(zone);
        NodeList days = city.getElementsByTagName("day");
        Element today = (Element) days.item(0);
        double temp = number(city, "temp");
        double wind = number(city, "wind");
        // The National Weather Service wind chill, defined at or below 50 F with a wind of 3 mph or more.
        double chill = temp <= 50 && wind >= 3
                ? 35.74 + 0.6215 * temp - 35.75 * Math.pow(wind, 0.16) + 0.4275 * temp * Math.pow(wind, 0.16) : temp;
        xml.append("<status>success</status>");
        tag(xml, "city", city.getAttribute("name"));
        tag(xml, "observationUTC", String.valueOf(now.toEpochSecond()));
        tag(xml, "condition", city.getAttribute("condition"));
        tag(xml, "icon", city.getAttribute("icon"));
        degrees(xml, "temp", temp);
        degrees(xml, "windChill", chill);
        degrees(xml, "high", number(today, "high"));
        degrees(xml, "low", number(today, "low"));
        tag(xml, "windDir", city.getAttribute("windDir"));
        tag(xml, "windSpeed", String.valueOf(Math.round(wind)));
        tag(xml, "windSpeed_kph", String.valueOf(Math.round(wind * 1.609344)));
        tag(xml, "visibility", String.valueOf(Math.round(number(city, "visibility"))));
        tag(xml, "visibility_km", String.valueOf(Math.round(number(city, "visibility") * 1.609344)));
        tag(xml, "humidity", city.getAttribute("humidity"));
        tag(xml, "sunriseUTC", String.valueOf(now.with(LocalTime.parse(city.getAttribute("sunrise"))).toEpochSecond()));
        tag(xml, "sunsetUTC", String.valueOf(now.with(LocalTime.parse(city.getAttribute("sunset"))).toEpochSecond()));
        if (hourly) {
            xml.append("<hours>");
            ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            for (int i = 0; i < 36; i++, hour = hour.plusHours(1)) {
                Element day = (Element) days.item(Math.min((int) ChronoUnit.DAYS.between(now.toLocalDate(), hour.toLocalDate()), days.getLength() - 1));
                // Warmest at 15:00 and coldest at 03:00, between the day's low and high.
                double low = number(day, "low");
                double high = number(day, "high");
                double hourTemp = low + (high - low) * (1 + Math.cos(2 * Math.PI * (hour.getHour() - 15) / 24.0)) / 2;
                xml.append("<array_element _originalKey=\"").append(i).append("\">");
                tag(xml, "epoch", String.valueOf(hour.toEpochSecond()));
                degrees(xml, "temp", hourTemp);
                tag(xml, "pop", day.getAttribute("pop"));
                tag(xml, "icon", day.getAttribute("icon"));
                tag(xml, "condition", day.getAttribute("condition"));
                xml.append("</array_element>");
            }
            xml.append("</hours>");
        } else if (fiveDay) {
            xml.append("<days>");
            for (int i = 0; i < days.getLength(); i++) {
                Element day = (Element) days.item(i);
                xml.append("<array_element _originalKey=\"").append(i).append("\">");
                tag(xml, "day", now.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, locale));
                degrees(xml, "high", number(day, "high"));
                degrees(xml, "low", number(day, "low"));
                tag(xml, "icon", day.getAttribute("icon"));
                tag(xml, "condition", day.getAttribute("condition"));
                xml.append("</array_element>");
            }
            xml.append("</days>");
        }
    }

    private static double number(Element element, String attribute) {
        return Double.parseDouble(element.getAttribute(attribute));
    }

    /** The Fahrenheit value under name and the Celsius one under name_c, both whole degrees. */
    private static void degrees(StringBuilder xml, String name, double fahrenheit) {
        tag(xml, name, String.valueOf(Math.round(fahrenheit)));
        tag(xml, name + "_c", String.valueOf(Math.round((fahrenheit - 32) / 1.8)));
    }

    private static void tag(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(name).append('>');
    }

    public static void main(String[] args) throws Exception {
        WeatherStandIn standIn = args.length > 1
                ? new WeatherStandIn(Integer.parseInt(args[0]), new java.io.FileInputStream(args[1]))
                : new WeatherStandIn(Integer.parseInt(args[0]));
        standIn.start();
        System.out.println("weather stand-in at " + standIn.getUrl());
    }
}
