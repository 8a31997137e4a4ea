// Stand-in for the app's server, Google's web services and the card vault, for tests and runs on
// this machine: one HTTP server on 127.0.0.1 doing the real work on in-memory state seeded from
// stubs/backend/data.json. Run alone: java -cp target/test-classes:<gson jar> backend.Backend [port]
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend implements HttpHandler {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;

    final Data db;
    final Shop shop;

    /** The answer to a request that fails: an HTTP status and its body. */
    static class Fail extends RuntimeException {
        final int status;
        final Object body;
        Fail(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    Backend(String dataFile) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            db = GSON.fromJson(in, Data.class);
        } finally {
            in.close();
        }
        for (Data.User u : db.users) {
            if (u.token != null) db.sessions.put(u.token, u);
            for (Data.Address a : u.addresses) a.is_deliverable = !Shop.near(db, a.gps_lat, a.gps_lon).isEmpty();
        }
        shop = new Shop(db);
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts on ServerApi's port, 8765. */
    public static void start() {
        start(8765);
    }

    /**
     * Starts on 127.0.0.1 with fresh state from the data file; a running one is stopped first, also
     * one that another test's class loader started (it is kept in the system properties).
     */
    public static synchronized void start(int port) {
        stop();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new Backend("stubs/backend/data.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
        System.getProperties().put("backend.server", server);
    }

    public static synchronized void stop() {
        Object running = System.getProperties().remove("backend.server");
        if (running != null) ((HttpServer) running).stop(0);
        server = null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            JsonObject json = raw.startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : null;
            if (json == null) p.putAll(form(raw));
            List<Integer> ids = new ArrayList<Integer>();
            StringBuilder key = new StringBuilder(ex.getRequestMethod()).append(' ');
            for (String part : ex.getRequestURI().getPath().split("/")) {
                if (part.isEmpty()) continue;
                boolean id = part.matches("\\d+");
                if (id) ids.add(Integer.valueOf(part));
                key.append('/').append(id ? "{}" : part);
            }
            body = route(key.toString(), ids, p, json, ex.getRequestHeaders().getFirst("Authorization"));
            if (body == null) status = 204;
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        } catch (RuntimeException e) {
            status = 400;
            body = error("FORM_ERROR", "Petición no válida", String.valueOf(e), null);
        }
        byte[] out = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(String key, List<Integer> ids, Map<String, String> p, JsonObject json, String auth) {
        Data.User u = auth == null ? null : db.sessions.get(auth.replaceFirst("^Token ", ""));
        int id = ids.isEmpty() ? 0 : ids.get(0);
        switch (key) {
            case "GET /api/version": return checkVersion(p.get("version"));
            case "POST /api/token": return anonymous();
            case "POST /api/user/login": return login(u, p);
            case "POST /api/user/facebook": return facebook(u, p);
            case "POST /api/user/register": return register(u, p);
            case "POST /api/user/forgot": return forgot(p.get("email"));
            // No environment key or credentials are read for this path, so any request gets
            // tokenized, whereas Spreedly answers 401 when they are missing.
            case "POST /v1/payment_methods.json": return tokenize(json);
            // The key query parameter is never read on the Maps paths, so requests without a valid
            // key still get results, unlike Google's web services, which reply with status
            // REQUEST_DENIED.
            case "GET /maps/api/place/autocomplete/json": return Maps.autocomplete(db, p.get("input"), p.get("types"));
            case "GET /maps/api/place/details/json": return Maps.details(db, p.get("placeid"));
            case "GET /maps/api/geocode/json": return Maps.geocode(db, p.get("latlng"));
            case "GET /maps/api/directions/json": return Maps.directions(p.get("origin"), p.get("destination"));
            case "GET /api/stores/{}": return shop.storeHome(id);
            case "GET /api/categories/{}": return shop.category(id);
            case "GET /api/categories/{}/products": return shop.categoryProducts(id, page(p));
            case "GET /api/products/{}": return shop.productDetails(id);
            case "GET /api/combinations": return shop.combination(p.get("options"));
        }
        // Everything else on the own API needs a known session; stores and search only by address.
        boolean open = (key.equals("GET /api/stores") || key.equals("GET /api/search")) && isEmpty(p.get("address_id"));
        if (u == null && !open && key.contains(" /api/")) throw new Fail(401, map("detail", "Invalid token."));
        switch (key) {
            case "GET /api/stores": return shop.stores(u, p);
            case "GET /api/search": return shop.search(u, p);
            case "GET /api/user": return userJson(u);
            case "POST /api/user/version": u.device.put("version", p.get("version")); return map();
            case "POST /api/user/device": u.device.putAll(p); return map();
            case "POST /api/user/push": u.device.put("push_token", p.get("push_token")); return map();
            case "POST /api/addresses": return addAddress(u, p);
            case "DELETE /api/addresses/{}": u.addresses.remove(Shop.address(u, String.valueOf(id))); return null;
            case "POST /api/cards": return addCard(u, p.get("token"));
            case "DELETE /api/cards/{}": u.cards.remove(card(u, String.valueOf(id))); return null;
            case "GET /api/multicart": return shop.multicart(u, p.get("address_id"));
            case "POST /api/multicart/lines": return shop.setLine(u, p);
            case "GET /api/slots": return shop.slots(u, p);
            case "POST /api/checkout": return shop.checkout(u, p);
            case "POST /api/routes": return shop.route(u, p);
            case "POST /api/routes/{}/checkout": return shop.checkoutRoute(u, id, p);
            case "GET /api/orders": return shop.orders(u, page(p));
            case "GET /api/orders/{}": return shop.order(u, id).json;
            case "POST /api/orders/{}/duplicate": return shop.duplicate(u, id);
        }
        throw new Fail(404, error("OBJECT_NOT_FOUND", null, "No such endpoint: " + key, null));
    }

    // ---- sessions and users

    private Object checkVersion(String version) {
        if (version != null && !version.isEmpty() && compare(version, db.min_version) < 0) {
            throw new Fail(400, error("OBJECT_NOT_FOUND", "Hay una versión nueva de la app. Actualízala para seguir.",
                    "Version " + version + " is older than " + db.min_version, null));
        }
        return map("min_version", db.min_version);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? num(x[i]) : 0) - (i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private Object anonymous() {
        Data.User u = new Data.User();
        u.id = ++db.seq;
        u.profile = "anonymous";
        db.users.add(u);
        return session(u);
    }

    /** Gives the user a token and moves over what the anonymous session of the request held. */
    private Object session(Data.User u) {
        if (u.token == null) u.token = UUID.randomUUID().toString().replace("-", "");
        db.sessions.put(u.token, u);
        return userJson(u);
    }

    private Object signIn(Data.User anon, Data.User u) {
        if (anon != null && anon != u && "anonymous".equals(anon.profile)) {
            for (Data.Address a : anon.addresses) {
                boolean known = false;
                for (Data.Address b : u.addresses) known |= b.street.equals(a.street);
                if (!known) u.addresses.add(a);
            }
            anon.addresses.clear();
            shop.moveCart(anon, u);
        }
        return session(u);
    }

    Map<String, Object> userJson(Data.User u) {
        return map("id", u.id, "token", u.token, "profile", u.profile, "name", u.name, "email", u.email,
                "phone", u.phone, "addresses", u.addresses, "credit_cards", u.cards);
    }

    private Object login(Data.User anon, Map<String, String> p) {
        String email = p.get("email"), pwd = p.get("password");
        Map<String, Object> form = map();
        if (isEmpty(email)) form.put("email", "Este campo es obligatorio");
        if (isEmpty(pwd)) form.put("pwd", "Este campo es obligatorio");
        formErrors(form);
        Data.User u = byEmail(email);
        if (u == null) formErrors(map("email", "No hay ninguna cuenta con este email"));
        if (!pwd.equals(u.password)) formErrors(map("pwd", "La contraseña no es correcta"));
        return signIn(anon, u);
    }

    private Object facebook(Data.User anon, Map<String, String> p) {
        String fbId = p.get("fb_user_id");
        if (isEmpty(fbId) || isEmpty(p.get("fb_access_token"))) {
            throw new Fail(400, error("FORM_ERROR", "No se pudo entrar con Facebook", "Missing Facebook id or token", null));
        }
        Data.User u = null;
        for (Data.User each : db.users) if (fbId.equals(each.fb_id)) u = each;
        if (u == null) throw new Fail(400, error("OBJECT_NOT_FOUND", "No hay ninguna cuenta con este Facebook", "Unknown Facebook id " + fbId, null));
        return signIn(anon, u);
    }

    private Object register(Data.User anon, Map<String, String> p) {
        String name = p.get("name"), email = p.get("email"), pwd = p.get("password");
        Map<String, Object> form = map();
        if (isEmpty(name) || name.trim().length() < 4) form.put("name", "El nombre debe tener al menos 4 letras");
        if (isEmpty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) form.put("email", "El email no es válido");
        else if (byEmail(email) != null) form.put("email", "Ya existe una cuenta con este email");
        if (isEmpty(pwd) || pwd.length() < 7) form.put("pwd", "La contraseña debe tener al menos 7 caracteres");
        formErrors(form);
        return signIn(anon, newClient(name.trim(), email, pwd));
    }

    private Data.User newClient(String name, String email, String pwd) {
        Data.User u = new Data.User();
        u.id = ++db.seq;
        u.profile = "client";
        u.name = name;
        u.email = email;
        u.password = pwd;
        db.users.add(u);
        return u;
    }

    private Object forgot(String email) {
        if (isEmpty(email)) formErrors(map("email", "Este campo es obligatorio"));
        if (byEmail(email) == null) formErrors(map("email", "No hay ninguna cuenta con este email"));
        return map("sent", true);
    }

    private Data.User byEmail(String email) {
        for (Data.User u : db.users) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // ---- addresses and cards

    private Object addAddress(Data.User u, Map<String, String> p) {
        Data.Address a = new Data.Address();
        a.id = ++db.seq;
        a.street = p.get("street");
        a.number = p.get("number");
        a.door_details = p.get("door_details");
        a.postal_code = p.get("postal_code");
        a.city = p.get("city");
        a.gps_lat = Float.parseFloat(p.get("gps_lat"));
        a.gps_lon = Float.parseFloat(p.get("gps_lon"));
        // The province is taken from the nearest known place when the app sends none.
        Data.Place near = Maps.nearest(db, a.gps_lat, a.gps_lon, 50);
        a.province = isEmpty(p.get("province")) && near != null ? near.province : p.get("province");
        if (isEmpty(a.street) || isEmpty(a.postal_code)) {
            throw new Fail(400, error("FORM_ERROR", null, "La dirección necesita calle y código postal", null));
        }
        a.is_default = u.addresses.isEmpty();
        a.is_deliverable = !Shop.near(db, a.gps_lat, a.gps_lon).isEmpty();
        u.addresses.add(a);
        return a;
    }

    /** The vault: card data in, a payment-method token out, in Spreedly's transaction format. */
    private Object tokenize(JsonObject body) {
        JsonObject cc = body == null ? null : body.getAsJsonObject("payment_method").getAsJsonObject("credit_card");
        String number = str(cc, "number").replaceAll("\\D", "");
        String month = str(cc, "month"), year = str(cc, "year");
        if (!luhn(number) || isEmpty(str(cc, "verification_value")) || !month.matches("0?[1-9]|1[0-2]") || !year.matches("\\d{4}")) {
            throw new Fail(400, error("FORM_ERROR", "Los datos de la tarjeta no son válidos", "Card rejected by the vault", null));
        }
        YearMonth expiry = YearMonth.of(Integer.parseInt(year), Integer.parseInt(month));
        if (expiry.isBefore(YearMonth.now())) {
            throw new Fail(400, error("FORM_ERROR", "La tarjeta ha caducado", "Card expired", null));
        }
        if (expiry.isAfter(YearMonth.now().plusYears(20))) {
            throw new Fail(400, error("FORM_ERROR", "La fecha de caducidad no es válida", "Expiry too far ahead", null));
        }
        String type = number.startsWith("4") ? "visa" : number.matches("5[1-5].*|2[2-7].*") ? "master"
                : number.matches("3[47].*") ? "american_express" : "other";
        Map<String, Object> pm = map("token", UUID.randomUUID().toString().replace("-", ""),
                "first_name", str(cc, "first_name"), "last_name", str(cc, "last_name"),
                "last_four_digits", number.substring(number.length() - 4), "month", Integer.parseInt(month),
                "year", Integer.parseInt(year), "card_type", type,
                "fingerprint", Integer.toHexString(number.hashCode()));
        db.vault.put((String) pm.get("token"), pm);
        return map("transaction", map("token", UUID.randomUUID().toString().replace("-", ""),
                "transaction_type", "AddPaymentMethod", "succeeded", true, "payment_method", pm));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return number.length() >= 12 && number.length() <= 19 && sum % 10 == 0;
    }

    private Object addCard(Data.User u, String token) {
        Map<String, Object> pm = token == null ? null : db.vault.get(token);
        if (pm == null) {
            throw new Fail(400, error("FORM_ERROR", "La tarjeta no se ha podido guardar", "Unknown payment method token",
                    map("credit_card_id", "Tarjeta desconocida")));
        }
        Data.Card c = new Data.Card();
        c.id = ++db.seq;
        c.last_four = (String) pm.get("last_four_digits");
        c.brand = (String) pm.get("card_type");
        c.is_default = u.cards.isEmpty();
        u.cards.add(c);
        return c;
    }

    static Data.Card card(Data.User u, String id) {
        for (Data.Card c : u.cards) if (String.valueOf(c.id).equals(id)) return c;
        throw new Fail(400, error("FORM_ERROR", null, "Tarjeta no encontrada", map("credit_card_id", "Elige una tarjeta")));
    }

    // ---- helpers

    static Map<String, Object> error(String errorClass, String dialog, String description, Map<String, Object> form) {
        return map("error_class", errorClass, "error_dialog_msg", dialog, "error_description", description,
                "error_form_msg", form);
    }

    private static void formErrors(Map<String, Object> form) {
        if (!form.isEmpty()) throw new Fail(400, error("FORM_ERROR", null, "Revisa los datos del formulario", form));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int page(Map<String, String> p) {
        return isEmpty(p.get("page")) ? 1 : Integer.parseInt(p.get("page"));
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }
}
