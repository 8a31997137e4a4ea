// Stand-in for the app's server, Google's web services and the card vault, for tests and runs on
// this machine: stores, catalogue, carts, delivery slots, checkout, orders and air routes.
package backend;

import static backend.Backend.isEmpty;
import static backend.Backend.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves the catalogue, cart, slot, checkout, order and air-route endpoints from the shared Data.
 * The constructor gives each product its store and a "store > parent > category" breadcrumb, which
 * search and the product lists read, and replays the data file's past orders. Each user's carts
 * sit in one multicart keyed by store id. New orders go to the front of a shared list and take ids
 * from the same counter as carts and routes. Delivery slot ids are the epoch day times 100 plus
 * the start hour, and prices are rounded to cents.
 */
class Shop {

    static final int PAGE = 5;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private final Data db;

    Shop(Data db) {
        this.db = db;
        for (Data.Product p : db.products) {
            Data.Category c = category(db, p.category);
            p.store = store(c.store);
            p.breadcrumb = c.name;
            for (Data.Category up = c; up.parent != 0; ) {
                up = category(db, up.parent);
                p.breadcrumb = up.name + " > " + p.breadcrumb;
            }
            p.breadcrumb = p.store.name + " > " + p.breadcrumb;
            for (Data.Selector s : p.selectors) for (Data.Option o : s.options) o.selector = s.name;
        }
        for (Data.Seed s : db.orders) seed(s);
    }

    private void seed(Data.Seed s) {
        Data.User u = null;
        for (Data.User each : db.users) if (each.id == s.user) u = each;
        LocalDateTime at = LocalDate.now().minusDays(s.days).atTime(12, 0);
        Data.Card card = u.cards.isEmpty() ? null : u.cards.get(0);
        if ("air".equals(s.kind)) {
            Data.Route r = newRoute(u, s.what, address(u, "" + s.to), null, s.vehicle, address(u, "" + s.from), null);
            airOrder(r, slot((int) at.toLocalDate().toEpochDay() * 100 + 10, 1), card, u.phone, null, 0, at, "delivered");
            return;
        }
        Data.Multicart mc = new Data.Multicart();
        Map<Integer, Object> slots = new HashMap<Integer, Object>();
        for (int[] l : s.lines) {
            Data.Product p = product(l[0]);
            Data.Cart cart = put(mc, p, combination(p, l[1]), l[2]);
            slots.put(cart.id, slot((int) at.toLocalDate().toEpochDay() * 100 + p.store.open, 2));
        }
        shopOrder(u, mc, slots, address(u, "" + s.address), card, "find-replacement", u.phone, null, 0, at, "delivered");
    }

    // ---- lookups

    static Data.Category category(Data db, int id) {
        for (Data.Category c : db.categories) if (c.id == id) return c;
        throw notFound("Categoría no encontrada");
    }

    private Data.Store store(int id) {
        for (Data.Store s : db.stores) if (s.id == id) return s;
        throw notFound("Tienda no encontrada");
    }

    private Data.Product product(int id) {
        for (Data.Product p : db.products) if (p.id == id) return p;
        throw notFound("Producto no encontrado");
    }

    private static Data.Combination combination(Data.Product p, int id) {
        for (Data.Combination c : p.combinations) if (c.id == id) return c;
        if (id != 0) throw notFound("Combinación no encontrada");
        return null;
    }

    static Data.Address find(Data.User u, String id) {
        for (Data.Address a : u.addresses) if (String.valueOf(a.id).equals(id)) return a;
        return null;
    }

    static Data.Address address(Data.User u, String id) {
        Data.Address a = find(u, id);
        if (a == null) throw notFound("Dirección no encontrada");
        return a;
    }

    static Backend.Fail notFound(String what) {
        return new Backend.Fail(400, Backend.error("OBJECT_NOT_FOUND", what, what, null));
    }

    static Backend.Fail refuse(String dialog) {
        return new Backend.Fail(400, Backend.error("FORM_ERROR", dialog, dialog, null));
    }

