/*
 * Stand-in for the app's backend server, which can't be had here. It answers every request that
 * the app makes (see the README), on this machine's loopback at the port that publish_info's
 * "server" names, from the content of stubs/backend-data.json. Posts change its state in memory.
 * Start it alone with: mvn -B test-compile exec:java -Dexec.mainClass=backendstub.BackendStub
 * -Dexec.classpathScope=test
 */
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class BackendStub implements HttpHandler {

    /**
     * The one instance per JVM; it is set only after both servers have started, so start() and
     * main read it as a finished server.
     */
    private static BackendStub running;

    /**
     * The whole JSON tree loaded at start. Every request reads and changes it in place while
     * holding the instance lock, and nothing is written back to the file.
     */
    private final JSONObject data;
    private final String baseUrl;
    /**
     * Bytes of images posted with profile updates, keyed by ids from nextId; image() serves these
     * before it falls back to generated media.
     */
    private final Map<Integer, byte[]> uploadedImages = new HashMap<>();
    /**
     * One counter shared by uploaded image ids, new profile item ids and new order ids, so these
     * never repeat one another during a run.
     */
    private int nextId = 100000;

    private BackendStub(JSONObject data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
    }

    /** Starts the stand-in once per JVM, on the port of publish_info's server URL. */
    public static synchronized BackendStub start() throws IOException, JSONException {
        // Only the first call reads files and binds ports; later calls return the same instance
        // even if backend.data has changed since.
        if (running == null) {
            JSONObject publishInfo = new JSONObject(read("src/main/res/raw/publish_info.json"));
            String baseUrl = publishInfo.getString("server");
            // The backend.data system property can name another data file; both paths are relative
            // to the working directory.
            JSONObject data = new JSONObject(read(System.getProperty("backend.data", "stubs/backend-data.json")));
            BackendStub stub = new BackendStub(data, baseUrl);
            // Listens on loopback only. A server URL with no explicit port gives -1 here, which
            // InetSocketAddress rejects. Backlog 0 leaves the queue length to the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(baseUrl).getPort()), 0);
            server.createContext("/", stub);
            server.start();
            SoundCloudStub.start(data.getJSONObject("soundcloud"));
            running = stub;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in running at " + running.baseUrl);
        // Blocks forever so the JVM stays up while the HTTP threads serve requests.
        Thread.currentThread().join();
    }

    /** What the stand-in has recorded under a name: registrations, logs, visits, answers, appointments. */
    public synchronized JSONArray recorded(String name) {
        // Returns the live array inside data, not a copy, and creates an empty one under that name
        // when nothing has been recorded yet.
        return list(data, name);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Defaults for a normal answer; the result type below may change them.
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            // Drops the leading slash and keeps the path undecoded, so a request for /servlet/info
            // is routed as "servlet/info".
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] bodyBytes = readAll(exchange.getRequestBody());
            // Every request body is parsed as JSON whatever the method, so a body that is not JSON
            // ends in a 500. An empty body becomes an empty object, so optString lookups give "".
            JSONObject body = bodyBytes.length > 0 ? new JSONObject(new String(bodyBytes, StandardCharsets.UTF_8)) : new JSONObject();
            Object result;
            // Only dispatch runs under the lock; reading and parsing the request happen outside
            // it, so requests can read in parallel but change data one at a time.
            synchronized (this) {
                result = dispatch(exchange, path, query, body);
            }
            // The Java type of the result picks the answer: byte[] is sent as a PNG, String as
            // HTML, null as 404, and anything else as its JSON text.
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                type = "image/png";
            } else if (result instanceof String) {
                answer = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (result == null) {
                status = 404;
                answer = new byte[0];
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any exception, including a failed lookup or parse inside dispatch, becomes a 500
            // whose body is the exception's text.
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, which is how the empty 404 answer goes
        // out.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private Object dispatch(HttpExchange exchange, String path, Map<String, String> q, JSONObject body) throws Exception {
        // The Authorization header is checked on every request, so each handler gets the matching
        // user or null and decides for itself whether a login is needed.
        String method = exchange.getRequestMethod();
        JSONObject user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        // GET requests carry their action in the query string and other methods in the JSON body;
        // carsystems also reads a header called action (see carSystems).
        String action = "GET".equals(method) ? q.get("action") : body.optString("action");

        switch (path) {
            case "servlet/companyinfo":
                return companyInfo(intParam(q, "id"));
            case "servlet/branchinfo":
                return find(list(data, "branches"), "id", intParam(q, "id"));
            case "servlet/mediarelation":
                // Relations are keyed by type and id joined with a colon:
                // nativeType=branch&nativeId=7 looks up "branch:7". Absent parameters give
                // "null:null", and list() adds an empty array for an unknown key.
                return items(list(data.getJSONObject("mediaRelations"), q.get("nativeType") + ":" + q.get("nativeId")));
            case "servlet/media":
                return image(intParam(q, "id"), intParam(q, "height"));
            case "servlet/info":
                return info(q.get("type"), intParam(q, "id"));
            case "servlet/catalog/category":
                return catalog(intParam(q, "id")).put("type", "category");
            case "servlet/catalog/item":
                return catalogItems(action, q);
            case "servlet/question":
                // GET lists the questions of the branch named by id; any other method posts an
                // answer.
                return "GET".equals(method) ? items(filter(list(data, "questions"), "branchId", intParam(q, "id"))) : answerQuestion(body);
            case "servlet/history":
                // Action "song" lists the songs played at a branch on a day; anything else returns
                // the charts of the company named by id.
                return "song".equals(action) ? songs(q.get("date"), intParam(q, "id")) : top50(intParam(q, "id"), q.get("type"));
            case "servlet/api/user":
                return user(method, action, body, user);
            case "servlet/api/message":
                return user == null ? loginError() : items(list(user, "messages"));
            case "servlet/api/loyalty":
                // The deviceId header is passed on as the last fallback for naming the sender of a
                // loyalty row.
                return loyalty(method, action, q, body, user, exchange.getRequestHeaders().getFirst("deviceId"));
            case "servlet/api/totalwash":
                return totalWash(method, body, user);
            case "servlet/api/retailvista":
                return user == null ? loginError() : items(list(user, "receipts"));
            case "servlet/api/carsystems":
                return carSystems(method, q, body, user, exchange.getRequestHeaders().getFirst("action"));
            case "servlet/registration":
                return registration(body);
            case "servlet/api/log":
                // The whole posted body is kept as one log entry.
                list(data, "logs").put(body);
                return ok();
        }
        if (path.startsWith("api/shop/")) {
            // Paths under api/shop/ go to shop() with that prefix removed, so
            // "api/shop/shipping/x" arrives as "shipping/x".
            return shop(method, path.substring("api/shop/".length()), body, user);
        }
        if (path.startsWith("pay/")) {
            // Answers the page that shop() links to for paying; it is returned as a String, so
            // handle() sends it as HTML, and it does not look the order up.
            return "<html><body><h1>Betalen</h1><p>Bestelling " + path.substring(4) + "</p></body></html>";
        }
        // Any other path gives null, which handle() sends as an empty 404.
        return null;
    }

    // ---- content ----

    private JSONObject companyInfo(int companyId) throws JSONException {
        // An unknown company id still gets an answer: that id, an empty name, and whatever
        // branches list it under companyId.
        JSONObject company = find(list(data, "companies"), "id", companyId);
        JSONArray branches = new JSONArray();
        for (JSONObject branch : filter(list(data, "branches"), "companyId", companyId)) {
            // Only each branch's id and name are listed; branchinfo returns the full branch.
            branches.put(new JSONObject().put("id", branch.getInt("id")).put("name", branch.getString("name")));
        }
        return new JSONObject().put("id", companyId).put("name", company == null ? "" : company.optString("name")).put("branches", branches);
    }

    private byte[] image(int id, int height) throws IOException, JSONException {
        // An uploaded image is returned exactly as stored, whatever height was asked for.
        if (uploadedImages.containsKey(id)) {
            return uploadedImages.get(id);
        }
        JSONObject media = find(list(data, "media"), "id", id);
        if (media == null) {
            // Unknown media id gives null, so handle() answers 404.
            return null;
        }
        // Clamps the height to 1..1600; a missing height parses as 0 and becomes 1.
        height = Math.max(1, Math.min(height, 1600));
        // Width follows the media's aspect, 2 when absent: height 300 with aspect 1.5 gives a 450
        // by 300 image.
        int width = Math.max(1, (int) Math.round(height * media.optDouble("aspect", 2)));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Color.decode reads forms such as "#RRGGBB" or "0x" plus hex digits; the picture is one
        // flat colour.
        int rgb = Color.decode(media.getString("color")).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject info(String type, int id) throws JSONException {
        // For "detail" the id is an info item's own id and the full item comes back; for any other
        // type the id is a branch id.
        if ("detail".equals(type)) {
            return find(list(data, "info"), "id", id);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : filter(list(data, "info"), "branchId", id)) {
            if (item.getString("type").equals(type)) {
                // List entries carry only summary fields; imageId becomes 0 when the item has
                // none.
                found.add(new JSONObject().put("id", item.getInt("id")).put("description", item.getString("description"))
                        .put("imageId", item.optInt("imageId")).put("date", item.getLong("date")));
            }
        }
        // Newest first, by the date value in milliseconds.
        Collections.sort(found, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return items(found);
    }

    private JSONObject catalog(int catalogId) throws JSONException {
        // Catalogs are keyed by their id as a string; an unknown id gives an empty item list
        // rather than 404.
        JSONObject catalog = data.getJSONObject("catalogs").optJSONObject(String.valueOf(catalogId));
        return items(catalog == null ? new JSONArray() : list(catalog, "categories"));
    }

    private JSONObject catalogItems(String action, Map<String, String> q) throws JSONException {
        JSONObject catalogs = data.getJSONObject("catalogs");
        // For "get" the id is an item id, looked up in each catalog in turn; the first match in
        // the catalogs' key order is returned, and no match gives a 404.
        if ("get".equals(action)) {
            for (java.util.Iterator<String> ids = catalogs.keys(); ids.hasNext(); ) {
                JSONObject item = find(list(catalogs.getJSONObject(ids.next()), "items"), "id", intParam(q, "id"));
                if (item != null) {
                    return item;
                }
            }
            return null;
        }
        JSONObject catalog = catalogs.optJSONObject(String.valueOf(intParam(q, "id")));
        List<JSONObject> all = catalog == null ? new ArrayList<JSONObject>() : objects(list(catalog, "items"));
        List<JSONObject> found = new ArrayList<>();
        if ("list-by-location".equals(action)) {
            // Both lat and lon must be in the query; if one is missing, parseDouble throws and the
            // request ends in a 500.
            final double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            for (JSONObject item : all) {
                // Items without a lat are skipped. Only those within 10 km are kept, and the
                // nearest come first.
                if (item.has("lat") && distanceKm(lat, lon, item.getDouble("lat"), item.getDouble("lon")) <= 10) {
                    found.add(item);
                }
            }
            Collections.sort(found, (a, b) -> Double.compare(distanceKm(lat, lon, a.optDouble("lat"), a.optDouble("lon")),
                    distanceKm(lat, lon, b.optDouble("lat"), b.optDouble("lon"))));
        } else if (q.containsKey("search")) {
            // Search is a case-insensitive substring match on the name, lowered with the root
            // locale. It applies only when the action is not list-by-location.
            String search = q.get("search").toLowerCase(Locale.ROOT);
            for (JSONObject item : all) {
                if (item.getString("name").toLowerCase(Locale.ROOT).contains(search)) {
                    found.add(item);
                }
            }
        } else {
            // With no search, the items of the catalog whose categoryId equals the nativeId
            // parameter are listed.
            found = filter(list(catalog == null ? new JSONObject() : catalog, "items"), "categoryId", intParam(q, "nativeId"));
        }
        return items(found);
    }

    /**
     * Great-circle distance on a sphere with a 6371 km radius. For example, a point 0.1 degree of
     * latitude away is about 11.1 km off, just outside the 10 km range above.
     */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject answerQuestion(JSONObject body) throws JSONException {
        // A questionId that matches no question is refused; a missing one reads as 0.
        if (find(list(data, "questions"), "id", body.optInt("questionId")) == null) {
            return error("UNKNOWN_QUESTION");
        }
        list(data, "answers").put(body);
        return ok();
    }

    /**
     * The date parameter is a two-digit day, two-digit month and four-digit year with no
     * separators, in the same form this method formats.
     */
    private JSONObject songs(String date, int branchId) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject song : filter(list(data, "songs"), "branchId", branchId)) {
            // the log holds its songs as days before today, at a time of day
            Calendar played = Calendar.getInstance();
            // Songs are placed relative to now, so the day a song matches moves with the clock.
            // daysAgo 1 with time "14:30" means yesterday at 14:30 local time, found only when
            // date names yesterday.
            played.add(Calendar.DAY_OF_MONTH, -song.getInt("daysAgo"));
            // The time must be hours and minutes joined by a colon; without the colon, time[1]
            // throws and the request ends in a 500.
            String[] time = song.getString("time").split(":");
            played.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            played.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            played.set(Calendar.SECOND, 0);
            played.set(Calendar.MILLISECOND, 0);
            if (format.format(played.getTime()).equals(date)) {
                found.add(new JSONObject().put("title", song.getString("title")).put("date", played.getTimeInMillis()));
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return items(found);
    }

    private JSONObject top50(int companyId, String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        // Charts are chosen by company id and type and come back with their date and list, newest
        // first.
        for (JSONObject chart : filter(list(data, "top50"), "companyId", companyId)) {
            if (chart.getString("type").equals(type)) {
                found.add(new JSONObject().put("date", chart.getLong("date")).put("list", chart.getJSONArray("list")));
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return items(found);
    }

    // ---- users ----

    private JSONObject authenticate(String header) throws JSONException {
        // A missing header or one without the Basic scheme means an anonymous request (null), not
        // an error.
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        // Whitespace is stripped before decoding, so a header split over several spaces still
        // decodes.
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).replaceAll("\\s", "")), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        // The user part has the form client-companyId-username, split at most three times so the
        // username may contain hyphens. "client-12-jan-piet:secret" gives company 12, username
        // "jan-piet" and password "secret". Only the first colon splits, so passwords may contain
        // colons.
        String[] parts = decoded.substring(0, colon).split("-", 3);
        if (colon < 0 || parts.length < 3 || !"client".equals(parts[0])) {
            return null;
        }
        // A company part that is not a number makes parseInt throw, which gives a 500 rather than
        // a login error.
        return findUser(Integer.parseInt(parts[1]), parts[2], decoded.substring(colon + 1));
    }

    private JSONObject findUser(int companyId, String username, String password) throws JSONException {
        // Exact match of both username and password within one company; the first match wins.
        for (JSONObject user : filter(list(data, "users"), "companyId", companyId)) {
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject();
        // Only these keys are copied, so password, points, cart, orders and washcard never appear
        // in profile answers.
        for (String key : new String[]{"firstname", "lastname", "address", "zipcode", "city", "telephone", "email", "externalId", "gender", "birthday", "imageId", "items"}) {
            if (user.has(key)) {
                profile.put(key, user.get(key));
            }
        }
        return profile;
    }

    private JSONObject user(String method, String action, JSONObject body, JSONObject user) throws JSONException {
        if ("GET".equals(method)) {
            // GET answers with the profile of the user from the Authorization header.
            return user == null ? loginError() : profile(user);
        }
        if ("login".equals(action)) {
            // Login reads the company (oai), username (usr) and password (pwd) from the body's
            // auth object and ignores the header. A missing auth object makes getJSONObject throw,
            // which gives a 500.
            JSONObject auth = body.getJSONObject("auth");
            JSONObject found = findUser(auth.getInt("oai"), auth.optString("usr"), auth.optString("pwd"));
            return found == null ? loginError() : profile(found).put("status", "ok");
        }
        if ("logout".equals(action)) {
            return ok();
        }
        // Register takes the company from the body; update ignores it and uses the logged-in
        // user's company.
        int companyId = body.optInt("oai");
        if ("update".equals(action)) {
            if (user == null) {
                return loginError();
            }
            companyId = user.getInt("companyId");
        } else if (!"register".equals(action)) {
            return error("DATA_INVALID").put("message", "Onbekende actie");
        }
        String username = body.optString("username");
        String password = body.optString("password");
        // Both register and update require a non-empty username and a password of at least 5
        // characters, so an update must send them again.
        if (username.isEmpty() || password.length() < 5) {
            return error("PASSWORD_INVALID");
        }
        for (JSONObject other : filter(list(data, "users"), "companyId", companyId)) {
            // The user being updated is skipped by identity; it is the same object held in data.
            if (other == user) {
                continue;
            }
            if (other.getString("username").equals(username)) {
                return error("USERNAME_EXISTS");
            }
            // Email and externalId are checked for uniqueness only when the body gives a non-empty
            // value.
            if (!body.optString("email").isEmpty() && body.optString("email").equals(other.optString("email"))) {
                return error("EMAIL_ALREADY_USED");
            }
            if (!body.optString("externalId").isEmpty() && body.optString("externalId").equals(other.optString("externalId"))) {
                return error("EXTERNALID_ALREADY_USED");
            }
        }
        if (user == null) {
            // A new account starts with 0 points and joins data only after every check has passed.
            user = new JSONObject().put("companyId", companyId).put("points", 0);
            list(data, "users").put(user);
        }
        for (String key : new String[]{"username", "password", "firstname", "lastname", "address", "zipcode", "city", "telephone", "email", "externalId", "gender", "birthday"}) {
            // Only keys present in the body are changed; others keep their old values.
            if (body.has(key)) {
                user.put(key, body.get(key));
            }
        }
        if (body.has("image")) {
            // Each posted image gets a new id; the earlier image stays in uploadedImages.
            user.put("imageId", storeImage(body.getString("image")));
        }
        // A posted items array replaces the whole stored list. Each item is copied through its
        // JSON text so the stored item is detached from the request body.
        JSONArray items = body.optJSONArray("items");
        if (items != null) {
            JSONArray stored = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = new JSONObject(items.getJSONObject(i).toString());
                item.remove("imageTempFile");
                // Items with no id or an id of 0 or less get a fresh one from nextId.
                if (item.optInt("id") <= 0) {
                    item.put("id", nextId++);
                }
                if (item.has("image")) {
                    // An inline base64 image is removed from the item, stored, and referred to by
                    // imageId.
                    item.put("imageId", storeImage((String) item.remove("image")));
                }
                stored.put(item);
            }
            user.put("items", stored);
        }
        return ok().put("profile", profile(user));
    }

    private int storeImage(String base64) {
        int id = nextId++;
        // The MIME decoder tolerates line breaks inside the base64 text.
        uploadedImages.put(id, Base64.getMimeDecoder().decode(base64));
        return id;
    }

    // ---- loyalty ----

    private JSONObject loyaltyAccount(JSONObject user, String gcmId) throws JSONException {
        // A logged-in user is their own loyalty account; anonymous devices get an account under
        // loyaltyAccounts, keyed by "gcm:" plus the id and created with 0 points on first use.
        if (user != null) {
            return user;
        }
        JSONObject accounts = data.getJSONObject("loyaltyAccounts");
        if (!accounts.has(gcmId)) {
            accounts.put(gcmId, new JSONObject().put("points", 0));
        }
        return accounts.getJSONObject(gcmId);
    }

    private JSONObject loyalty(String method, String action, Map<String, String> q, JSONObject body, JSONObject user, String deviceId) throws JSONException {
        if ("GET".equals(method)) {
            // A GET without gcmId looks up "gcm:null", one account shared by all such requests.
            JSONObject account = loyaltyAccount(user, "gcm:" + q.get("gcmId"));
            JSONObject answer = new JSONObject().put("amount", account.optLong("points"));
            // The last redemption is reported only once one has been recorded for this account.
            if (account.has("lastRedeemDate")) {
                answer.put("lastRedeemDate", account.getLong("lastRedeemDate")).put("lastRedeemAmount", account.getInt("lastRedeemAmount"));
            }
            return answer;
        }
        if ("proximity".equals(action)) {
            list(data, "visits").put(body);
            return ok();
        }
        if ("loyalty".equals(action)) {
            // The sender is the body's gcmId, else the body's deviceId, else the deviceId header.
            String sender = body.has("gcmId") ? body.getString("gcmId") : body.optString("deviceId", deviceId);
            // Rows are deduplicated by sender, target and time: sender "abc" with targetId 3 and
            // datetime 5000 gives "abc/3/5000". Posting the same row again returns DUPLICATE_DATA
            // and adds no points.
            String key = sender + "/" + body.optInt("targetId") + "/" + body.optLong("datetime");
            JSONArray received = list(data, "loyaltyRows");
            for (int i = 0; i < received.length(); i++) {
                if (received.getString(i).equals(key)) {
                    return error("DUPLICATE_DATA");
                }
            }
            received.put(key);
            // Points go to the logged-in user, else to the account of the body's gcmId. A row with
            // only a deviceId is credited to "gcm:null", whatever deviceId it sent.
            JSONObject account = loyaltyAccount(user, "gcm:" + body.optString("gcmId", "null"));
            account.put("points", account.optLong("points") + body.optInt("amount"));
            return ok();
        }
        if ("redeem".equals(action)) {
            // Redeeming requires a login, a positive amount, and a code.
            if (user == null) {
                return loginError();
            }
            int amount = body.optInt("amount");
            if (amount <= 0 || !body.has("code")) {
                return error("INVALID_DATA");
            }
            JSONObject company = find(list(data, "companies"), "id", body.optInt("ownerAddressId"));
            // The code must be one of the employee codes of the company named by ownerAddressId.
            if (company == null || !contains(company.getJSONArray("employeeCodes"), body.getString("code"))) {
                return error("INVALID_CODE");
            }
            // With 50 points, redeeming 20 leaves 30 and records 20 as lastRedeemAmount; redeeming
            // 60 gives AMOUNT_TOO_HIGH and changes nothing.
            if (amount > user.optLong("points")) {
                return error("AMOUNT_TOO_HIGH");
            }
            user.put("points", user.optLong("points") - amount).put("lastRedeemDate", body.optLong("datetime")).put("lastRedeemAmount", amount);
            return ok();
        }
        // Any other action is refused.
        return error("INVALID_DATA");
    }

    private JSONObject totalWash(String method, JSONObject body, JSONObject user) throws JSONException {
        if (user == null) {
            return loginError();
        }
        if ("GET".equals(method)) {
            // GET reports the card linked to the user, or a JSON null when the user has none, with
            // its amount only when a card is found.
            JSONObject card = find(list(data, "washcards"), "card", user.optString("washcard"));
            JSONObject answer = new JSONObject().put("card", card == null ? JSONObject.NULL : card.getString("card"));
            return card == null ? answer : answer.put("amount", card.getLong("amount"));
        }
        JSONObject card = find(list(data, "washcards"), "card", body.optString("card"));
        // The posted card number and password must both match an entry in washcards.
        if (card == null || !card.getString("password").equals(body.optString("password"))) {
            return error("INVALID_CARD");
        }
        // Points move to a user whose username and password are the card's number and password;
        // that user is created on first use from a copy of the current profile.
        JSONObject cardUser = findUser(user.getInt("companyId"), card.getString("card"), card.getString("password"));
        if (cardUser == null) {
            cardUser = new JSONObject(profile(user).toString()).put("companyId", user.getInt("companyId"))
                    .put("username", card.getString("card")).put("password", card.getString("password")).put("washcard", card.getString("card")).put("points", 0);
            list(data, "users").put(cardUser);
        }
        // All points move across and the current user's points drop to 0: 40 points onto a card
        // user holding 10 gives 50 and 0.
        cardUser.put("points", cardUser.optLong("points") + user.optLong("points"));
        user.put("points", 0);
        return ok();
    }

    // ---- car appointments ----

    private JSONObject carSystems(String method, Map<String, String> q, JSONObject body, JSONObject user, String action) throws JSONException {
        // Every car request needs a login.
        if (user == null) {
            return loginError();
        }
        // GET picks the company by the query id and other methods by the user's company; a company
        // that is not found makes the calls below throw, which gives a 500.
        JSONObject company = find(list(data, "companies"), "id", "GET".equals(method) ? intParam(q, "id") : user.getInt("companyId"));
        if ("GET".equals(method)) {
            switch (q.get("action")) {
                case "license":
                    // Plates are trimmed and uppercased before the lookup, so " ab-12-cd " looks
                    // up "AB-12-CD".
                    JSONObject vehicle = company.getJSONObject("vehicles").optJSONObject(q.get("license").trim().toUpperCase(Locale.ROOT));
                    return vehicle == null ? error("LICENSE_NOT_FOUND") : ok().put("data", vehicle);
                case "activities":
                    return new JSONObject().put("data", company.getJSONArray("activities"));
                case "replacement_transports":
                    return new JSONObject().put("data", company.getJSONArray("replacementTransports"));
            }
            return error("INVALID_DATA");
        }
        // Non-GET requests take their action from the header; "appointment" books a day and any
        // other value returns the calendar.
        Map<String, Integer> availability = availability(company);
        if ("appointment".equals(action)) {
            String day = dayKey(body.getLong("date"));
            // Only days from tomorrow through the next 92 days that still have room can be booked;
            // any other day counts as 0.
            if (availability.getOrDefault(day, 0) == 0) {
                return error("DAY_NOT_AVAILABLE");
            }
            // A copy of the body is stored with the company and day key, and it counts against
            // that day's capacity.
            list(data, "appointments").put(new JSONObject(body.toString()).put("companyId", company.getInt("id")).put("day", day));
            return ok();
        }
        // The calendar is nested year, month and day objects under an ok status; each day holds
        // {"a": 0, 1 or 2}. Keys are unpadded, so month 3 and day 7 appear as "3" and "7".
        JSONObject answer = ok();
        for (Map.Entry<String, Integer> entry : availability.entrySet()) {
            String[] ymd = entry.getKey().split("-");
            JSONObject year = answer.optJSONObject(ymd[0]);
            if (year == null) {
                answer.put(ymd[0], year = new JSONObject());
            }
            JSONObject month = year.optJSONObject(ymd[1]);
            if (month == null) {
                year.put(ymd[1], month = new JSONObject());
            }
            month.put(ymd[2], new JSONObject().put("a", entry.getValue()));
        }
        return answer;
    }

    /**
     * Uses the default time zone. Calendar months count from 0, hence the +1, and no part is
     * zero-padded, so keys only work in exact string comparison.
     */
    private static String dayKey(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** From tomorrow on, for three months: 0 closed or full, 1 one place left, 2 free. */
    private Map<String, Integer> availability(JSONObject company) throws JSONException {
        // Missing workshop, capacity or openDays data makes the lookup throw, which gives a 500.
        JSONObject workshop = company.getJSONObject("workshop");
        int capacity = workshop.getInt("capacity");
        Map<String, Integer> booked = new HashMap<>();
        for (JSONObject appointment : filter(list(data, "appointments"), "companyId", company.getInt("id"))) {
            // Counts the stored appointments of this company per day key.
            booked.merge(appointment.getString("day"), 1, Integer::sum);
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        Calendar day = Calendar.getInstance();
        // Starts from now and moves one day at a time, so the first key is tomorrow. The
        // LinkedHashMap keeps the days in order.
        for (int i = 1; i <= 92; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            String key = dayKey(day.getTimeInMillis());
            // openDays holds Calendar.DAY_OF_WEEK numbers as strings, where 1 is Sunday and 7 is
            // Saturday. On an open day with capacity 3, one booking leaves 2 (shown as 2), two
            // leave 1 (shown as 1), and three or more leave nothing (shown as 0).
            int free = contains(workshop.getJSONArray("openDays"), String.valueOf(day.get(Calendar.DAY_OF_WEEK))) ? capacity - booked.getOrDefault(key, 0) : 0;
            result.put(key, free <= 0 ? 0 : free == 1 ? 1 : 2);
        }
        return result;
    }

    // ---- shop ----

    private Object shop(String method, String path, JSONObject body, JSONObject user) throws JSONException {
        // Every shop path needs a login.
        if (user == null) {
            return loginError();
        }
        if (path.startsWith("shipping/")) {
            // "shipping/<name>" lists the array stored under that name in the shipping data.
            return items(list(data.getJSONObject("shipping"), path.substring("shipping/".length())));
        }
        JSONObject cart = user.optJSONObject("cart");
        if (path.startsWith("pay/")) {
            String orderId = path.substring("pay/".length());
            // Only orders recorded for this user can be paid. The answer's URL is baseUrl plus
            // pay/ and the order id, which dispatch answers with the HTML page.
            if (!contains(list(user, "orders"), orderId)) {
                return error("UNKNOWN_ORDER");
            }
            return ok().put("url", baseUrl + "pay/" + orderId);
        }
        if ("GET".equals(method)) {
            // GET returns the current cart, or an empty object when the user has none.
            return cart == null ? new JSONObject() : cart;
        }
        int orderId = body.optInt("orderId");
        // The posted orderId is kept only when it matches the current cart's order; otherwise a
        // new order id is made and recorded for this user.
        if (orderId == 0 || cart == null || cart.getInt("orderId") != orderId) {
            orderId = nextId++;
            list(user, "orders").put(String.valueOf(orderId));
        }
        JSONArray items = new JSONArray();
        JSONArray posted = body.optJSONArray("items");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONObject item = posted.getJSONObject(i);
            // Items flagged deleted are dropped; the rest are copied and marked not dirty with the
            // order id set.
            if (!item.optBoolean("deleted")) {
                items.put(new JSONObject(item.toString()).put("dirty", false).put("orderId", orderId));
            }
        }
        // The cart is replaced as a whole on each post.
        user.put("cart", new JSONObject().put("orderId", orderId).put("shippingId", body.optInt("shippingId")).put("items", items));
        return ok().put("id", orderId);
    }

    private JSONObject registration(JSONObject body) throws JSONException {
        JSONArray registrations = list(data, "registrations");
        // Walks backwards so that removing entry i doesn't shift entries not yet visited.
        for (int i = registrations.length() - 1; i >= 0; i--) {
            JSONObject registration = registrations.getJSONObject(i);
            // Any earlier entry with the same deviceId or the same id is removed. When the body
            // has no deviceId, every stored entry without one also matches, since both sides read
            // as "".
            if (registration.optString("deviceId").equals(body.optString("deviceId")) || registration.optString("id").equals(body.optString("id"))) {
                registrations.remove(i);
            }
        }
        // "register" adds the body as the new entry; any other action only removes entries.
        if ("register".equals(body.optString("action"))) {
            registrations.put(body);
        }
        return ok();
    }

    // ---- helpers ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("status", "error").put("error", code);
    }

    private static JSONObject loginError() throws JSONException {
        return error("USERNAME_OR_PASSWORD_INVALID");
    }

    private static JSONObject items(List<JSONObject> items) throws JSONException {
        // List version of items(); the JSONArray version below wraps an existing array as is.
        return new JSONObject().put("items", new JSONArray(items));
    }

    /** The array under key, made when missing. */
    private static JSONArray list(JSONObject object, String key) {
        try {
            // Adds the empty array to the object itself, so reading a missing name changes data. A
            // value under the key that is not an array makes getJSONArray throw, which is rethrown
            // unchecked.
            if (!object.has(key)) {
                object.put(key, new JSONArray());
            }
            return object.getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject items(JSONArray items) throws JSONException {
        return new JSONObject().put("items", items);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            found.add(array.getJSONObject(i));
        }
        return found;
    }

    private static List<JSONObject> filter(JSONArray array, String key, int value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optInt turns numeric strings into numbers, so "5" matches 5. Entries lacking the key
            // read as -1 and match only a search for -1.
            if (array.getJSONObject(i).optInt(key, -1) == value) {
                found.add(array.getJSONObject(i));
            }
        }
        return found;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            // Compares string forms, so an int 5 matches both 5 and "5" in the data; the first
            // match wins.
            if (String.valueOf(value).equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static int intParam(Map<String, String> q, String key) {
        try {
            // A missing parameter (null) or a non-numeric one makes parseInt throw
            // NumberFormatException, so it reads as 0.
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Only values are URL-decoded. A bare key maps to "" and a repeated key keeps its
                // last value: "id=5&search=a%20b&x" gives id "5", search "a b" and x "".
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream (-1); read returns 0 only for an empty buffer, which this
        // 4096-byte one never is.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
