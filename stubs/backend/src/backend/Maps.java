// Stand-in for the app's server, Google's web services and the card vault, for tests and runs on
// this machine: places autocomplete, place details, reverse geocoding and directions over the
// data file's places, in the JSON shapes of Google's answers.
package backend;

import static backend.Backend.map;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Answers four Google web service calls using only the data file's places, building each reply as
 * nested maps and lists; Shop also uses km and pathKm to find stores that deliver to a point and
 * to price air routes.
 */
class Maps {

    static Object autocomplete(Data db, String input, String types) {
        List<Object> predictions = new ArrayList<Object>();
        String[] words = norm(input).trim().split("[\\s,]+");
        for (Data.Place pl : db.places) {
            boolean establishment = pl.name != null;
            // Only the type "establishment" changes the search, selecting named places; any other
            // value, or none, selects address places, whereas Google's autocomplete accepts
            // several type filters. A place matches when every input word appears in its
            // accent-free, lowercase text, and at most five predictions are returned.
            if (establishment != "establishment".equals(types) || predictions.size() == 5) continue;
            boolean match = true;
            for (String w : words) match &= norm((establishment ? pl.name + " " : "") + formatted(pl)).contains(w);
            if (!match) continue;
            List<String> terms = new ArrayList<String>();
            if (establishment) terms.add(pl.name);
            terms.add(establishment && pl.number != null ? pl.street + ", " + pl.number : pl.street);
            if (!establishment && pl.number != null) terms.add(pl.number);
            terms.addAll(Arrays.asList(pl.city, "España"));
            List<Object> jTerms = new ArrayList<Object>();
            int offset = 0;
            for (String t : terms) {
                jTerms.add(map("offset", offset, "value", t));
                offset += t.length() + 2;
            }
            String type = establishment ? "establishment" : pl.number != null ? "street_address" : "route";
            predictions.add(map("place_id", pl.place_id, "description", join(terms), "terms", jTerms,
                    "types", Arrays.asList(type, establishment ? "point_of_interest" : "geocode")));
        }
        return map("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    static Object details(Data db, String placeId) {
        for (Data.Place pl : db.places) if (pl.place_id.equals(placeId)) return map("result", place(pl), "status", "OK");
        return map("status", "NOT_FOUND");
    }

    static Object geocode(Data db, String latlng) {
        double[] at = point(latlng);
        // Reverse geocoding returns at most one result, the nearest data-file place within 5 km,
        // and a malformed latlng gives ZERO_RESULTS; Google returns a list of results for a point
        // and INVALID_REQUEST for a malformed one.
        Data.Place pl = at == null ? null : nearest(db, at[0], at[1], 5);
        return map("results", pl == null ? new ArrayList<Object>() : Arrays.asList(place(pl)),
                "status", pl == null ? "ZERO_RESULTS" : "OK");
    }

    /** A route along the meridian of the origin and then the parallel of the destination. */
    static Object directions(String origin, String destination) {
        double[] a = point(origin), b = point(destination);
        if (a == null || b == null) return map("routes", new ArrayList<Object>(), "status", "INVALID_REQUEST");
        double[] corner = {b[0], a[1]};
        Object leg = map("steps", Arrays.asList(step(a, corner), step(corner, b)));
        return map("routes", Arrays.asList(map("legs", Arrays.asList(leg))), "status", "OK");
    }

    private static Object step(double[] a, double[] b) {
        return map("polyline", map("points", encode(a, b)));
    }

    private static Map<String, Object> place(Data.Place pl) {
        List<Object> parts = new ArrayList<Object>();
        String[][] components = {{"street_number", pl.number}, {"route", pl.street}, {"locality", pl.city},
                {"administrative_area_level_2", pl.province}, {"country", "España"}, {"postal_code", pl.postal_code}};
        for (String[] c : components) {
            if (c[1] != null) parts.add(map("long_name", c[1], "short_name", c[1], "types", Arrays.asList(c[0])));
        }
        return map("place_id", pl.place_id, "name", pl.name != null ? pl.name : pl.street, "formatted_address", formatted(pl),
                "geometry", map("location", map("lat", pl.lat, "lng", pl.lng)), "address_components", parts);
    }

    private static String formatted(Data.Place pl) {
        return (pl.number == null ? pl.street : pl.street + ", " + pl.number) + ", " + (pl.postal_code == null ? "" : pl.postal_code + " ") + pl.city + ", España";
    }

    private static String join(List<String> terms) {
        StringBuilder sb = new StringBuilder();
        for (String t : terms) sb.append(sb.length() == 0 ? "" : ", ").append(t);
        return sb.toString();
    }

    private static double[] point(String latlng) {
        try {
            String[] p = latlng.split(",");
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Data.Place nearest(Data db, double lat, double lng, double maxKm) {
        Data.Place best = null;
        for (Data.Place pl : db.places) {
            if (km(lat, lng, pl.lat, pl.lng) <= maxKm && (best == null || km(lat, lng, pl.lat, pl.lng) < km(lat, lng, best.lat, best.lng))) {
                best = pl;
            }
        }
        return best;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static double pathKm(double lat1, double lng1, double lat2, double lng2) {
        return km(lat1, lng1, lat2, lng1) + km(lat2, lng1, lat2, lng2);
    }

    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** Google's encoded polyline format. */
    private static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[] {lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
