/*
 * Stand-in for the app's remote services: the forecast proxy https://api.forecast-proxy.example/api.php
 * (which forwards to forecast.io and Google's geocoder and hands out the ipfind key), the IP lookup
 * https://ipfind.co/me and the radar screen's web map (/radar, a plain page naming the layer, units and place).
 * A small local HTTP server (JDK com.sun.net.httpserver) that computes every answer from its own city table
 * (cities.tsv) and IP-range table (ip-ranges.tsv); it never replays stored answers.
 * ApiUrls and RadarActivity send the app here when the system property weather.api.url is set (e.g.
 * http://127.0.0.1:8089).
 */
package forecastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ForecastServer {
    record City(String name, String country, String code, String region, String regionCode,
                double lat, double lng, String zone, String currency) {}
    record Range(long first, long last, String city) {}
    record Reply(int status, String type, String body) {}
    /** The weather at one place and hour, in forecast.io's "us" units (°F, mph, in/h, hPa). */
    record Wx(long time, String summary, String icon, double temp, double apparent, double dew, double humidity,
              double cloud, double prob, double intensity, String precipType, double pressure, double wind,
              int bearing, int uv) {}

    static final List<City> CITIES = new ArrayList<>();
    static final List<Range> RANGES = new ArrayList<>();
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    static {
        for (String[] f : table("cities.tsv"))
            CITIES.add(new City(f[0], f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6]), f[7], f[8]));
        for (String[] f : table("ip-ranges.tsv")) {
            String[] p = f[0].split("[/-]");
            if (f[0].contains("/")) {
                long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(p[1]))) & 0xFFFFFFFFL;
                long first = ipv4(p[0]) & mask;
                RANGES.add(new Range(first, first | (~mask & 0xFFFFFFFFL), f[1]));
            } else {
                RANGES.add(new Range(ipv4(p[0]), ipv4(p[1]), f[1]));
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "forecast-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** The log of proxy requests served, each as decoded ("version=1&type=2&...&request=URL"). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private ForecastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api.php", ex -> handle(ex, this::api));
        server.createContext("/me", ex -> handle(ex, this::me));
        server.createContext("/radar", ex -> handle(ex, ForecastServer::radar));
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ForecastServer start(int port) {
        try {
            return new ForecastServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ForecastServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex, Function<HttpExchange, Reply> f) throws IOException {
        Reply r;
        try {
            r = f.apply(ex);
        } catch (RuntimeException e) {
            r = new Reply(400, "text/plain", "bad request: " + e);
        }
        byte[] b = r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type() + "; charset=utf-8");
        ex.sendResponseHeaders(r.status(), b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    // ---- /api.php?param=P : the proxy ----

    private Reply api(HttpExchange ex) {
        String p = query(ex.getRequestURI().getRawQuery()).get("param");
        if (p == null) return new Reply(400, "text/plain", "missing param");
        String inner = decode(p);
        log.add(inner);
        int at = inner.indexOf("&request=");
        if (at < 0) return new Reply(400, "text/plain", "missing request");
        // Everything after request= is the target URL (its own & parameters included).
        String type = query(inner.substring(0, at)).get("type"), target = inner.substring(at + 9);
        String body = switch (String.valueOf(type)) {
            case "1" -> newKey();
            case "2", "5" -> json(forecast(target));
            case "4", "6", "7" -> json(geocode(target));
            default -> throw new IllegalArgumentException("unknown type " + type);
        };
        return new Reply(200, "text/plain", encode(body));
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        keys.add(sb.toString());
        return sb.toString();
    }

    /** Mirror of WeatherUtils.compressAndEncode: URL-decoded P, strip 5 + 5 padding, drop chars 10..14, Base64, gunzip. */
    static String decode(String p) {
        String s = p.substring(5, p.length() - 5);
        s = s.substring(0, 10) + s.substring(15);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What WeatherUtils.decodeAndDecompress reads: URL-encode, gzip, Base64, padding at start, after char 10, at end. */
    String encode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(URLEncoder.encode(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String b = Base64.getEncoder().encodeToString(bytes.toByteArray());
        return pad() + b.substring(0, 10) + pad() + b.substring(10) + pad();
    }

    private String pad() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    // ---- forecast (types 2 and 5): .../forecast/KEY/lat,lng[,unixTime] ----

    static Map<String, Object> forecast(String target) {
        String path = target.replaceFirst("[?#].*$", "");
        String[] f = path.substring(path.lastIndexOf('/') + 1).split(",");
        double lat = Double.parseDouble(f[0]), lng = Double.parseDouble(f[1]);
        boolean timeMachine = f.length > 2;
        return forecast(lat, lng, timeMachine ? Long.parseLong(f[2].trim()) : System.currentTimeMillis() / 1000, timeMachine);
    }

    /**
     * Like forecast.io: currently at t, 49 hours from t's hour and 8 days from t's local day; with a given
     * time (time machine) the 24 hours and the one day of t's local day.
     */
    static Map<String, Object> forecast(double lat, double lng, long t, boolean timeMachine) {
        City c = nearest(lat, lng);
        ZoneId zone = ZoneId.of(c.zone());
        LocalDate today = Instant.ofEpochSecond(t).atZone(zone).toLocalDate();
        long dayStart = today.atStartOfDay(zone).toEpochSecond();
        long start = timeMachine ? dayStart : Math.floorDiv(t, 3600) * 3600;
        int n = timeMachine ? (int) ((today.plusDays(1).atStartOfDay(zone).toEpochSecond() - dayStart) / 3600) : 49;
        List<Object> hours = new ArrayList<>(), days = new ArrayList<>();
        for (int i = 0; i < n; i++) hours.add(hourMap(wx(lat, lng, start + 3600L * i)));
        for (int i = 0; i < (timeMachine ? 1 : 8); i++) days.add(day(lat, lng, today.plusDays(i), zone));
        Map<String, Object> now = hourMap(wx(lat, lng, Math.floorDiv(t, 3600) * 3600));
        now.put("time", t);
        Map<?, ?> first = (Map<?, ?>) days.get(0);
        double offset = zone.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds() / 3600.0;
        // Unlike forecast.io, the answer has no minutely or alerts block, and the hourly and daily
        // summaries and icons are copied from the current hour and the first day rather than
        // describing the whole span.
        return obj("latitude", lat, "longitude", lng, "timezone", c.zone(), "offset", offset, "currently", now,
                "hourly", obj("summary", now.get("summary"), "icon", now.get("icon"), "data", hours),
                "daily", obj("summary", first.get("summary"), "icon", first.get("icon"), "data", days),
                "flags", obj("units", "us"));
    }

    /**
     * Every value is made up from hashed noise by place and hour, with a rough seasonal and daily
     * temperature curve, not taken from observations or a weather model as forecast.io's are; the
     * same place and hour always give the same weather.
     */
    static Wx wx(double lat, double lng, long t) {
        double cloud = clamp((0.6 * noise(lat, lng, t, 48, 1) + 0.4 * noise(lat, lng, t, 8, 2) - 0.5) * 1.8 + 0.5);
        double wet = noise(lat, lng, t, 6, 3);
        double prob = clamp((cloud - 0.55) / 0.45 * (0.2 + 1.2 * wet));
        double rain = prob < 0.45 ? 0 : Math.pow(prob - 0.4, 1.5) * 0.6 * (0.5 + wet);
        double solarHour = ((t % 86400) / 3600.0 + lng / 15 + 48) % 24;
        // Temperature (°C): yearly mean by latitude, season (opposite in the south), hour of day, weather noise.
        double season = -Math.cos(2 * Math.PI * (dayOfYear(t) - 20) / 365.2422) * Math.signum(lat);
        double c = 27 - 0.0055 * lat * lat + 0.17 * Math.abs(lat) * season
                + 5.5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24) * (1 - 0.6 * cloud)
                + 6 * (noise(lat, lng, t, 24, 4) - 0.5);
        double humidity = clamp(0.4 + 0.35 * cloud + 0.25 * prob);
        double wind = 1 + 18 * Math.pow(noise(lat, lng, t, 12, 5), 1.5);
        double vapour = humidity * 6.105 * Math.exp(17.27 * c / (237.7 + c));
        double g = Math.log(humidity) + 17.27 * c / (237.7 + c);
        double dew = 237.7 * g / (17.27 - g);
        double apparent = c + 0.33 * vapour - 0.7 * wind * 0.44704 - 4;
        double sinElev = sinElevation(lat, lng, t);
        double f = c * 1.8 + 32;
        String type = rain <= 0 ? null : f <= 32 ? "snow" : f <= 35 ? "sleet" : "rain";
        String[] sky = sky(cloud, rain, type, wind, sinElev > Math.sin(Math.toRadians(-0.83)));
        return new Wx(t, sky[0], sky[1], r2(f), r2(apparent * 1.8 + 32), r2(dew * 1.8 + 32), r2(humidity), r2(cloud),
                r2(prob), Math.round(rain * 10000) / 10000.0, type,
                r2(1013 + 14 * (0.5 - noise(lat, lng, t, 48, 6)) - 6 * prob), r2(wind),
                (int) (360 * noise(lat, lng, t, 24, 7)), (int) Math.round(Math.max(0, sinElev) * 11 * (1 - 0.6 * cloud)));
    }

    /** Summary (title case, as translateWeatherStatus matches) and icon from cloud, rain (in/h), wind (mph). */
    static String[] sky(double cloud, double rain, String type, double wind, boolean day) {
        String dn = day ? "-day" : "-night";
        if (rain >= 0.002) {
            String[] words = "rain".equals(type) ? new String[]{"Drizzle", "Light Rain", "Rain", "Heavy Rain"}
                    : "snow".equals(type) ? new String[]{"Flurries", "Light Snow", "Snow", "Heavy Snow"}
                    : new String[]{"Light Sleet", "Sleet", "Sleet", "Heavy Sleet"};
            return new String[]{words[rain < 0.017 ? 0 : rain < 0.1 ? 1 : rain < 0.4 ? 2 : 3], type};
        }
        if (wind >= 16) return new String[]{"Breezy", "wind"};
        if (cloud < 0.2) return new String[]{"Clear", "clear" + dn};
        if (cloud < 0.5) return new String[]{"Partly Cloudy", "partly-cloudy" + dn};
        if (cloud < 0.8) return new String[]{"Mostly Cloudy", "partly-cloudy" + dn};
        return new String[]{"Overcast", "cloudy"};
    }

    static Map<String, Object> hourMap(Wx w) {
        return obj("time", w.time(), "summary", w.summary(), "icon", w.icon(), "precipIntensity", w.intensity(),
                "precipProbability", w.prob(), "precipType", w.precipType(), "temperature", w.temp(),
                "apparentTemperature", w.apparent(), "dewPoint", w.dew(), "humidity", w.humidity(),
                "pressure", w.pressure(), "windSpeed", w.wind(), "windBearing", w.bearing(),
                "cloudCover", w.cloud(), "uvIndex", w.uv());
    }

    static Map<String, Object> day(double lat, double lng, LocalDate date, ZoneId zone) {
        long start = date.atStartOfDay(zone).toEpochSecond(), end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<Wx> hs = new ArrayList<>();
        for (long t = start; t < end; t += 3600) hs.add(wx(lat, lng, t));
        Wx min = hs.get(0), max = min, aMin = min, aMax = min, wet = min, uv = min;
        double hum = 0, cloud = 0, dew = 0, pres = 0, wind = 0, rain = 0, prob = 0;
        for (Wx w : hs) {
            if (w.temp() < min.temp()) min = w;
            if (w.temp() > max.temp()) max = w;
            if (w.apparent() < aMin.apparent()) aMin = w;
            if (w.apparent() > aMax.apparent()) aMax = w;
            if (w.intensity() > wet.intensity()) wet = w;
            if (w.uv() > uv.uv()) uv = w;
            hum += w.humidity(); cloud += w.cloud(); dew += w.dew(); pres += w.pressure(); wind += w.wind();
            rain += w.intensity(); prob = Math.max(prob, w.prob());
        }
        int n = hs.size();
        Wx noon = hs.get(Math.min(12, n - 1));
        String[] sky = sky(cloud / n, wet.intensity(), wet.precipType(), wind / n, true);
        long[] sun = sun(lat, lng, date);
        double moon = ((start + 43200 - 947182440L) / 86400.0 / 29.530588853) % 1;
        return obj("time", start, "summary", sky[0], "icon", sky[1], "sunriseTime", sun[0], "sunsetTime", sun[1],
                "moonPhase", r2(moon < 0 ? moon + 1 : moon), "precipIntensity", Math.round(rain / n * 10000) / 10000.0,
                "precipIntensityMax", wet.intensity(), "precipIntensityMaxTime", wet.time(), "precipProbability", prob,
                "precipType", wet.precipType(), "temperatureMin", min.temp(), "temperatureMinTime", min.time(),
                "temperatureMax", max.temp(), "temperatureMaxTime", max.time(),
                "apparentTemperatureMin", aMin.apparent(), "apparentTemperatureMinTime", aMin.time(),
                "apparentTemperatureMax", aMax.apparent(), "apparentTemperatureMaxTime", aMax.time(),
                "dewPoint", r2(dew / n), "humidity", r2(hum / n), "pressure", r2(pres / n), "windSpeed", r2(wind / n),
                "windBearing", noon.bearing(), "cloudCover", r2(cloud / n), "uvIndex", uv.uv(), "uvIndexTime", uv.time());
    }

    /** Smooth deterministic noise in [0,1) for a place (0.1° cells) and time, with knots every period hours. */
    static double noise(double lat, double lng, long t, int period, int salt) {
        double x = t / 3600.0 / period, f = x - Math.floor(x);
        long k = (long) Math.floor(x);
        f = f * f * (3 - 2 * f);
        return knot(lat, lng, k, salt) * (1 - f) + knot(lat, lng, k + 1, salt) * f;
    }

    static double knot(double lat, double lng, long k, int salt) {
        long h = Math.round(lat * 10) * 0x9E3779B97F4A7C15L ^ Math.round(lng * 10) * 0xC2B2AE3D27D4EB4FL
                ^ k * 0x165667B19E3779F9L ^ salt * 0x27D4EB2F165667C5L;
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L; h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    static double dayOfYear(long t) {
        return (t / 86400.0) % 365.2422;
    }

    static double declination(long t) {
        return Math.toRadians(-23.44) * Math.cos(2 * Math.PI * (dayOfYear(t) + 10) / 365.2422);
    }

    static double sinElevation(double lat, double lng, long t) {
        double phi = Math.toRadians(lat), d = declination(t);
        double h = Math.toRadians(((t % 86400) / 3600.0 + lng / 15 - 12) * 15);
        return Math.sin(phi) * Math.sin(d) + Math.cos(phi) * Math.cos(d) * Math.cos(h);
    }

    /** Sunrise and sunset (unix seconds) of a date; polar day gives noon ± 12 h, polar night noon. */
    static long[] sun(double lat, double lng, LocalDate date) {
        long noon = date.toEpochDay() * 86400 + Math.round((12 - lng / 15) * 3600);
        double phi = Math.toRadians(lat), d = declination(noon);
        double cosW = (Math.sin(Math.toRadians(-0.83)) - Math.sin(phi) * Math.sin(d)) / (Math.cos(phi) * Math.cos(d));
        long half = Math.round(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW)))) / 15 * 3600);
        return new long[]{noon - half, noon + half};
    }

    // ---- geocode (types 4, 6, 7): .../geocode/json?latlng=LAT,LNG&... or ?address=TEXT&... ----

    static Map<String, Object> geocode(String target) {
        Map<String, String> q = query(target.substring(target.indexOf('?') + 1));
        List<Object> results = new ArrayList<>();
        // Google's geocoder answers a latlng lookup with several results, from street address up
        // to country; this stub always gives exactly one locality, the city in its table nearest
        // to the point.
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            results.add(place(nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()))));
        } else {
            // Unlike Google's geocoder, an address search here only matches the text before the
            // first comma against city names, as a substring with accents and case folded away, so
            // "par" finds every city whose name contains it and an empty address finds nothing.
            String key = fold(q.getOrDefault("address", "").split(",")[0]);
            for (City c : CITIES) if (!key.isEmpty() && fold(c.name()).contains(key)) results.add(place(c));
        }
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    static Map<String, Object> place(City c) {
        return obj("address_components", List.of(
                        obj("long_name", c.name(), "short_name", c.name(), "types", List.of("locality", "political")),
                        obj("long_name", c.region(), "short_name", c.regionCode(), "types", List.of("administrative_area_level_1", "political")),
                        obj("long_name", c.country(), "short_name", c.code(), "types", List.of("country", "political"))),
                "formatted_address", c.name() + ", " + c.country(),
                "geometry", obj("location", obj("lat", c.lat(), "lng", c.lng()), "location_type", "APPROXIMATE"),
                "types", List.of("locality", "political"));
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static City nearest(double lat, double lng) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : CITIES) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.lat()), dl = Math.toRadians(c.lng() - lng);
            double d = Math.acos(Math.max(-1, Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl))));
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    // ---- /me?auth=KEY : the IP lookup ----

    private Reply me(HttpExchange ex) {
        String key = query(ex.getRequestURI().getRawQuery()).get("auth");
        if (key == null || !keys.contains(key))
            return new Reply(401, "application/json", json(obj("error", "Invalid or missing API key")));
        InetAddress a = ex.getRemoteAddress().getAddress();
        City c = null;
        if (a instanceof Inet4Address) {
            long ip = ipv4(a.getHostAddress());
            for (Range r : RANGES) if (ip >= r.first() && ip <= r.last()) { c = city(r.city()); break; }
        }
        if (c == null) return new Reply(404, "application/json", json(obj("error", "No location for this address")));
        return new Reply(200, "application/json", json(obj("ip_address", a.getHostAddress(), "country", c.country(),
                "country_code", c.code(), "city", c.name(), "region", c.region(), "region_code", c.regionCode(),
                "latitude", c.lat(), "longitude", c.lng(), "timezone", c.zone(), "currency", c.currency())));
    }

    // ---- /radar?lat=..&lng=..&layer=..&metric..=.. : the radar map (a web map renderer), as a plain page ----

    static Reply radar(HttpExchange ex) {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        Function<String, String> esc = v -> v.replace("&", "&amp;").replace("<", "&lt;");
        StringJoiner units = new StringJoiner(", ").setEmptyValue("none");
        q.forEach((k, v) -> { if (k.startsWith("metric")) units.add(esc.apply(v)); });
        City c = nearest(lat, lng);
        return new Reply(200, "text/html", "<!DOCTYPE html><html><body><h1>" + esc.apply(q.getOrDefault("layer", ""))
                + "</h1><p>Units: " + units + "</p><p>" + lat + ", " + lng + " (near " + c.name() + ", " + c.country()
                + ")</p></body></html>");
    }

    static City city(String name) {
        for (City c : CITIES) if (c.name().equals(name)) return c;
        return null;
    }

    static long ipv4(String s) {
        long v = 0;
        for (String part : s.trim().split("\\.")) v = v << 8 | Integer.parseInt(part);
        return v;
    }

    // ---- helpers ----

    static List<String[]> table(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Objects.requireNonNull(ForecastServer.class.getResourceAsStream(name), name), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; )
                if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** An ordered JSON object from key, value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : l) j.add(json(v));
            return j.toString();
        }
        if (o instanceof Double d) return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : d.toString();
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
