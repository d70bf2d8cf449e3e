// Stands in for the app's API server (https://api.cardapp.example:3000/si/app/api, which cannot be
// had): a small HTTP server on 127.0.0.1 that takes the same form and multipart POSTs (deviceid,
// appid, action, data, version, token), dispatches on the action, keeps what the app sends in
// memory and answers JSON computed from it: "_resultflag" ("1" success, "0" failure) and
// "messagedata". Plain JDK (com.sun.net.httpserver) and Gson.
package com.lorraren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ApiServer {

    /** The path the app's Retrofit base URL points at; calls go to its "api". */
    public static final String BASE_PATH = "/si/app/";

    /** One action of the API: answers the whole reply for a request. */
    public interface Action {
        JsonObject handle(Request request);
    }

    private final Map<String, Action> actions = new HashMap<>();
    public final Store store = new Store();
    private HttpServer httpServer;
    private ExecutorService executor;

    public ApiServer() {
        registerActions();
        seedConfigurations();
    }

    /** Adds (or replaces) the answer to one action. */
    public void register(String action, Action handler) {
        actions.put(action, handler);
    }

    /** The answer registered for an action, null when none. */
    Action action(String action) {
        return actions.get(action);
    }

    /**
     * The action table: one method per action string, registered here.
     */
    private void registerActions() {
        actions.put("getconfigurations", this::getConfigurations);
        actions.put("setdeviceinformation", this::setDeviceInformation);
        actions.put("lastactiveon", this::lastActiveOn);
        MycardsActions.register(this);
        GroupsActions.register(this);
        NotificationsActions.register(this);
        DialerActions.register(this);
        RegistrationActions.register(this);
        CarddetailsActions.register(this);
        PromotionsActions.register(this);
        MiscActions.register(this);
        SharedActions.register(this);
        SearchsharkidActions.register(this);
    }

    // ---- starting and stopping ----

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port);
        System.out.println("API server listening at " + server.getBaseUrl());
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.httpServer.createContext(BASE_PATH, server::serve);
        server.executor = Executors.newFixedThreadPool(4);
        server.httpServer.setExecutor(server.executor);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + BASE_PATH;
    }

    // ---- the actions ----

    /**
     * The configurations the server holds (screen sequence and screen texts), sample cards taken
     * from the stored cards, and, when "referralby" names a stored card's referral code, the
     * profile of the card that invited the user.
     */
    private JsonObject getConfigurations(Request request) {
        JsonObject held = store.table("configurations").get("app");
        JsonObject data = new JsonObject();
        data.add("screensequence", held.get("screensequence").deepCopy());
        data.add("screensdetails", held.get("screensdetails").deepCopy());

        JsonArray sampleCards = new JsonArray();
        for (JsonObject card : store.records("cards")) {
            if (sampleCards.size() < SAMPLE_CARD_COUNT && isPublic(card))
                sampleCards.add(card.deepCopy());
        }
        data.add("samplecards", sampleCards);

        String referralBy = request.json().has("referralby") ? request.string("referralby") : "";
        if (!referralBy.isEmpty()) {
            for (JsonObject card : store.records("cards")) {
                if (referralBy.equalsIgnoreCase(text(card, "referralcode"))) {
                    JsonObject inviteBy = new JsonObject();
                    inviteBy.addProperty("name", (text(card, "name") + " " + text(card, "lastname")).trim());
                    inviteBy.addProperty("pictureurl", text(card, "pictureurl"));
                    inviteBy.add("hashtags", card.has("hastags") ? card.get("hastags").deepCopy() : new JsonArray());
                    data.add("inviteby", inviteBy);
                    break;
                }
            }
        }
        return ok(data);
    }

    /**
     * Registers the device (its id and the details sent) and answers the numbers stored for it,
     * those later verified on this device.
     */
    private JsonObject setDeviceInformation(Request request) {
        JsonObject device = store.device(request.deviceId());
        for (Map.Entry<String, JsonElement> entry : request.json().entrySet())
            device.add(entry.getKey(), entry.getValue());
        device.addProperty("registeredon", now());

        JsonObject data = new JsonObject();
        data.add("number", device.get("numbers").deepCopy());
        return ok(data);
    }

    /** Records when the device was last active, and from which ip address. */
    private JsonObject lastActiveOn(Request request) {
        JsonObject device = store.device(request.deviceId());
        String time = now();
        device.addProperty("lastactiveon", time);
        device.addProperty("ipaddress", request.json().has("ipaddress") ? request.string("ipaddress") : "");

        JsonObject data = new JsonObject();
        data.addProperty("lastactiveon", time);
        return ok(data);
    }

    // ---- who calls ----

    /**
     * The caller's parent card id: that of the user the app id names (sign-up, RegistrationActions,
     * keeps it as the user's "parentcardid"), else that of the user signed up on the calling device
     * (the user's "deviceid"), else the one on the device's record, else the app id itself, so that
     * each installation is one person.
     */
    public String callerParentCardId(Request request) {
        return callerParentCardId(store, request);
    }

    static String callerParentCardId(Store store, Request request) {
        for (JsonObject user : store.records("users")) {
            if (!request.appId().isEmpty() && request.appId().equals(text(user, "appid")) && !text(user, "parentcardid").isEmpty())
                return text(user, "parentcardid");
        }
        for (JsonObject user : store.records("users")) {
            if (!request.deviceId().isEmpty() && request.deviceId().equals(text(user, "deviceid")) && !text(user, "parentcardid").isEmpty())
                return text(user, "parentcardid");
        }
        String onDevice = text(store.device(request.deviceId()), "parentcardid");
        return onDevice.isEmpty() ? request.appId() : onDevice;
    }

    // ---- what the server holds ----

    private static final int SAMPLE_CARD_COUNT = 3;

    /**
     * The screen sequence of the registration and the texts each screen shows. Screen 2 carries
     * the friends count text ([FRIENDS_COUNT] is replaced by the app), 3 the card look, 4 the tags
     * screen and 7 the help shown on a card preview.
     */
    private void seedConfigurations() {
        String[][] screens = {
                {"Welcome", "Make your card and share it with the people you meet.", "Your card", "Everything you put on a card stays yours to share."},
                {"Your name", "Tell people who you are.", "Your name", "Your name is shown on every card you share."},
                {"Friends", "[FRIENDS_COUNT] of your friends already have a card.", "Friends", "Friends who have your number see your card."},
                {"Card look", "This is how your card will look.", "Card look", "You can change the look later."},
                {"Tags", "Add tags so that people find you by what you do.", "Tags", "Tags help people search for you."},
                {"Address", "Where can people reach you?", "Address", "Your address is private until you share it."},
                {"Photo", "Add a photo to your card.", "Photo", "A photo makes your card easy to recognise."},
                {"Preview", "Check your card before you publish it.", "Preview", "Publish the card to share it; edit it to change anything first."}
        };
        JsonArray sequence = new JsonArray();
        JsonArray details = new JsonArray();
        for (int i = 0; i < screens.length; i++) {
            sequence.add(i + 1);
            JsonObject screen = new JsonObject();
            screen.addProperty("title", screens[i][0]);
            screen.addProperty("description", screens[i][1]);
            JsonObject help = new JsonObject();
            help.addProperty("title", screens[i][2]);
            help.addProperty("details", screens[i][3]);
            screen.add("helpcontent", help);
            details.add(screen);
        }
        JsonObject configurations = new JsonObject();
        configurations.add("screensequence", sequence);
        configurations.add("screensdetails", details);
        store.table("configurations").put("app", configurations);
    }

    /**
     * The server's memory: named tables of JSON records keyed by id (cards, contacts, groups,
     * devices...). A table is made on first use.
     */
    public static class Store {

        private final Map<String, Map<String, JsonObject>> tables = new ConcurrentHashMap<>();
        private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

        public Map<String, JsonObject> table(String name) {
            return tables.computeIfAbsent(name, key -> Collections.synchronizedMap(new LinkedHashMap<>()));
        }

        /** The records of a table as they stand now, in the order they were stored. */
        public List<JsonObject> records(String name) {
            Map<String, JsonObject> table = table(name);
            synchronized (table) {
                return new ArrayList<>(table.values());
            }
        }

        /** A new record id, unique within this server. */
        public String newId() {
            return Long.toHexString(ids.incrementAndGet());
        }

        /** The device record for an id, made (with no numbers yet) on first use. */
        public JsonObject device(String deviceId) {
            return table("devices").computeIfAbsent(deviceId, key -> {
                JsonObject device = new JsonObject();
                device.addProperty("deviceid", key);
                device.add("numbers", new JsonArray());
                return device;
            });
        }
    }

    // ---- answers ----

    public static JsonObject ok(JsonElement messageData) {
        JsonObject reply = new JsonObject();
        reply.addProperty("_resultflag", "1");
        reply.add("messagedata", messageData == null ? JsonNull.INSTANCE : messageData);
        return reply;
    }

    public static JsonObject fail(String message) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("_resultflag", "0");
        reply.addProperty("errorcode", "0");
        reply.add("messagedata", data);
        return reply;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A JSON string, or an array of them, as a list; nothing for null or "". */
    static List<String> strings(JsonElement value) {
        List<String> list = new ArrayList<>();
        if (value == null || value.isJsonNull())
            return list;
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray())
                list.add(element.getAsString());
        } else if (!value.getAsString().isEmpty()) {
            list.add(value.getAsString());
        }
        return list;
    }

    static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    static JsonArray array(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values)
            array.add(value);
        return array;
    }

    static JsonArray array(String... values) {
        return array(Arrays.asList(values));
    }

    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean flag(JsonObject card, String key) {
        return "true".equalsIgnoreCase(text(card, key));
    }

    /** A success answer whose data is just a message. */
    static JsonObject message(String text) {
        return ok(messageData(text));
    }

    static JsonObject messageData(String text) {
        JsonObject data = new JsonObject();
        data.addProperty("message", text);
        return data;
    }

    private static boolean isPublic(JsonObject card) {
        JsonElement visibility = card.get("visibility");
        return visibility == null || visibility.isJsonNull() || visibility.getAsBoolean();
    }

    // ---- the HTTP side ----

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals(BASE_PATH + "api")) {
                status = 404;
                reply = fail("No such call: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            } else {
                reply = dispatch(Request.parse(exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody())));
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = fail("Server error: " + e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the action the request names; an action the server does not know fails. */
    JsonObject dispatch(Request request) {
        Action action = actions.get(request.action());
        if (action == null)
            return fail("Unknown action: " + request.action());
        return action.handle(request);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /**
     * One call: its fields (deviceid, appid, action, data, version, token and any other the call
     * sends), its files when multipart, and data parsed as JSON.
     */
    public static class Request {

        private final Map<String, String> fields;
        private final Map<String, UploadedFile> files;
        private final JsonElement data;

        Request(Map<String, String> fields, Map<String, UploadedFile> files) {
            this.fields = fields;
            this.files = files;
            this.data = parseJson(fields.get("data"));
        }

        public String deviceId() {
            return field("deviceid");
        }

        public String appId() {
            return field("appid");
        }

        public String action() {
            return field("action");
        }

        public String version() {
            return field("version");
        }

        public String token() {
            return field("token");
        }

        /** A field as sent, "" when absent. */
        public String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        /** data as sent, parsed: an object, an array, a string, or JSON null. */
        public JsonElement data() {
            return data;
        }

        /** data when it is a JSON object, else an empty object. */
        public JsonObject json() {
            return data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        }

        /** A text value of the data object, "" when absent. */
        public String string(String key) {
            return text(json(), key);
        }

        public UploadedFile file(String name) {
            return files.get(name);
        }

        static JsonElement parseJson(String text) {
            if (text == null || text.isEmpty())
                return JsonNull.INSTANCE;
            try {
                return new JsonParser().parse(text);
            } catch (JsonParseException e) {
                return new JsonPrimitive(text);
            }
        }

        static Request parse(String contentType, byte[] body) {
            Map<String, String> fields = new HashMap<>();
            Map<String, UploadedFile> files = new HashMap<>();
            if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/")) {
                parseMultipart(boundaryOf(contentType), body, fields, files);
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    if (pair.isEmpty())
                        continue;
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    fields.put(decode(name), decode(value));
                }
            }
            return new Request(fields, files);
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String boundaryOf(String contentType) {
            for (String parameter : contentType.split(";")) {
                String trimmed = parameter.trim();
                if (trimmed.startsWith("boundary="))
                    return trimmed.substring("boundary=".length()).replace("\"", "");
            }
            throw new IllegalArgumentException("multipart without boundary");
        }

        /**
         * Splits the body at each "--boundary" line; every part's headers name it (and, for a
         * file, its file name and type), the rest up to the next boundary is its content.
         */
        private static void parseMultipart(String boundary, byte[] body, Map<String, String> fields,
                                           Map<String, UploadedFile> files) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Integer> starts = new ArrayList<>();
            for (int at = indexOf(body, delimiter, 0); at >= 0; at = indexOf(body, delimiter, at + delimiter.length))
                starts.add(at);
            for (int i = 0; i + 1 < starts.size(); i++) {
                int partStart = starts.get(i) + delimiter.length + 2;
                int partEnd = starts.get(i + 1) - 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (headersEnd < 0 || headersEnd > partEnd)
                    continue;
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, partEnd);
                String name = headerParameter(headers, "name");
                String fileName = headerParameter(headers, "filename");
                if (name == null)
                    continue;
                if (fileName != null) {
                    files.put(name, new UploadedFile(fileName, headerValue(headers, "Content-Type"), content));
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
        }

        private static String headerParameter(String headers, String parameter) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.US).startsWith("content-disposition"))
                    continue;
                for (String piece : line.split(";")) {
                    String trimmed = piece.trim();
                    if (trimmed.startsWith(parameter + "="))
                        return trimmed.substring(parameter.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static String headerValue(String headers, String header) {
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(header))
                    return line.substring(colon + 1).trim();
            }
            return "";
        }

        private static int indexOf(byte[] haystack, byte[] needle, int from) {
            outer:
            for (int i = from; i <= haystack.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (haystack[i + j] != needle[j])
                        continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /** A file sent in a multipart call. */
    public static class UploadedFile {

        public final String fileName;
        public final String contentType;
        public final byte[] content;

        UploadedFile(String fileName, String contentType, byte[] content) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.content = content;
        }
    }
}