    /** Stores whose delivery area covers the point. */
    static List<Data.Store> near(Data db, double lat, double lng) {
        List<Data.Store> out = new ArrayList<Data.Store>();
        for (Data.Store s : db.stores) if (Maps.km(lat, lng, s.lat, s.lng) <= s.radius_km) out.add(s);
        return out;
    }

    private boolean under(int categoryId, int ancestor) {
        for (int id = categoryId; id != 0; id = category(db, id).parent) if (id == ancestor) return true;
        return false;
    }

    // ---- stores and catalogue

    Object stores(Data.User u, Map<String, String> p) {
        Data.Address a = isEmpty(p.get("address_id")) ? null : address(u, p.get("address_id"));
        double lat = a != null ? a.gps_lat : Double.parseDouble(p.get("lat"));
        double lng = a != null ? a.gps_lon : Double.parseDouble(p.get("lon"));
        String type = p.get("store_type");
        List<Object> stores = new ArrayList<Object>();
        for (Data.Store s : near(db, lat, lng)) {
            if (isEmpty(type) || "all".equals(type) || type.equals(s.type)) stores.add(storeJson(s, Maps.km(lat, lng, s.lat, s.lng)));
        }
        return map("count", stores.size(), "segments", db.segments, "stores", stores);
    }

    private Map<String, Object> storeJson(Data.Store s, double km) {
        List<Map<String, Object>> slots = slots(s.open, s.close, 2);
        return map("id", s.id, "name", s.name, "distance", (int) (km * 1000), "segment_id", s.segment_id,
                "small_address", s.small_address, "store_picture", "stores/" + s.id + "_home.png",
                "list_picture", "stores/" + s.id + ".png", "next_delivery_slot", slots.isEmpty() ? null : slots.get(0));
    }

    Object storeHome(int id) {
        Data.Store s = store(id);
        List<Object> top = new ArrayList<Object>();
        for (Data.Category c : db.categories) if (c.store == id && c.parent == 0) top.add(categoryJson(c));
        return map("id", s.id, "name", s.name, "bg_color", s.bg_color, "text_color", s.text_color,
                "detail_picture", "stores/" + s.id + "_home.png",
                "today_schedule", String.format("%02d:00 - %02d:00", s.open, s.close), "top_categories", top);
    }

    private Map<String, Object> categoryJson(Data.Category c) {
        boolean subs = false;
        for (Data.Category each : db.categories) subs |= each.parent == c.id;
        List<Data.Product> all = new ArrayList<Data.Product>();
        for (Data.Product p : db.products) if (under(p.category, c.id)) all.add(p);
        return map("id", c.id, "name", c.name, "has_subcategories", subs, "n_products", all.size(),
                "products_sample", products(all.subList(0, Math.min(4, all.size()))));
    }

    Object category(int id) {
        Data.Category c = category(db, id);
        List<Object> subs = new ArrayList<Object>();
        for (Data.Category each : db.categories) if (each.parent == id) subs.add(categoryJson(each));
        return map("id", c.id, "name", c.name, "subcategories", subs);
    }

    Object categoryProducts(int id, int page) {
        category(db, id);
        List<Data.Product> all = new ArrayList<Data.Product>();
        for (Data.Product p : db.products) if (under(p.category, id)) all.add(p);
        return page(products(all), page, "/api/categories/" + id + "/products");
    }

    Object search(Data.User u, Map<String, String> p) {
        String[] words = Maps.norm(p.get("term")).trim().split("\\s+");
        String storeId = p.get("store_id");
        Data.Address a = u == null ? null : find(u, p.get("address_id"));
        List<Data.Store> near = a == null ? db.stores : near(db, a.gps_lat, a.gps_lon);
        List<Data.Product> found = new ArrayList<Data.Product>();
        for (Data.Product each : db.products) {
            boolean match = isEmpty(storeId) ? near.contains(each.store) : storeId.equals(String.valueOf(each.store.id));
            for (String w : words) match &= Maps.norm(each.name).contains(w);
            if (match) found.add(each);
        }
        return page(products(found), Integer.parseInt(p.get("page")), "/api/search");
    }

