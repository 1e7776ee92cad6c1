// Stand-in for the app's own backend, which can't be had here: an HTTP server on the port of the system property
// backend.url (default http://127.0.0.1:8089) serving the V2 API under /api/v2/, the legacy paths at the root, the
// sign-up page, placeholder covers and generated audio, from the data in backend-data.json.
package com.lanvedex.standin;

import com.lanvedex.standin.BackendState.Book;
import com.lanvedex.standin.BackendState.Customer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer implements HttpHandler {

    interface Route {
        JSONObject answer(Req r, String rest) throws Exception;
    }

    static final class Req {
        Map<String, String> p = new HashMap<>();
        Customer c;
        boolean staleToken;

        String get(String name) {
            String v = p.get(name);
            return v == null ? "" : v.trim();
        }
    }

    private static final String V2 = "/api/v2/";
    private static final int FRAME = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no padding
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
    private static BackendServer instance;

    final String root;
    final BackendState state;
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();

    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException("the stand-in backend could not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        System.out.println("Stand-in backend listening on " + start().root);
    }

    /** Test control: gives the customer n credits (no HTTP route). */
    public static void grantCredits(String customerId, int n) {
        BackendState s = start().state;
        synchronized (s) {
            s.customers.get(customerId).credits += n;
        }
    }

    /** Test control: "unlimited" or "credit" (1 Credit/month); null ends the plan. No HTTP route. */
    public static void setPlan(String customerId, String plan) {
        BackendState s = start().state;
        synchronized (s) {
            Customer c = s.customers.get(customerId);
            c.plan = plan;
            c.planSince = System.currentTimeMillis();
        }
    }

    /** Test control: how often book/viewed was sent for the book (no HTTP route). */
    public static int views(int bookId) {
        BackendState s = start().state;
        synchronized (s) {
            return s.views.containsKey(bookId) ? s.views.get(bookId) : 0;
        }
    }

    private static int searchFailures;

    /** Test control: the next n search requests fail with a server error, as a lost connection fails them. */
    public static synchronized void failSearches(int n) {
        searchFailures = n;
    }

    private static synchronized boolean failSearch(String path) {
        if (!path.startsWith(V2 + "search/") || searchFailures == 0) return false;
        searchFailures--;
        return true;
    }

    /** Test helper: the message of the data file with that id, as a push payload string (null if none). */
    public static String message(int messageId) {
        JSONArray all = start().state.data.optJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            if (m.optInt("messageId") == messageId) return m.toString().replace("{root}", instance.root);
        }
        return null;
    }

    /** Test helper: what the app has told the server: the customer's message marks and device details, and every direct-download status. */
    public static String reported(String customerId) throws JSONException {
        BackendState s = start().state;
        synchronized (s) {
            Customer c = s.customers.get(customerId);
            JSONArray statuses = new JSONArray();
            for (Map<String, String> p : s.pushStatuses) statuses.put(p.get("pushId") + ":" + p.get("status"));
            return new JSONObject().put("delivered", new JSONArray(c.delivered)).put("read", new JSONArray(c.read))
                    .put("archived", new JSONArray(c.archived)).put("device", new JSONObject(c.device)).put("statuses", statuses).toString();
        }
    }

    private BackendServer() throws Exception {
        String url = System.getProperty("backend.url", "http://127.0.0.1:8089").replaceAll("/+$", "");
        URI u = URI.create(url);
        int port = u.getPort() < 0 ? 80 : u.getPort();
        root = url;
        state = new BackendState(root, dataFile());
        addRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static File dataFile() {
        File f = new File("stubs/server/backend-data.json");
        if (f.isFile()) return f;
        try {
            File d = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; d != null; d = d.getParentFile()) {
                File g = new File(d, "stubs/server/backend-data.json");
                if (g.isFile()) return g;
            }
        } catch (Exception ignored) {
        }
        return f;
    }

    // ---- route table

    private void addRoutes() {
        BackendState s = state;
        // session
        routes.put(V2 + "authenticate/startup", (r, x) -> ok(new JSONObject()
                .put("numCategories", s.data.getJSONArray("splashCategories").length())
                .put("categories", s.categories(s.data.getJSONArray("splashCategories"), false))
                .put("jlrCategories", s.categories(s.data.getJSONArray("jlrCategories"), false))
                .put("sortingOptions", s.data.getJSONArray("sortingOptions"))
                .put("spotlight", spotlight(r.c))
                .put("customerServiceTimes", s.data.getString("customerServiceTimes"))
                .put("imageBaseUrl", root + "/")));
        routes.put(V2 + "authenticate/startupExternalDevice", (r, x) ->
                ok(new JSONObject().put("categories", s.categories(s.data.getJSONArray("autoCategories"), true))));
        routes.put(V2 + "authenticate/login", (r, x) -> {
            Customer c = s.byEmail(r.get("emailAddress"));
            if (c == null || !c.password.equals(r.p.get("password"))) {
                return fail("The e-mail address or password is incorrect.", null);
            }
            JSONArray existing = new JSONArray();
            for (int id : c.library) existing.put(String.valueOf(id));
            return ok(new JSONObject().put("customerId", c.id)
                    .put("tokenInformation", new JSONObject().put("status", "new").put("token", s.newSession(c)))
                    .put("existingBooks", existing).put("creditCustomer", "unlimited".equals(c.plan) ? 0 : 1)
                    .put("loginMessage", ""));
        });
        routes.put(V2 + "authenticate/logout", (r, x) -> {
            s.sessions.remove(r.get("token"));
            return ok(null);
        });
        routes.put(V2 + "authenticate/resetPassword", (r, x) -> s.byEmail(r.get("emailAddress")) == null
                ? fail("No account uses that e-mail address.", null)
                : ok(new JSONObject().put("message", "We have sent you an e-mail to reset your password.")));
        // books and playback
        routes.put(V2 + "book/mediaurls", auth((r, id) -> {
            Book b = s.book(id);
            if (b == null) return fail("That book was not found.", null);
            if (!r.c.library.contains(b.id)) {
                return fail("This book is not in your library yet.", new JSONObject().put("issue", "credits"));
            }
            return ok(s.mediaUrls(b, r.c));
        }));
        routes.put(V2 + "book/bookmark", auth((r, id) -> {
            Book b = s.book(id);
            if (b == null || !r.c.library.contains(b.id)) return fail("This book is not in your library.", null);
            r.c.bookmarks.put(b.id, Math.max(0, BackendState.num(r.p.get("bookmarkSeconds"), 0)));
            return ok(null);
        }));
        routes.put(V2 + "book/details", (r, id) -> {
            Book b = s.book(id);
            return b == null ? fail("That book was not found.", null) : ok(s.bookJson(b, r.c));
        });
        routes.put("/mobile/info", routes.get(V2 + "book/details"));
        routes.put(V2 + "book/viewed", (r, id) -> {
            Book b = s.book(id);
            if (b == null) return fail("That book was not found.", null);
            s.views.put(b.id, s.views.containsKey(b.id) ? s.views.get(b.id) + 1 : 1);
            return ok(null);
        });
        routes.put(V2 + "book/reviews", (r, id) -> {
            Book b = s.book(id);
            if (b == null) return fail("That book was not found.", null);
            List<JSONObject> all = s.reviewsOf(b.id);
            int offset = Math.max(0, BackendState.num(r.p.get("offset"), 0));
            int n = BackendState.num(r.p.get("numberOfReviews"), 10);
            JSONObject page = new JSONObject();
            for (int i = offset; i < all.size() && page.length() < n; i++) page.put(String.valueOf(page.length()), all.get(i));
            return ok(new JSONObject().put("totalReviews", all.size()).put("reviews", page));
        });
        routes.put(V2 + "book/rate", auth((r, id) -> rate(r, id, false)));
        routes.put(V2 + "book/rateandreview", auth((r, id) -> rate(r, id, true)));
        // book lists
        routes.put(V2 + "booklist/category", (r, id) -> {
            List<Book> l = s.inCategory(BackendState.num(id, Integer.MIN_VALUE));
            if (l == null) {
                return fail("That category was not found.", new JSONObject().put("books", new JSONObject()).put("totalBooks", 0));
            }
            return ok(s.list(l, r.p, r.c));
        });
        routes.put(V2 + "booklist/saved", auth((r, x) -> ok(s.list(s.ids(r.c.saved, true), r.p, r.c))));
        routes.put(V2 + "booklist/library", auth((r, x) -> ok(s.list(s.ids(r.c.library, true), r.p, r.c))));
        routes.put(V2 + "booklist/similarbooks", (r, id) -> {
            Book b = s.book(id);
            return b == null ? fail("That book was not found.", null) : ok(s.list(s.similar(b), r.p, r.c));
        });
        routes.put(V2 + "search/query", (r, term) -> ok(s.list(s.search(term), r.p, r.c)));
        // categories
        routes.put(V2 + "category/categories", (r, x) ->
                ok(new JSONObject().put("categories", s.categories(s.data.getJSONArray("genres"), true))));
        routes.put(V2 + "category/splashcategories", (r, x) -> {
            JSONArray cats = s.data.getJSONArray(r.get("apiKey").equals("YOUR_JLR_API_KEY") ? "jlrCategories" : "splashCategories");
            return ok(new JSONObject().put("numCategories", cats.length()).put("categories", s.categories(cats, false)));
        });
        // customer
        Route redeem = auth((r, x) -> {
            Book b = s.book(r.get("bookId"));
            if (b == null) return fail("That book was not found.", new JSONObject());
            if (!r.c.library.contains(b.id)) {
                if (!b.free && !"unlimited".equals(r.c.plan)) {
                    if (r.c.credits < 1) {
                        return fail("You have no credits left to get this book.", new JSONObject().put("promptInstaCredit", 1));
                    }
                    r.c.credits--;
                }
                r.c.library.add(b.id);
            }
            return ok(s.mediaUrls(b, r.c));
        });
        // A free book streams whole without an account too.
        routes.put(V2 + "customer/redeemCredit", (r, x) -> r.c == null && !r.staleToken && s.book(r.get("bookId")) != null
                && s.book(r.get("bookId")).free ? ok(s.mediaUrls(s.book(r.get("bookId")), null)) : redeem.answer(r, x));
        routes.put(V2 + "customer/addcredit", auth((r, x) -> fail("Credits cannot be bought at the moment.", null)));
        routes.put(V2 + "customer/info", auth((r, x) -> ok(new JSONObject().put("subInfo", s.subInfo(r.c)))));
        routes.put(V2 + "customer/savebook", auth((r, id) -> save(r, id, true)));
        routes.put(V2 + "customer/unsavebook", auth((r, id) -> save(r, id, false)));
        routes.put(V2 + "log/licenseclaim", (r, x) -> {
            s.claims.add(r.p);
            return ok(null);
        });
        // legacy
        routes.put("/mobile/setMessageDelivered", auth((r, x) -> mark(r, r.c.delivered)));
        routes.put("/mobile/setMessageRead", auth((r, x) -> mark(r, r.c.read)));
        routes.put("/mobile/setMessageArchived", auth((r, x) -> mark(r, r.c.archived)));
        routes.put("/mobile/setDirectDownloadStatus", (r, x) -> {
            if (!Arrays.asList("accepted", "failure", "error", "rejected").contains(r.get("status"))) {
                return fail("Unknown status.", null);
            }
            s.pushStatuses.add(r.p);
            return ok(null);
        });
        routes.put("/mobile/autocompleteSearch", (r, x) -> {
            JSONObject results = new JSONObject();
            Set<String> titles = new LinkedHashSet<>();
            String t = r.get("searchString").toLowerCase(Locale.ROOT);
            for (Book b : s.books.values()) {
                if (!t.isEmpty() && titles.size() < 10 && b.title.toLowerCase(Locale.ROOT).contains(t)) titles.add(b.title);
            }
            for (String title : titles) results.put(String.valueOf(results.length()), new JSONObject().put("title", title));
            return ok(new JSONObject().put("results", results));
        });
        routes.put("/mobile/authenticate", (r, x) -> {
            Customer c = s.byEmail(r.get("username"));
            if (c == null || !c.password.equals(r.p.get("password"))) {
                return fail("The e-mail address or password is incorrect.", null);
            }
            JSONObject info = s.subInfo(c);
            return ok(new JSONObject().put("token", s.newSession(c)).put("customerId", c.id)
                    .put("accountStatusString", info.get("subStatus")).put("nextBillingDate", info.get("nextBillingDate"))
                    .put("numCredits", c.credits).put("subscriptionType", info.get("accountType"))
                    .put("firstName", c.firstName).put("lastName", c.lastName));
        });
        routes.put("/mobile/updateDeviceInfo", (r, x) -> {
            if (r.c != null) r.c.device.putAll(r.p);
            return ok(null);
        });
        routes.put("/ios_feedback/submit", (r, x) -> {
            if (r.get("name").isEmpty() || r.get("email").isEmpty() || r.get("feedback").isEmpty()) {
                return fail("Please fill in your name, e-mail address and feedback.", null);
            }
            s.feedback.add(r.p);
            return ok(null).put("message", "Thank you for your feedback.");
        });
    }

    private Route auth(Route inner) {
        return (r, rest) -> r.c != null ? inner.answer(r, rest)
                : r.staleToken ? new JSONObject().put("status", "login") : fail("Please log in first.", null);
    }

    private JSONObject spotlight(Customer c) throws JSONException {
        JSONArray ids = state.data.getJSONArray("spotlight");
        JSONObject out = new JSONObject();
        for (int i = 0; i < ids.length() && i < 5; i++) {
            out.put(String.valueOf(i), new JSONObject().put("imageUrl", root + "/covers/spotlight-" + (i + 1) + ".png")
                    .put("book", state.bookJson(state.books.get(ids.getInt(i)), c)));
        }
        return out;
    }

    private JSONObject rate(Req r, String id, boolean withReview) throws JSONException {
        Book b = state.book(id);
        if (b == null) return fail("That book was not found.", null);
        int stars = BackendState.num(r.p.get("bookRating"), 0);
        int narrator = BackendState.num(r.p.get("narratorRating"), 0);
        if (stars < 1 || stars > 5 || narrator < 1 || narrator > 5) return fail("Please rate from 1 to 5 stars.", null);
        String text = r.get("reviewText");
        if (withReview && text.length() < 50) return fail("A review needs at least 50 characters.", null);
        b.ratings.put(r.c.id, stars);
        if (withReview) {
            for (Iterator<JSONObject> it = state.reviews.iterator(); it.hasNext(); ) {
                JSONObject old = it.next();
                if (old.optInt("bookId") == b.id && r.c.id.equals(old.optString("customer_id"))) it.remove();
            }
            String title = text.split("(?<=[.!?])\\s")[0];
            state.reviews.add(new JSONObject().put("bookId", b.id).put("customer_id", r.c.id).put("rating", stars)
                    .put("narratorRating", narrator)
                    .put("name", (r.c.firstName + " " + (r.c.lastName.isEmpty() ? "" : r.c.lastName.charAt(0) + ".")).trim())
                    .put("title", title.length() > 60 ? title.substring(0, 57) + "..." : title).put("review", text)
                    .put("abridged", Integer.parseInt(b.abridged))
                    .put("reviewDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        }
        return ok(null);
    }

    private JSONObject save(Req r, String id, boolean save) throws JSONException {
        Book b = state.book(id);
        if (b == null) return fail("That book was not found.", null);
        if (save) r.c.saved.add(b.id); else r.c.saved.remove(b.id);
        return ok(new JSONObject().put("isSaved", save ? "1" : "0"));
    }

    private static JSONObject mark(Req r, Set<Integer> set) throws JSONException {
        int id = BackendState.num(r.p.get("messageId"), -1);
        if (id < 0) return fail("Unknown message.", null);
        set.add(id);
        return ok(null);
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "success").put("message", "").put("data", data == null ? new JSONObject() : data);
    }

    static JSONObject fail(String message, JSONObject data) throws JSONException {
        JSONObject d = data == null ? new JSONObject() : data;
        return new JSONObject().put("status", "failure").put("message", message).put("data", d.put("message", message));
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.startsWith("/covers/")) {
                cover(ex, path.substring(8));
            } else if (path.startsWith("/audio/")) {
                audio(ex, path.substring(7));
            } else if (path.equals("/signup") || path.equals("/signup/")) {
                signup(ex);
            } else if (path.startsWith("/do_login_")) {
                loggedIn(ex, path.substring(10));
            } else {
                json(ex, path.length() > 1 ? path.replaceAll("/$", "") : path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void json(HttpExchange ex, String path) throws Exception {
        if (failSearch(path)) {
            send(ex, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Req r = new Req();
        parse(ex.getRequestURI().getRawQuery(), r.p, true);
        if (ex.getRequestMethod().equals("POST")) parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r.p, false);
        String key = path;
        while (!routes.containsKey(key) && key.lastIndexOf('/') > 0) key = key.substring(0, key.lastIndexOf('/'));
        Route route = routes.get(key);
        if (route == null && path.startsWith("/mobile/update")) route = routes.get("/mobile/updateDeviceInfo");
        if (route == null) {
            send(ex, 404, "application/json; charset=utf-8", fail("Unknown path " + path, null).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String rest = path.length() > key.length() ? path.substring(key.length() + 1) : "";
        if (rest.contains("%")) rest = decode(rest);
        JSONObject answer;
        synchronized (state) {
            String token = r.p.get("token");
            r.c = state.byToken(token);
            r.staleToken = r.c == null && token != null && !token.isEmpty();
            answer = route.answer(r, rest);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Form/query pairs. GET values arrive percent-encoded once more than normal: decode again where a % remains. */
    private static void parse(String s, Map<String, String> into, boolean twice) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (twice && value.contains("%")) value = decode(value.replace("+", "%2B"));
            into.put(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // ---- sign-up pages

    private void signup(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String message = "";
        if (ex.getRequestMethod().equals("POST")) {
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p, false);
            String name = p.getOrDefault("name", "").trim(), email = p.getOrDefault("email", "").trim();
            String password = p.getOrDefault("password", "");
            synchronized (state) {
                if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    message = "Please fill in your name, e-mail address and password.";
                } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    message = "Please enter a valid e-mail address.";
                } else if (state.byEmail(email) != null) {
                    message = "An account with that e-mail address already exists.";
                } else {
                    Customer c = state.createCustomer(name, email, password);
                    ex.getResponseHeaders().set("Location", root + "/do_login_" + c.id + "_" + state.newSession(c));
                    ex.sendResponseHeaders(302, -1);
                    return;
                }
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign up</title></head><body>"
                + "<h1>Start your free trial</h1>"
                + (message.isEmpty() ? "" : "<p class=\"error\">" + esc(message) + "</p>")
                + "<form method=\"post\" action=\"" + root + "/signup\">"
                + "<p><label>Name <input name=\"name\" value=\"" + esc(p.getOrDefault("name", "")) + "\"></label></p>"
                + "<p><label>E-mail <input name=\"email\" type=\"email\" value=\"" + esc(p.getOrDefault("email", "")) + "\"></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign up</button></p></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void loggedIn(HttpExchange ex, String parts) throws IOException {
        String[] p = parts.split("_");
        boolean valid;
        synchronized (state) {
            valid = p.length == 2 && p[0].equals(state.sessions.get(p[1]));
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Welcome</title></head><body><p>"
                + (valid ? "Your account is ready. Signing you in..." : "This sign-in link is not valid.")
                + "</p></body></html>";
        send(ex, valid ? 200 : 404, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- covers and audio

    /** A solid-colour PNG, the colour taken from the name (a book's cover and thumbnail share it). */
    private void cover(HttpExchange ex, String file) throws IOException {
        if (!file.matches("[A-Za-z0-9-]+\\.png")) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.substring(0, file.length() - 4);
        int w = 200, h = 200;
        if (name.endsWith("-thumb")) {
            name = name.substring(0, name.length() - 6);
            w = h = 100;
        } else if (name.startsWith("spotlight")) {
            w = 640;
            h = 240;
        }
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        long v = crc.getValue();
        byte[] rgb = {(byte) (64 + (v & 0x7f)), (byte) (64 + (v >> 8 & 0x7f)), (byte) (64 + (v >> 16 & 0x7f))};
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) System.arraycopy(rgb, 0, raw, y * (1 + 3 * w) + 1 + 3 * x, 3);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }

    /** Repeated silent MPEG frames; full book 200-400 KB, sample 40-60 KB, both derived from the book. Range: 206. */
    private void audio(HttpExchange ex, String file) throws IOException {
        boolean sample = file.startsWith("sample/");
        String id = (sample ? file.substring(7) : file).replaceAll("\\.mp3$", "");
        Book b;
        synchronized (state) {
            b = file.endsWith(".mp3") ? state.book(id) : null;
        }
        if (b == null) {
            send(ex, 404, "text/plain", "no such audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = FRAME * (long) ((sample ? 40000 + b.duration * 7 % 20000 : 200000 + b.duration * 7 % 200000) / FRAME);
        long a = 0, e = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    a = Math.max(0, len - Long.parseLong(spec.substring(1)));
                } else {
                    a = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) e = Math.min(len - 1, Long.parseLong(spec.substring(dash + 1)));
                }
                code = 206;
            } catch (RuntimeException bad) {
                a = 0;
            }
            if (code == 206 && (a >= len || a > e)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (code == 206) ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + e + "/" + len);
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(e - a + 1));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, e - a + 1);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (long pos = a; pos <= e; ) {
            int n = (int) Math.min(buf.length, e - pos + 1);
            for (int i = 0; i < n; i++) {
                int k = (int) ((pos + i) % FRAME);
                buf[i] = k < 4 ? FRAME_HEADER[k] : 0;
            }
            out.write(buf, 0, n);
            pos += n;
        }
    }
}
