// Stand-in for the app's server, Google's web services and the card vault, for tests and runs on
// this machine: the in-memory state, seeded from stubs/backend/data.json.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the whole in-memory state as plain mutable objects: the untagged lists are the seeded
 * stores, catalogue, users and past orders, and the transient fields hold what runs add, such as
 * sessions, vault entries, air routes, placed orders and the seq counter that Shop uses to number
 * new multicarts, carts, orders and routes.
 */
class Data {

    String min_version;
    List<User> users;
    List<Place> places;
    List<Segment> segments;
    List<Store> stores;
    List<Category> categories;
    List<Product> products;
    List<Seed> orders;

    transient int seq = 1000;
    transient Map<String, User> sessions = new HashMap<String, User>();
    transient Map<String, Map<String, Object>> vault = new HashMap<String, Map<String, Object>>();
    transient Map<Integer, Route> routes = new HashMap<Integer, Route>();
    transient List<Order> orderList = new ArrayList<Order>();

    static class Place { String place_id, name, street, number, postal_code, city, province; double lat, lng; }

    static class Segment { int id; String name; }

    static class Store {
        int id, segment_id, open, close;
        String name, type, bg_color, text_color, small_address;
        double lat, lng, radius_km;
        float service_fee;
    }

    static class Category { int id, store, parent; String name; }

    static class Product {
        int id, category;
        String name, presentation, stock_state = "in-stock";
        float pvp;
        List<Info> info = new ArrayList<Info>();
        List<Selector> selectors = new ArrayList<Selector>();
        List<Combination> combinations = new ArrayList<Combination>();
        transient Store store;
        transient String breadcrumb;
    }

    static class Info { String key, name, info; }

    static class Selector { String name; List<Option> options; }

    static class Option { int id; String name, selector; }

    static class Combination { int id; int[] options; float pvp_increment; }

    static class User {
        int id;
        String name, email, password, phone, fb_id, token, profile;
        List<Address> addresses = new ArrayList<Address>();
        List<Card> cards = new ArrayList<Card>();
        transient Map<String, String> device = new HashMap<String, String>();
        transient Multicart multicart;
    }

    static class Address {
        int id;
        String street, number, city, province, postal_code, door_details;
        float gps_lat, gps_lon;
        boolean is_default, is_deliverable;
    }

    static class Card { int id; String last_four, brand; boolean is_default; }

    /** A past order in the data file: shop lines [product, combination, quantity] or an air trip. */
    static class Seed { int user, days, address, from, to; String kind, vehicle, what; int[][] lines; }

    static class Multicart { int id; Map<Integer, Cart> carts = new LinkedHashMap<Integer, Cart>(); }

    static class Cart { int id; Store store; List<Line> lines = new ArrayList<Line>(); }

    static class Line {
        Product product; Combination combination; int quantity;
        Line(Product product, Combination combination, int quantity) {
            this.product = product;
            this.combination = combination;
            this.quantity = quantity;
        }
        float unit() { return product.pvp + (combination == null ? 0 : combination.pvp_increment); }
    }

    static class Route { int id; User user; String vehicle, what; Address from, to; float price; }

    static class Order { int id; User user; List<Line> lines; Map<String, Object> json; }
}