    private static Map<String, Object> page(List<?> all, int page, String path) {
        int from = Math.min((page - 1) * PAGE, all.size()), to = Math.min(from + PAGE, all.size());
        return map("count", all.size(), "next", to < all.size() ? path + "?page=" + (page + 1) : null,
                "previous", page > 1 ? path + "?page=" + (page - 1) : null, "results", all.subList(from, to));
    }

    private static List<Object> products(List<Data.Product> ps) {
        List<Object> out = new ArrayList<Object>();
        for (Data.Product p : ps) {
            out.add(map("id", p.id, "name", p.name, "pvp", p.pvp, "presentation", p.presentation,
                    "list_picture", "products/" + p.id + ".png", "micro_picture", "products/" + p.id + "_micro.png",
                    "breadcrumb", p.breadcrumb, "stock_state", p.stock_state));
        }
        return out;
    }

    Object productDetails(int id) {
        Data.Product p = product(id);
        return map("id", p.id, "name", p.name, "pvp", p.pvp, "presentation", p.presentation,
                "detail_picture", "products/" + p.id + "_detail.png", "info", p.info, "selectors", p.selectors,
                "default_combination", p.combinations.isEmpty() ? null : combinationJson(p, p.combinations.get(0)),
                "stock_state", p.stock_state);
    }

    /** The combination made of exactly the given options, e.g. "102,111". */
    Object combination(String optionIds) {
        List<String> wanted = Arrays.asList(optionIds.split(","));
        for (Data.Product p : db.products) {
            for (Data.Combination c : p.combinations) {
                boolean same = c.options.length == wanted.size();
                for (int o : c.options) same &= wanted.contains(String.valueOf(o));
                if (same) return combinationJson(p, c);
            }
        }
        throw notFound("Esta combinación no está disponible");
    }

    private static Map<String, Object> combinationJson(Data.Product p, Data.Combination c) {
        List<Data.Option> options = new ArrayList<Data.Option>();
        String name = p.name;
        for (Data.Selector s : p.selectors) {
            for (Data.Option o : s.options) {
                for (int id : c.options) {
                    if (id != o.id) continue;
                    options.add(o);
                    name += " " + o.name;
                }
            }
        }
        return map("id", c.id, "name", name, "picture", "products/" + p.id + "_" + c.id + ".png",
                "pvp_increment", c.pvp_increment, "options", options);
    }

    // ---- carts

    private Data.Multicart multicart(Data.User u) {
        if (u.multicart == null) {
            u.multicart = new Data.Multicart();
            u.multicart.id = ++db.seq;
        }
        return u.multicart;
    }

    /** Sets a line to a quantity (0 removes it) in the cart of the product's store. */
    private Data.Cart put(Data.Multicart mc, Data.Product p, Data.Combination c, int quantity) {
        Data.Cart cart = mc.carts.get(p.store.id);
        if (cart == null) {
            cart = new Data.Cart();
            cart.id = ++db.seq;
            cart.store = p.store;
            mc.carts.put(p.store.id, cart);
        }
        Data.Line line = null;
        for (Data.Line l : cart.lines) if (l.product == p && l.combination == c) line = l;
        if (line == null) cart.lines.add(line = new Data.Line(p, c, 0));
        line.quantity = quantity;
        if (quantity == 0) cart.lines.remove(line);
        if (cart.lines.isEmpty()) mc.carts.remove(p.store.id);
        return cart;
    }

    Object setLine(Data.User u, Map<String, String> p) {
        Data.Product product = product(Integer.parseInt(p.get("product_id")));
        int quantity = Integer.parseInt(p.get("quantity"));
        if (quantity < 0 || quantity > 99) throw refuse("Cantidad no válida");
        if (quantity > 0 && !"in-stock".equals(product.stock_state)) throw refuse("Este producto está agotado");
        String comb = p.get("combination_id");
        put(multicart(u), product, combination(product, isEmpty(comb) ? 0 : Integer.parseInt(comb)), quantity);
        return multicartJson(multicart(u), null);
    }

