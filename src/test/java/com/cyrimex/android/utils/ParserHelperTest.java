/*
 * Feeds ParserHelper hand-written JSON in the shapes of Google Places autocomplete, Place Details
 * and Geocoding answers and of a Spreedly transaction. parsePlaces must turn predictions into
 * three-element arrays of a place id and two text parts, and skip some predictions. parseDetails
 * and parsePlaceDetails must give the same map of address parts, plus coordinates when geometry is
 * present. parseSpreedlyTransaction must give an object only when every required field is there.
 */
package com.cyrimex.android.utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParserHelperTest {

    /**
     * The parsers under test work with a null constructor argument.
     */
    private final ParserHelper parser = new ParserHelper(null);

    /**
     * The address_components fragment is shared by the geocoding and place-details cases, so every
     * expected map holds the same five address parts.
     */
    private static final String COMPONENTS = "'address_components':["
            + "{'long_name':'12','types':['street_number']},{'long_name':'Calle Mayor','types':['route']},"
            + "{'long_name':'Madrid','types':['locality','political']},{'long_name':'28013','types':['postal_code']},"
            + "{'long_name':'Madrid','types':['administrative_area_level_2','political']}]";

    /**
     * The types argument is spliced in raw, already quoted. Each term becomes a {'value':…}
     * object, kept in order.
     */
    private static String prediction(String id, String types, String... terms) {
        String json = "{'place_id':'" + id + "','types':[" + types + "],'terms':[";
        for (int i = 0; i < terms.length; i++) json += (i > 0 ? "," : "") + "{'value':'" + terms[i] + "'}";
        return json + "]}";
    }

    @Test
    public void autocompletePredictions() throws Exception {
        List<String[]> places = parser.parsePlaces(new JSONObject("{'predictions':["
                + prediction("r", "'route','geocode'", "A", "B", "C") + ","
                + prediction("r2", "'route'", "A", "B") + ","
                + prediction("s", "'street_address'", "A", "B", "C") + ","
                + prediction("s2", "'street_address'", "A", "B") + ","
                + prediction("e3", "'establishment'", "A", "B", "C") + ","
                + prediction("e4", "'establishment'", "A", "B", "C", "D") + ","
                + prediction("u", "'locality','political'", "A", "B", "C") + "]}"));

        // Seven predictions go in and five come out: s2, a street address with only two terms, and
        // u, a locality, are left out.
        assertEquals(5, places.size());
        // A route keeps terms one and two, dropping C, and r2 with two terms gets null as its
        // third element.
        assertArrayEquals(new String[]{"r", "A", "B"}, places.get(0));
        assertArrayEquals(new String[]{"r2", "A", null}, places.get(1));
        // A street address joins its first two terms with ", " and keeps the third apart.
        assertArrayEquals(new String[]{"s", "A, B", "C"}, places.get(2));
        // An establishment keeps its first term and joins the middle ones, dropping the last: e3
        // gives "B", and e4 gives "B, C" without D.
        assertArrayEquals(new String[]{"e3", "A", "B"}, places.get(3));
        assertArrayEquals(new String[]{"e4", "A", "B, C"}, places.get(4));
    }

    @Test
    public void placeDetailsAndGeocoding() throws Exception {
        HashMap<String, String> expected = new HashMap<String, String>();
        expected.put("number", "12");
        expected.put("street", "Calle Mayor");
        expected.put("city", "Madrid");
        expected.put("postalCode", "28013");
        expected.put("province", "Madrid");
        // a geocoding result without geometry still gives its address parts
        assertEquals(expected, parser.parseDetails(new JSONObject("{'results':[{" + COMPONENTS + "}]}")));
        // An empty results array gives an empty map, not null.
        assertTrue(parser.parseDetails(new JSONObject("{'results':[]}")).isEmpty());

        // Geometry adds the coordinates as strings with the same digits as the JSON numbers.
        expected.put("gpsLat", "40.4168");
        expected.put("gpsLon", "-3.7038");
        String place = "{'geometry':{'location':{'lat':40.4168,'lng':-3.7038}}," + COMPONENTS + "}";
        // parsePlaceDetails reads the single 'result' object, while parseDetails reads the first
        // element of 'results'; both must give the same map.
        assertEquals(expected, parser.parsePlaceDetails(new JSONObject("{'result':" + place + "}")));
        assertEquals(expected, parser.parseDetails(new JSONObject("{'results':[" + place + "]}")));
    }

    @Test
    public void spreedlyTransaction() throws Exception {
        // fingerprint is optional, every other field is required
        String fields = "'token':'T1','first_name':'Ana','last_name':'Gil','last_four_digits':'4242','month':3,'year':2027";
        assertEquals("T1", parser.parseSpreedlyTransaction(
                new JSONObject("{'transaction':{'payment_method':{" + fields + ",'card_type':'visa'}}}")).getToken());
        // Leaving out card_type alone is enough to get null instead of a partial object.
        assertNull(parser.parseSpreedlyTransaction(
                new JSONObject("{'transaction':{'payment_method':{" + fields + "}}}")));
    }
}
