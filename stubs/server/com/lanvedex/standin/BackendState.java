// Stand-in for the app's own backend, which can't be had here: the catalogue read from backend-data.json and the
// in-memory state (sessions, libraries, saved lists, bookmarks, reviews, messages, credits and plans).
package com.lanvedex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

class BackendState {

    static class Book {
        int id, familyId, altId, duration, popularity, ratingCount;
        String title, abridged, published, added, synopsis;
        boolean free;
        double rating;
        List<String> authors = new ArrayList<>(), narrators = new ArrayList<>();
        Set<Integer> categories = new HashSet<>();
        Map<String, Integer> ratings = new HashMap<>(); // customerId -> stars given through the app
    }

    static class Customer {
        String id, email, password, firstName, lastName, plan;
        boolean onTrial;
        int credits;
        long planSince;
        LinkedHashSet<Integer> library = new LinkedHashSet<>(), saved = new LinkedHashSet<>();
        Map<Integer, Integer> bookmarks = new HashMap<>();
        Set<Integer> read = new HashSet<>(), archived = new HashSet<>(), delivered = new HashSet<>();
        Map<String, String> device = new HashMap<>();
    }

    final String root;
    final JSONObject data;
    final Map<Integer, Book> books = new LinkedHashMap<>();
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // token -> customerId
    final List<JSONObject> reviews = new ArrayList<>();
    final Map<String, Integer> authorIds = new LinkedHashMap<>(), narratorIds = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> children = new HashMap<>();
    final Set<Integer> categoryIds = new HashSet<>();
    final Map<Integer, Integer> views = new HashMap<>();
    final List<Map<String, String>> claims = new ArrayList<>(), feedback = new ArrayList<>(), pushStatuses = new ArrayList<>();

