/*
 * Starts at most one HTTP server per process on localhost at PORT. It holds accounts, their lists
 * and their items in memory, and answers each request under /api/ with HTTP 200 and a JSON object.
 * The last path segment picks the action, and an unknown code or a body without parseable data
 * gets status 0. Sign-up and login issue a new random token, which the list, item and URL-check
 * actions require together with the account id. The URL check matches items across every account.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's API server, which can't be had here. It keeps accounts, wish lists and
 * items in memory and answers the requests that LanraRenService sends: POST /api/CODE with the
 * form body data=JSON, answered by a JSON object whose "status" is "1" or "0".
 */
public class ApiServer {

    /** The port that the app's api_url_prefix names. */
    public static final int PORT = 8765;

    private static class Item {
        String title, price, description, url, image, category, heart;
    }

    private static class WishList {
        String id, title, type, date, description;
        final List<Item> items = new ArrayList<>();
    }

    private static class Account {
        String id, token;
        Map<String, String> profile;
        final List<WishList> lists = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final List<Account> accounts = new ArrayList<>();
    private int lastId = 0;

    private static HttpServer running;

    /** Starts the stand-in on PORT unless one is already listening there. */
    public static synchronized void ensureRunning() throws IOException {
        if (running != null) {
            return;
        }
        try {
            running = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        final ApiServer api = new ApiServer();
        running.createContext("/api/", api::handle);
        running.start();
    }

    public static void main(String[] args) throws IOException {
        ensureRunning();
        System.out.println("API stand-in on http://localhost:" + PORT + "/api/CODE");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String code = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        try {
            answer = answer(code, parseData(body));
        } catch (JsonParseException | IllegalArgumentException e) {
            answer = status(false);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The form body's data field, percent-decoded as forms are ('+' is a space), is the JSON. */
    private Map<String, String> parseData(String body) {
        String json = null;
        for (String field : body.split("&")) {
            if (field.startsWith("data=")) {
                json = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        if (json == null) {
            throw new IllegalArgumentException("no data");
        }
        Map<String, String> params = gson.fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
        if (params == null) {
            throw new IllegalArgumentException("empty data");
        }
        return params;
    }

    private synchronized JsonObject answer(String code, Map<String, String> p) {
        switch (code) {
            case "1001a": return signUp(p);
            case "1102": return checkAccount(p);
            case "1103": return createList(p);
            case "1101": return postItem(p);
            case "1100": return checkUrl(p);
            default: return status(false);
        }
    }

    private JsonObject signUp(Map<String, String> p) {
        if (!filled(p, "firstname", "lastname", "password", "email")
                || !p.get("password").equals(p.get("passwordconfirm"))
                || findByName(p.get("firstname"), p.get("lastname")) != null) {
            return status(false);
        }
        Account account = new Account();
        account.id = nextId();
        account.profile = new HashMap<>(p);
        accounts.add(account);
        return session(account);
    }

    private JsonObject checkAccount(Map<String, String> p) {
        Account account = findByName(p.get("firstname"), p.get("lastname"));
        if (account == null || !account.profile.get("password").equals(p.get("password"))) {
            return status(false);
        }
        return session(account);
    }

    private JsonObject createList(Map<String, String> p) {
        Account account = authorized(p);
        if (account == null || !filled(p, "listtitle")) {
            return status(false);
        }
        WishList list = new WishList();
        list.id = nextId();
        list.title = p.get("listtitle");
        list.type = value(p, "listtype");
        list.date = value(p, "listdate");
        list.description = value(p, "listdescription");
        account.lists.add(list);
        JsonObject answer = status(true);
        answer.add("lists", gson.toJsonTree(lists(account)));
        return answer;
    }

    private JsonObject postItem(Map<String, String> p) {
        Account account = authorized(p);
        WishList list = account == null ? null : findList(account, p.get("listid"));
        if (list == null || !filled(p, "title")) {
            return status(false);
        }
        Item item = new Item();
        item.title = p.get("title");
        item.price = value(p, "price");
        item.description = value(p, "description");
        item.url = value(p, "url");
        item.image = value(p, "image");
        item.category = value(p, "category");
        item.heart = value(p, "heart");
        list.items.add(item);
        JsonObject answer = status(true);
        answer.addProperty("listtitle", list.title);
        answer.addProperty("itemtitle", item.title);
        return answer;
    }

    private JsonObject checkUrl(Map<String, String> p) {
        Item held = null;
        for (Account account : accounts) {
            for (WishList list : account.lists) {
                for (Item item : list.items) {
                    if (item.url != null && item.url.equals(p.get("url"))) {
                        held = item;
                    }
                }
            }
        }
        JsonObject answer = status(held != null);
        if (held != null) {
            answer.addProperty("title", held.title);
            answer.addProperty("description", held.description);
            answer.addProperty("image", held.image);
            answer.addProperty("price", held.price);
        }
        Account account = authorized(p);
        if (account != null) {
            Set<String> categories = new LinkedHashSet<>();
            for (WishList list : account.lists) {
                for (Item item : list.items) {
                    if (item.category != null && !item.category.isEmpty()) {
                        categories.add(item.category);
                    }
                }
            }
            answer.add("categories", gson.toJsonTree(categories));
            WishList list = findList(account, p.get("listid"));
            if (list != null) {
                answer.addProperty("listtitle", list.title);
            }
        }
        return answer;
    }

    /** A fresh token for the account, with its id and lists. */
    private JsonObject session(Account account) {
        account.token = UUID.randomUUID().toString();
        JsonObject answer = status(true);
        answer.addProperty("token", account.token);
        answer.addProperty("accountid", account.id);
        answer.add("lists", gson.toJsonTree(lists(account)));
        return answer;
    }

    /** The account's lists as [id, title, date] triples, newest first. */
    private List<List<String>> lists(Account account) {
        List<List<String>> lists = new ArrayList<>();
        for (WishList list : account.lists) {
            lists.add(0, List.of(list.id, list.title, list.date));
        }
        return lists;
    }

    private Account authorized(Map<String, String> p) {
        for (Account account : accounts) {
            if (account.token != null && account.token.equals(p.get("token")) && account.id.equals(p.get("accountid"))) {
                return account;
            }
        }
        return null;
    }

    private Account findByName(String firstname, String lastname) {
        for (Account account : accounts) {
            if (account.profile.get("firstname").equals(firstname)
                    && account.profile.get("lastname").equals(lastname)) {
                return account;
            }
        }
        return null;
    }

    private WishList findList(Account account, String listId) {
        for (WishList list : account.lists) {
            if (list.id.equals(listId)) {
                return list;
            }
        }
        return null;
    }

    private static boolean filled(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (p.get(key) == null || p.get(key).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** A missing parameter is kept as empty, so every answer field is a string. */
    private static String value(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key);
    }

    private String nextId() {
        return Integer.toString(++lastId);
    }

    private static JsonObject status(boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok ? "1" : "0");
        return answer;
    }
}