    void moveCart(Data.User from, Data.User to) {
        if (from.multicart == null) return;
        for (Data.Cart cart : from.multicart.carts.values()) {
            for (Data.Line l : cart.lines) put(multicart(to), l.product, l.combination, l.quantity);
        }
        from.multicart = null;
    }

    /** The user's multicart; carts of stores that do not deliver to the given address are dropped. */
    Object multicart(Data.User u, String addressId) {
        Data.Address a = find(u, addressId);
        Iterator<Data.Cart> carts = multicart(u).carts.values().iterator();
        while (a != null && carts.hasNext()) {
            if (!near(db, a.gps_lat, a.gps_lon).contains(carts.next().store)) carts.remove();
        }
        return multicartJson(multicart(u), null);
    }

    private Map<String, Object> multicartJson(Data.Multicart mc, Map<Integer, Object> slots) {
        List<Object> carts = new ArrayList<Object>();
        float products = 0, service = 0;
        int items = 0, lines = 0;
        for (Data.Cart cart : mc.carts.values()) {
            List<Object> ls = new ArrayList<Object>();
            float sum = 0;
            int n = 0;
            for (Data.Line l : cart.lines) {
                sum += l.unit() * l.quantity;
                n += l.quantity;
                Map<String, Object> comb = l.combination == null ? null : combinationJson(l.product, l.combination);
                ls.add(map("product", products(Arrays.asList(l.product)).get(0), "quantity", l.quantity, "combination", comb,
                        "product_name", comb == null ? l.product.name : comb.get("name"),
                        "product_picture", comb == null ? "products/" + l.product.id + ".png" : comb.get("picture"),
                        "product_pvp", cents(l.unit()), "pvp", cents(l.unit() * l.quantity)));
            }
            products += sum;
            service += cart.store.service_fee;
            items += n;
            lines += cart.lines.size();
            carts.add(map("id", cart.id, "store", storeJson(cart.store, 0), "lines", ls, "n_items", n,
                    "n_products", cart.lines.size(), "products_pvp", cents(sum), "service_pvp", cart.store.service_fee,
                    "discounts_pvp", 0, "delivery_time_slot", slots == null ? null : slots.get(cart.id),
                    "historic_store_chain_name", cart.store.name));
        }
        return map("id", mc.id, "carts", carts, "n_items", items, "n_products", lines, "products_pvp", cents(products),
                "service_pvp", cents(service), "discounts_pvp", 0, "total_pvp", cents(products + service), "is_active", true);
    }

    private static float cents(double value) {
        return Math.round(value * 100) / 100f;
    }

    // ---- delivery slots: ids are the day (epoch day) times 100 plus the starting hour