    BackendState(String root, File file) throws Exception {
        this.root = root;
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray bs = data.getJSONArray("books");
        for (int i = 0; i < bs.length(); i++) {
            JSONObject o = bs.getJSONObject(i);
            Book b = new Book();
            b.id = o.getInt("bookId");
            b.familyId = o.optInt("familyId", b.id);
            b.altId = o.optInt("alternateBookId", 0);
            b.title = o.getString("title");
            b.abridged = o.getString("abridged");
            b.duration = o.getInt("duration");
            b.published = o.getString("published");
            b.added = o.getString("added");
            b.synopsis = o.optString("synopsis", "");
            b.free = o.optInt("isFreeBook", 0) == 1;
            b.rating = o.optDouble("rating", 0);
            b.ratingCount = o.optInt("ratingCount", 0);
            b.popularity = o.optInt("popularity", 0);
            for (int j = 0; j < o.getJSONArray("authors").length(); j++) {
                b.authors.add(o.getJSONArray("authors").getString(j));
            }
            for (int j = 0; j < o.getJSONArray("narrators").length(); j++) {
                b.narrators.add(o.getJSONArray("narrators").getString(j));
            }
            for (int j = 0; j < o.getJSONArray("categories").length(); j++) {
                b.categories.add(o.getJSONArray("categories").getInt(j));
            }
            for (String a : b.authors) {
                if (!authorIds.containsKey(a)) authorIds.put(a, 5001 + authorIds.size());
            }
            for (String n : b.narrators) {
                if (!narratorIds.containsKey(n)) narratorIds.put(n, 6001 + narratorIds.size());
            }
            books.put(b.id, b);
        }
        for (String key : new String[] {"genres", "splashCategories", "jlrCategories", "autoCategories"}) {
            readTree(data.getJSONArray(key));
        }
        JSONArray rs = data.getJSONArray("reviews");
        for (int i = 0; i < rs.length(); i++) reviews.add(rs.getJSONObject(i));
        JSONArray cs = data.getJSONArray("customers");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            Customer c = new Customer();
            c.id = o.getString("customerId");
            c.email = o.getString("emailAddress");
            c.password = o.getString("password");
            c.firstName = o.getString("firstName");
            c.lastName = o.getString("lastName");
            for (int j = 0; j < o.getJSONArray("library").length(); j++) c.library.add(o.getJSONArray("library").getInt(j));
            for (int j = 0; j < o.getJSONArray("saved").length(); j++) c.saved.add(o.getJSONArray("saved").getInt(j));
            JSONObject marks = o.getJSONObject("bookmarks");
            for (Iterator<String> it = marks.keys(); it.hasNext(); ) {
                String k = it.next();
                c.bookmarks.put(Integer.parseInt(k), marks.getInt(k));
            }
            customers.put(c.id, c);
        }
    }

    private void readTree(JSONArray cats) throws JSONException {
        for (int i = 0; i < cats.length(); i++) {
            JSONObject o = cats.getJSONObject(i);
            int id = o.getInt("categoryId");
            categoryIds.add(id);
            JSONArray subs = o.optJSONArray("subCategories");
            if (subs == null) continue;
            readTree(subs);
            if (!children.containsKey(id)) children.put(id, new HashSet<Integer>());
            for (int j = 0; j < subs.length(); j++) children.get(id).add(subs.getJSONObject(j).getInt("categoryId"));
        }
    }

    // ---- look-ups

    Book book(String id) {
        try {
            return books.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Customer byEmail(String email) {
        if (email == null) return null;
        for (Customer c : customers.values()) {
            if (c.email.equalsIgnoreCase(email.trim())) return c;
        }
        return null;
    }

    Customer byToken(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : customers.get(id);
    }

    String newSession(Customer c) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, c.id);
        return token;
    }

    Customer createCustomer(String name, String email, String password) {
        int max = 20000;
        for (String id : customers.keySet()) max = Math.max(max, Integer.parseInt(id));
        Customer c = new Customer();
        c.id = String.valueOf(max + 1);
        String[] parts = name.trim().split("\\s+", 2);
        c.firstName = parts[0];
        c.lastName = parts.length > 1 ? parts[1] : "";
        c.email = email.trim();
        c.password = password;
        c.onTrial = true;
        customers.put(c.id, c);
        return c;
    }

    // ---- lists

    /** Books of a category and of all its sub-categories, or of an author/narrator link id; null if unknown. */
    List<Book> inCategory(int id) {
        List<Book> out = new ArrayList<>();
        if (authorIds.containsValue(id) || narratorIds.containsValue(id)) {
            for (Book b : books.values()) {
                for (String a : b.authors) if (authorIds.get(a) == id && !out.contains(b)) out.add(b);
                for (String n : b.narrators) if (narratorIds.get(n) == id && !out.contains(b)) out.add(b);
            }
            return out;
        }
        if (!categoryIds.contains(id)) return null;
        Set<Integer> ids = new HashSet<>();
        collect(id, ids);
        for (Book b : books.values()) {
            if (!Collections.disjoint(b.categories, ids)) out.add(b);
        }
        return out;
    }

    private void collect(int id, Set<Integer> ids) {
        if (!ids.add(id) || !children.containsKey(id)) return;
        for (int child : children.get(id)) collect(child, ids);
    }

    List<Book> similar(Book book) {
        List<Book> out = new ArrayList<>();
        for (Book b : books.values()) {
            if (b.familyId != book.familyId && !Collections.disjoint(b.categories, genresOf(book))) out.add(b);
        }
        return out;
    }

    private Set<Integer> genresOf(Book b) {
        Set<Integer> g = new HashSet<>();
        for (int c : b.categories) if (c < 1000) g.add(c);
        return g;
    }

    List<Book> ids(Collection<Integer> ids, boolean newestFirst) {
        List<Book> out = new ArrayList<>();
        for (int id : ids) if (books.containsKey(id)) out.add(books.get(id));
        if (newestFirst) Collections.reverse(out);
        return out;
    }

    /** All words of the term in title, authors or narrators, punctuation aside; title matches first. */
    List<Book> search(String term) {
        final String t = plain(term);
        List<Book> out = new ArrayList<>();
        if (t.isEmpty()) return out;
        final Map<Book, Integer> score = new HashMap<>();
        for (Book b : books.values()) {
            String title = plain(b.title);
            String authors = plain(String.join(" ", b.authors));
            String narrators = plain(String.join(" ", b.narrators));
            String all = title + " " + authors + " " + narrators;
            boolean inTitle = true, match = true;
            for (String w : t.split("\\s+")) {
                match &= all.contains(w);
                inTitle &= title.contains(w);
            }
            if (!match) continue;
            out.add(b);
            score.put(b, title.contains(t) ? 0 : inTitle ? 1 : authors.contains(t) ? 2 : narrators.contains(t) ? 3 : 4);
        }
        Collections.sort(out, new Comparator<Book>() {
            public int compare(Book a, Book b) {
                return score.get(a) - score.get(b);
            }
        });
        return out;
    }

    /** Lower case without punctuation: the app strips it from the terms it sends ("clockmakers" finds "Clockmaker's"). */
    private static String plain(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}\\s]", "").trim();
    }

    List<Book> sorted(List<Book> list, String sort) {
        Comparator<Book> cmp = null;
        switch (sort == null ? "" : sort) {
            case "1": cmp = Comparator.comparing((Book b) -> b.published).reversed(); break;
            case "2": cmp = Comparator.comparing((Book b) -> b.added).reversed(); break;
            case "3": cmp = Comparator.comparingDouble((Book b) -> rating(b)).reversed(); break;
            case "4":
            case "popularity": cmp = Comparator.comparingInt((Book b) -> b.popularity).reversed(); break;
            case "5a": cmp = Comparator.comparing((Book b) -> b.title.toLowerCase(Locale.ROOT)); break;
            case "5": cmp = Comparator.comparing((Book b) -> b.title.toLowerCase(Locale.ROOT)).reversed(); break;
            default: return list; // "0" (relevance) and no sort keep the list's own order
        }
        List<Book> out = new ArrayList<>(list);
        out.sort(cmp.thenComparingInt((Book b) -> b.id));
        return out;
    }

    /** Reply data of every book list: one page of the sorted list, keyed "0", "1", ...; totalBooks = whole list. */
    JSONObject list(List<Book> all, Map<String, String> p, Customer c) throws JSONException {
        List<Book> l = sorted(all, p.get("sort"));
        int offset = Math.max(0, num(p.get("offset"), 0));
        int n = num(p.get("numberOfBooks"), num(p.get("limit"), 25));
        JSONObject page = new JSONObject();
        for (int i = offset; i < l.size() && page.length() < n; i++) page.put(String.valueOf(page.length()), bookJson(l.get(i), c));
        return new JSONObject().put("totalBooks", all.size()).put("message", "").put("books", page);
    }

    static int num(String s, int dflt) {
        try {
            return s == null ? dflt : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---- JSON of books and categories

    String fullUrl(Book b) {
        return root + "/audio/" + b.id + ".mp3";
    }

    JSONObject bookJson(Book b, Customer c) throws JSONException {
        JSONObject o = new JSONObject()
                .put("familyId", b.familyId).put("bookId", b.id).put("abridged", b.abridged)
                .put("duration", b.duration).put("durationReadable", readable(b.duration))
                .put("title", b.title).put("numberOfReviews", reviewsOf(b.id).size())
                .put("author", String.join(", ", b.authors)).put("narrator", String.join(", ", b.narrators))
                .put("isFreeBook", b.free ? 1 : 0).put("synopsis", encode(b.synopsis))
                .put("publicationDateLong", date(b.published, "MMMM d, yyyy"))
                .put("publicationDateShort", date(b.published, "MM/dd/yyyy"))
                .put("coverUrl", root + "/covers/" + b.id + ".png")
                .put("thumbnailUrl", root + "/covers/" + b.id + "-thumb.png")
                .put("rating", rating(b))
                .put("authorArray", new JSONArray(b.authors)).put("authorLinks", links("author", b.authors, authorIds))
                .put("narratorArray", new JSONArray(b.narrators))
                .put("narratorLinks", links("narrator", b.narrators, narratorIds));
        media(o, b, c);
        Book a = books.get(b.altId);
        if (a != null) {
            String p = a.abridged.equals("0") ? "unabridged" : "abridged";
            JSONObject alt = new JSONObject().put("bookId", a.id).put("abridged", a.abridged)
                    .put("duration", a.duration).put("durationReadable", readable(a.duration))
                    .put(p + "Narrator", String.join(", ", a.narrators))
                    .put(p + "NarratorArray", new JSONArray(a.narrators))
                    .put(p + "NarratorLinks", links("narrator", a.narrators, narratorIds));
            o.put("alternateAbridgement", media(alt, a, c));
        }
        return o;
    }

    /** isSaved/isPurchased per customer; mediaUrl is the sample unless the customer owns the book. */
    private JSONObject media(JSONObject o, Book b, Customer c) throws JSONException {
        boolean owned = c != null && c.library.contains(b.id);
        return o.put("isSaved", c != null && c.saved.contains(b.id) ? "1" : "0").put("isPurchased", owned ? "1" : "0")
                .put("mediaUrl", owned ? fullUrl(b) : root + "/audio/sample/" + b.id + ".mp3")
                .put("downloadUrl", fullUrl(b))
                .put("lastPlayed", owned && c.bookmarks.containsKey(b.id) ? c.bookmarks.get(b.id) : 0);
    }

    JSONObject mediaUrls(Book b, Customer c) throws JSONException {
        return new JSONObject().put("mediaUrl", fullUrl(b)).put("downloadUrl", fullUrl(b))
                .put("lastPlayed", c != null && c.bookmarks.containsKey(b.id) ? c.bookmarks.get(b.id) : 0);
    }

    private static JSONArray links(String word, List<String> names, Map<String, Integer> ids) {
        JSONArray a = new JSONArray();
        for (String n : names) a.put("/" + word + "/" + ids.get(n));
        return a;
    }

    double rating(Book b) {
        double sum = b.rating * b.ratingCount;
        for (int r : b.ratings.values()) sum += r;
        int n = b.ratingCount + b.ratings.size();
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    List<JSONObject> reviewsOf(int bookId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : reviews) if (r.optInt("bookId") == bookId) out.add(r);
        out.sort(Comparator.comparing((JSONObject r) -> r.optString("reviewDate")).reversed());
        return out;
    }

    /** Categories keyed "0", "1", ... with iconUrl and sub-categories when asked for. */
    JSONObject categories(JSONArray cats, boolean icons) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject src = cats.getJSONObject(i);
            JSONObject o = new JSONObject().put("categoryId", src.getInt("categoryId"))
                    .put("categoryName", src.getString("categoryName"));
            if (icons) {
                o.put("iconUrl", root + "/covers/" + src.getString("icon") + ".png");
                if (src.has("subCategories")) o.put("subCategories", categories(src.getJSONArray("subCategories"), true));
            }
            out.put(String.valueOf(i), o);
        }
        return out;
    }

    JSONObject subInfo(Customer c) throws JSONException {
        String type = "None", status = "Inactive", display = "No active membership", next = "";
        if (c.plan != null) {
            type = c.plan.equals("credit") ? "1 Credit/month" : "Unlimited";
            status = "Active";
            display = "Active member - " + type;
            next = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(c.planSince + 30L * 24 * 3600 * 1000));
        } else if (c.onTrial) {
            type = "Free Trial";
            status = "On Trial";
            display = "Free trial";
        }
        return new JSONObject().put("firstName", c.firstName).put("lastName", c.lastName)
                .put("emailAddress", c.email).put("subStatus", status).put("accountType", type)
                .put("displayStatus", display).put("nextBillingDate", next).put("numCredits", c.credits);
    }

    // ---- text helpers

    static String readable(int seconds) {
        int h = seconds / 3600, m = seconds % 3600 / 60;
        return h > 0 ? h + " hrs " + m + " mins" : m + " mins";
    }

    static String date(String iso, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso));
        } catch (Exception e) {
            return iso;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
