package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import iptv.escom.ott.models.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small stand-in for the operator's portal, which can't be had, for runs and tests. It is a JDK
 * HttpServer on 127.0.0.1 that answers the app's requests (cmd=login, cmd=tv, cmd=tv with
 * channel_id, cmd=radio) from the data files in stubs/portal (read from the working directory):
 * codes.json (codes it knows), channels.json, programme.json (a weekly programme per channel id
 * and weekday), categories.json, radio.json and logo.png. It also serves the links its answers
 * give (/live, /rec, /logo, /radio). Links in the data files are relative to its own base URL.
 * <p>
 * It answers unpaid: every login says "active":0 and cmd=tv / cmd=radio get {"result":"error"}.
 * Only test code may call {@link #setPaid(boolean)}; nothing in the data or the environment can.
 */
public class Portal {

    private static final Path DIR = Paths.get("stubs", "portal");
    private static final String[] LINK_KEYS = {"thumb", "image", "movie_link_hd", "movie_link_sd", "movie_link"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    private static HttpServer server;
    private static String base;
    private static volatile boolean paid = false;
    private static volatile String channelsFile = "channels.json";
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts the server on an ephemeral port and returns its base URL "http://127.0.0.1:PORT/". */
    public static String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", Portal::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    /** Stops the server and forgets its tokens; paid and the channels file go back to their defaults. */
    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        tokens.clear();
        paid = false;
        channelsFile = "channels.json";
    }

    /** Test code only: switches the subscription to paid (login "active":1, content served). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Test code only: the channel list file, resolved against stubs/portal; "channels-none.json"
     * gives a portal with no channels.
     */
    public static void setChannelsFile(String name) {
        channelsFile = name;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/")) {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer(query(ex))).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/live/[^/]+\\.m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", playlist(false));
            } else if (path.matches("/rec/\\d+/\\d+\\.m3u8")) {
                send(ex, 200, "application/vnd.apple.mpegurl", playlist(true));
            } else if (path.matches("/logo/[^/]+\\.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(DIR.resolve("logo.png")));
            } else if (path.matches("/radio/\\d+\\.mp3")) {
                // Not playable audio: an ID3 tag header and a few zero bytes, enough for a link check.
                byte[] aBytes = new byte[64];
                System.arraycopy("ID3".getBytes(StandardCharsets.US_ASCII), 0, aBytes, 0, 3);
                send(ex, 200, "audio/mpeg", aBytes);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject answer(Map<String, String> q) throws IOException {
        String aCmd = q.get("cmd");
        String aToken = q.get("token");
        JsonObject aAnswer = new JsonObject();
        if ("login".equals(aCmd)) {
            boolean isCode = aToken != null && read("codes.json").getAsJsonArray().contains(new JsonPrimitive(aToken));
            if (!isCode && !tokens.contains(aToken)) {
                aAnswer.addProperty("result", "error");
                aAnswer.addProperty("token", "");
                return aAnswer;
            }
            if (isCode) {
                aToken = UUID.randomUUID().toString();
                tokens.add(aToken);
            }
            aAnswer.addProperty("result", "success");
            aAnswer.addProperty("active", paid ? 1 : 0);
            aAnswer.addProperty("token", aToken);
            return aAnswer;
        }
        if (!paid || !tokens.contains(aToken) || !("tv".equals(aCmd) || "radio".equals(aCmd))) {
            aAnswer.addProperty("result", "error");
            return aAnswer;
        }
        if ("radio".equals(aCmd)) {
            JsonArray aStations = read("radio.json").getAsJsonArray();
            for (JsonElement aStation : aStations) {
                absolute(aStation.getAsJsonObject());
            }
            aAnswer.add("items", aStations);
            return aAnswer;
        }
        JsonObject aProgramme = read("programme.json").getAsJsonObject();
        JsonArray aItems = new JsonArray();
        for (JsonElement aElement : read(channelsFile).getAsJsonArray()) {
            JsonObject aChannel = aElement.getAsJsonObject();
            if (q.containsKey("channel_id") && !q.get("channel_id").equals(aChannel.get("id").getAsString())) {
                continue;
            }
            absolute(aChannel);
            aChannel.add("program", days(aChannel, aProgramme.getAsJsonObject(aChannel.get("id").getAsString())));
            aItems.add(aChannel);
        }
        aAnswer.addProperty("result", "success");
        aAnswer.add("items", aItems);
        if (!q.containsKey("channel_id")) {
            aAnswer.add("categories", read("categories.json"));
        }
        return aAnswer;
    }

    /**
     * The eight days the app expects, in its order: tomorrow, today, then six days back, each a
     * one-key object {"yyyyMMdd": [events]} in Constants.TIMEZONE_COUNTRY. A channel without a
     * weekly programme gets an empty list (the app fills it with placeholders).
     */
    private static JsonArray days(JsonObject channel, JsonObject week) {
        JsonArray aDays = new JsonArray();
        if (week == null) {
            return aDays;
        }
        ZoneId aZone = ZoneId.of(Constants.TIMEZONE_COUNTRY);
        LocalDate aToday = LocalDate.now(aZone);
        long aNow = System.currentTimeMillis() / 1000L;
        boolean hasRecordings = channel.has("cod_program") && !channel.get("cod_program").getAsString().isEmpty();
        for (int i = -1; i < 7; i++) {
            LocalDate aDate = aToday.minusDays(i);
            JsonArray aSource = week.getAsJsonArray(aDate.getDayOfWeek().name());
            if (aSource == null) {
                continue;
            }
            JsonArray aEvents = new JsonArray();
            for (int j = 0; j < aSource.size(); j++) {
                JsonObject aIn = aSource.get(j).getAsJsonObject();
                LocalTime aHour = LocalTime.parse(aIn.get("hour").getAsString(), HOUR);
                boolean isLast = j == aSource.size() - 1;
                LocalTime aHourEnd = isLast ? LocalTime.MIDNIGHT : LocalTime.parse(aSource.get(j + 1).getAsJsonObject().get("hour").getAsString(), HOUR);
                long aStart = aDate.atTime(aHour).atZone(aZone).toEpochSecond();
                long aEnd = (isLast ? aDate.plusDays(1) : aDate).atTime(aHourEnd).atZone(aZone).toEpochSecond();
                JsonObject aEvent = new JsonObject();
                // Only ended programmes are catalogued, as recordings: the app keeps every film it is sent.
                aEvent.addProperty("catalogtype", aEnd <= aNow ? text(aIn, "catalogtype") : "");
                aEvent.addProperty("episode", text(aIn, "episode"));
                aEvent.addProperty("hour", aHour.format(HOUR));
                aEvent.addProperty("title", text(aIn, "title"));
                aEvent.addProperty("sub-title", text(aIn, "sub-title"));
                aEvent.addProperty("desc", text(aIn, "desc"));
                aEvent.addProperty("end", aEnd);
                aEvent.addProperty("date", aDate.format(KEY));
                aEvent.addProperty("chunk", hasRecordings && aEnd <= aNow ? base + "rec/" + channel.get("id").getAsString() + "/" + aStart + ".m3u8" : "");
                aEvent.addProperty("start", aStart);
                aEvent.addProperty("hour_end", aHourEnd.format(HOUR));
                aEvents.add(aEvent);
            }
            JsonObject aDay = new JsonObject();
            aDay.add(aDate.format(KEY), aEvents);
            aDays.add(aDay);
        }
        return aDays;
    }

    /** Turns the relative links of the data files into links on this server. */
    private static void absolute(JsonObject obj) {
        for (String aKey : LINK_KEYS) {
            if (obj.has(aKey) && !obj.get(aKey).getAsString().isEmpty()) {
                obj.addProperty(aKey, base + obj.get(aKey).getAsString());
            }
        }
    }

    private static String text(JsonObject obj, String key) {
        return obj.has(key) ? obj.get(key).getAsString() : "";
    }

    /** A tiny HLS media playlist; a recording ends (VOD), a live one does not. Its segment is not served. */
    private static byte[] playlist(boolean isRecording) {
        String aText = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n0.ts\n"
                + (isRecording ? "#EXT-X-ENDLIST\n" : "");
        return aText.getBytes(StandardCharsets.US_ASCII);
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> aQuery = new HashMap<>();
        String aRaw = ex.getRequestURI().getQuery();
        if (aRaw != null) {
            for (String aPair : aRaw.split("&")) {
                int aAt = aPair.indexOf('=');
                if (aAt > 0) {
                    aQuery.put(aPair.substring(0, aAt), aPair.substring(aAt + 1));
                }
            }
        }
        return aQuery;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream aOut = ex.getResponseBody()) {
            aOut.write(body);
        }
    }
}