    static List<Map<String, Object>> slots(int open, int close, int hours) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (int day = 0; day < 3; day++) {
            for (int h = open; h + hours <= close; h += hours) {
                LocalDateTime start = LocalDate.now().plusDays(day).atTime(h, 0);
                if (start.isAfter(LocalDateTime.now().plusHours(1))) out.add(slot((int) start.toLocalDate().toEpochDay() * 100 + h, hours));
            }
        }
        return out;
    }

    private static Map<String, Object> slot(int id, int hours) {
        LocalDateTime start = LocalDate.ofEpochDay(id / 100).atTime(id % 100, 0);
        return map("id", id, "start_time", start.format(TIME), "end_time", start.plusHours(hours).format(TIME));
    }

    private static Map<String, Object> pick(List<Map<String, Object>> slots, String id) {
        for (Map<String, Object> s : slots) if (String.valueOf(s.get("id")).equals(id)) return s;
        return null;
    }

    Object slots(Data.User u, Map<String, String> p) {
        if (!isEmpty(p.get("route_id"))) {
            route(u, Integer.parseInt(p.get("route_id")));
            return slots(9, 21, 1);
        }
        Data.Cart cart = cart(u, p.get("cart_id"));
        return slots(cart.store.open, cart.store.close, 2);
    }

    private Data.Cart cart(Data.User u, String id) {
        for (Data.Cart c : multicart(u).carts.values()) if (String.valueOf(c.id).equals(id)) return c;
        throw notFound("Carrito no encontrado");
    }

    // ---- checkout and orders

    Object checkout(Data.User u, Map<String, String> p) {
        Data.Multicart mc = multicart(u);
        if (mc.carts.isEmpty()) throw refuse("Tu carrito está vacío");
        Data.Address a = withDoor(address(u, p.get("address_id")), p.get("door_details"));
        Data.Card card = Backend.card(u, p.get("card_id"));
        Map<String, String> chosen = new HashMap<String, String>();
        for (JsonElement e : JsonParser.parseString(p.get("slots")).getAsJsonArray()) {
            chosen.put(e.getAsJsonObject().get("cart_id").getAsString(), e.getAsJsonObject().get("slot_id").getAsString());
        }
        Map<Integer, Object> slots = new HashMap<Integer, Object>();
        for (Data.Cart cart : mc.carts.values()) {
            Map<String, Object> slot = pick(slots(cart.store.open, cart.store.close, 2), chosen.get(String.valueOf(cart.id)));
            if (slot == null) throw refuse("Elige una hora de entrega para " + cart.store.name);
            if (!near(db, a.gps_lat, a.gps_lon).contains(cart.store)) throw refuse(cart.store.name + " no entrega en esta dirección");
            slots.put(cart.id, slot);
        }
        if (!isEmpty(p.get("phone"))) u.phone = p.get("phone");
        Data.Order o = shopOrder(u, mc, slots, a, card, p.get("replacement"), p.get("phone"), p.get("comment"),
                Float.parseFloat(p.get("tip")), LocalDateTime.now(), "in-transit");
        u.multicart = null;
        return map("id", o.id, "code", o.json.get("code"));
    }

    private Data.Order newOrder(Data.User u, String kind, Data.Card card, String phone, String comment, float tip,
                                LocalDateTime at, String state) {
        Data.Order o = new Data.Order();
        o.id = ++db.seq;
        o.user = u;
        o.json = map("id", o.id, "kind", kind, "code", ("air".equals(kind) ? "A-" : "S-") + o.id, "created_at", at.format(TIME),
                "payment_state", "paid", "logistic_state", state, "phone", phone, "comment", comment, "tip", tip,
                "spreedly_credit_card", card, "discounts_pvp", 0);
        db.orderList.add(0, o);
        return o;
    }

    private Data.Order shopOrder(Data.User u, Data.Multicart mc, Map<Integer, Object> slots, Data.Address a, Data.Card card,
                                 String replacement, String phone, String comment, float tip, LocalDateTime at, String state) {
        Data.Order o = newOrder(u, "shop", card, phone, comment, tip, at, state);
        Map<String, Object> group = multicartJson(mc, slots);
        for (String key : new String[] {"n_items", "n_products", "products_pvp", "service_pvp"}) o.json.put(key, group.get(key));
        o.json.put("total_pvp", cents((Float) group.get("total_pvp") + tip));
        o.json.put("cart_group", group);
        o.json.put("address", a);
        o.json.put("route", map("waypoints", Arrays.asList(map("kind", "delivery", "address", a))));
        o.json.put("no_stock_action", replacement);
        o.lines = new ArrayList<Data.Line>();
        for (Data.Cart cart : mc.carts.values()) o.lines.addAll(cart.lines);
        return o;
    }

    Data.Order order(Data.User u, int id) {
        for (Data.Order o : db.orderList) if (o.id == id && o.user == u) return o;
        throw notFound("Pedido no encontrado");
    }

    Object orders(Data.User u, int page) {
        List<Object> mine = new ArrayList<Object>();
        for (Data.Order o : db.orderList) if (o.user == u) mine.add(o.json);
        return page(mine, page, "/api/orders");
    }

    Object duplicate(Data.User u, int id) {
        Data.Order o = order(u, id);
        if (o.lines == null) throw refuse("Solo se pueden repetir pedidos de tiendas");
        for (Data.Line l : o.lines) put(multicart(u), l.product, l.combination, l.quantity);
        return multicartJson(multicart(u), null);
    }

    // ---- air routes, priced from the distance and the vehicle

    Object route(Data.User u, Map<String, String> p) {
        if (isEmpty(p.get("from_address_id"))) throw refuse("Falta la dirección de recogida");
        Data.Route r = newRoute(u, p.get("description"), address(u, p.get("to_address_id")), p.get("to_door_details"),
                p.get("vehicle"), address(u, p.get("from_address_id")), p.get("from_door_details"));
        return routeJson(r, null);
    }

    private Data.Route newRoute(Data.User u, String what, Data.Address to, String toDoor, String vehicle, Data.Address from, String fromDoor) {
        double[] fare = vehicle == null ? null : "bike".equals(vehicle) ? new double[] {3, 0.9}
                : "moto".equals(vehicle) ? new double[] {4, 1.1} : "car".equals(vehicle) ? new double[] {6, 1.5} : null;
        if (fare == null) throw refuse("Elige un vehículo");
        if (!to.is_deliverable || !from.is_deliverable || !String.valueOf(to.province).equals(from.province)) {
            throw refuse("No llegamos a estas direcciones");
        }
        Data.Route r = new Data.Route();
        r.id = ++db.seq;
        r.user = u;
        r.what = what;
        r.vehicle = vehicle;
        r.from = withDoor(from, fromDoor);
        r.to = withDoor(to, toDoor);
        r.price = cents(fare[0] + fare[1] * Maps.pathKm(from.gps_lat, from.gps_lon, to.gps_lat, to.gps_lon));
        db.routes.put(r.id, r);
        return r;
    }

    private static Data.Address withDoor(Data.Address a, String door) {
        Data.Address copy = Backend.GSON.fromJson(Backend.GSON.toJson(a), Data.Address.class);
        if (!isEmpty(door) && !"null".equals(door)) copy.door_details = door;
        return copy;
    }

    private Data.Route route(Data.User u, int id) {
        Data.Route r = db.routes.get(id);
        if (r == null || r.user != u) throw notFound("Ruta no encontrada");
        return r;
    }

    private static Map<String, Object> routeJson(Data.Route r, Object slot) {
        return map("id", r.id, "service_pvp", r.price, "vehicle", r.vehicle, "waypoints", Arrays.asList(
                map("kind", "pickup", "address", r.from, "description", r.what, "time_slot", slot),
                map("kind", "delivery", "address", r.to, "description", r.what, "time_slot", slot)));
    }

    Object checkoutRoute(Data.User u, int id, Map<String, String> p) {
        Data.Route r = route(u, id);
        Data.Card card = Backend.card(u, p.get("card_id"));
        Map<String, Object> slot = pick(slots(9, 21, 1), p.get("slot_id"));
        if (slot == null) throw refuse("Elige una hora de recogida");
        if (!isEmpty(p.get("phone"))) u.phone = p.get("phone");
        Data.Order o = airOrder(r, slot, card, p.get("phone"), p.get("comment"), Float.parseFloat(p.get("tip")),
                LocalDateTime.now(), "in-transit");
        return map("id", o.id, "code", o.json.get("code"));
    }

    private Data.Order airOrder(Data.Route r, Object slot, Data.Card card, String phone, String comment, float tip,
                                LocalDateTime at, String state) {
        Data.Order o = newOrder(r.user, "air", card, phone, comment, tip, at, state);
        o.json.put("route", routeJson(r, slot));
        o.json.put("address", r.to);
        o.json.put("service_pvp", r.price);
        o.json.put("total_pvp", cents(r.price + tip));
        return o;
    }
}
