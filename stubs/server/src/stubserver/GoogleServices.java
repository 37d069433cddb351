// Replacement for the city's REST API, used by tests and the start example: the two Google web
// services the app calls, answered from the seed's street addresses —
//   /maps/api/place/autocomplete/json?input=..  (Places autocomplete; the app reads
//       predictions[].description, "street, city, ST, USA")
//   /maps/api/geocode/json?address=.. | latlng=lat,lng  (Geocoding, in the JSON shape that
//       geocoder-java's GeocodeResponse reads with LOWER_CASE_WITH_UNDERSCORES field names:
//       status, results[].formatted_address, address_components[].long_name/short_name/types,
//       geometry.location.lat/lng, geometry.location_type, geometry.viewport, types, partial_match)
// Forward geocoding matches the street part of the text against the seed addresses (or the city's
// name, answered with the city centre); reverse geocoding gives the nearest seed address for a point
// in or near the city.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubserver.Entities.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GoogleServices {

    private static final Map<String, String> ABBREVIATIONS = new HashMap<>();
    private static final Map<String, String> LONG_NAMES = new HashMap<>();

    static {
        String[][] pairs = {{"street", "st"}, {"avenue", "ave"}, {"road", "rd"}, {"drive", "dr"},
            {"boulevard", "blvd"}, {"lane", "ln"}, {"court", "ct"}, {"place", "pl"}, {"parkway", "pkwy"},
            {"highway", "hwy"}, {"circle", "cir"}, {"terrace", "ter"}, {"north", "n"}, {"south", "s"},
            {"east", "e"}, {"west", "w"}};
        for (String[] p : pairs) {
            ABBREVIATIONS.put(p[0], p[1]);
            LONG_NAMES.put(p[1], Character.toUpperCase(p[0].charAt(0)) + p[0].substring(1));
        }
    }

    /** Degrees around the city's box in which reverse geocoding still answers. */
    private static final double REVERSE_MARGIN = 0.02;

    private final CityState s;

    GoogleServices(CityState state) {
        this.s = state;
    }

    // =====================================================================================
    // Place autocomplete
    // =====================================================================================

    JsonObject autocomplete(Params p) {
        // This stub never checks for an API key and so never answers REQUEST_DENIED, unlike
        // Google's Places autocomplete service, which refuses calls without a valid key. Its
        // predictions come only from the city's name and the seed addresses, not from any wider
        // place data.
        JsonObject out = new JsonObject();
        JsonArray predictions = new JsonArray();
        out.add("predictions", predictions);
        String input = p.text("input");
        if (input.isEmpty()) {
            out.addProperty("status", "INVALID_REQUEST");
            out.addProperty("error_message", "The input parameter is missing");
            return out;
        }
        double[] bias = null;
        String location = p.text("location");
        if (location.contains(",")) {
            try {
                String[] ll = location.split(",");
                bias = new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
            } catch (NumberFormatException e) {
                bias = null;
            }
        }
        List<String[]> candidates = new ArrayList<>(); // {description, main text, kind, lat, lon}
        synchronized (s) {
            String cityLine = s.cityName + ", " + s.stateCode + ", " + countryShort();
            if (matchesInput(cityLine, input)) {
                candidates.add(new String[] {cityLine, s.cityName, "locality", String.valueOf(s.cityLat),
                        String.valueOf(s.cityLon)});
            }
            for (Address a : s.addresses) {
                String description = a.street + ", " + cityLine;
                if (matchesInput(description, input)) {
                    candidates.add(new String[] {description, a.street, "street", String.valueOf(a.lat),
                            String.valueOf(a.lon)});
                }
            }
        }
        final String lowerInput = input.toLowerCase(Locale.ROOT);
        final double[] point = bias;
        candidates.sort((x, y) -> {
            boolean px = x[0].toLowerCase(Locale.ROOT).startsWith(lowerInput);
            boolean py = y[0].toLowerCase(Locale.ROOT).startsWith(lowerInput);
            if (px != py) {
                return px ? -1 : 1;
            }
            if (point != null) {
                return Double.compare(CityState.miles(point[0], point[1], Double.parseDouble(x[3]),
                        Double.parseDouble(x[4])), CityState.miles(point[0], point[1], Double.parseDouble(y[3]),
                        Double.parseDouble(y[4])));
            }
            return 0;
        });
        int n = 0;
        for (String[] c : candidates) {
            if (n++ >= 5) {
                break;
            }
            predictions.add(prediction(c[0], c[1], c[2], input));
        }
        out.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        return out;
    }

    private String countryShort() {
        return "US".equalsIgnoreCase(s.countryCode) ? "USA" : s.country;
    }

    /** Every word typed must start a word of the description (the last one may be partial). */
    private static boolean matchesInput(String description, String input) {
        List<String> words = tokens(description);
        List<String> typed = tokens(input);
        if (typed.isEmpty()) {
            return false;
        }
        if (description.toLowerCase(Locale.ROOT).contains(input.trim().toLowerCase(Locale.ROOT))) {
            return true;
        }
        for (String t : typed) {
            boolean found = false;
            for (String w : words) {
                if (w.startsWith(t)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private JsonObject prediction(String description, String mainText, String kind, String input) {
        JsonObject o = new JsonObject();
        o.addProperty("description", description);
        String id = "seed-" + Integer.toHexString(description.hashCode());
        o.addProperty("place_id", id);
        o.addProperty("reference", id);
        o.addProperty("id", id);
        JsonArray matched = new JsonArray();
        int at = description.toLowerCase(Locale.ROOT).indexOf(input.trim().toLowerCase(Locale.ROOT));
        if (at >= 0) {
            JsonObject m = new JsonObject();
            m.addProperty("offset", at);
            m.addProperty("length", input.trim().length());
            matched.add(m);
        }
        o.add("matched_substrings", matched);
        JsonArray terms = new JsonArray();
        int offset = 0;
        for (String part : description.split(", ")) {
            JsonObject t = new JsonObject();
            t.addProperty("offset", offset);
            t.addProperty("value", part);
            terms.add(t);
            offset += part.length() + 2;
        }
        o.add("terms", terms);
        JsonArray types = new JsonArray();
        if (kind.equals("locality")) {
            types.add("locality");
            types.add("political");
        } else {
            types.add("street_address");
        }
        types.add("geocode");
        o.add("types", types);
        JsonObject formatting = new JsonObject();
        formatting.addProperty("main_text", mainText);
        formatting.addProperty("secondary_text", description.substring(Math.min(description.length(),
                mainText.length() + 2)));
        o.add("structured_formatting", formatting);
        return o;
    }

    // =====================================================================================
    // Geocoding
    // =====================================================================================

    JsonObject geocode(Params p) {
        // As with autocomplete, no key is required here, whereas Google's Geocoding API answers
        // REQUEST_DENIED when the key is missing or invalid.
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        out.add("results", results);
        synchronized (s) {
            if (p.has("latlng")) {
                String[] ll = p.text("latlng").split(",");
                double lat;
                double lon;
                try {
                    lat = Double.parseDouble(ll[0].trim());
                    lon = Double.parseDouble(ll[1].trim());
                } catch (RuntimeException e) {
                    out.addProperty("status", "INVALID_REQUEST");
                    return out;
                }
                Address nearest = null;
                double best = Double.MAX_VALUE;
                // Outside the city's box widened by REVERSE_MARGIN degrees on each side, no result
                // is added and the reply is ZERO_RESULTS. Google's reverse geocoding answers for
                // points anywhere it has map data. Inside the box this stub gives only the nearest
                // seed address plus the city, where Google returns a longer list of results.
                boolean near = lat >= s.south - REVERSE_MARGIN && lat <= s.north + REVERSE_MARGIN
                        && lon >= s.west - REVERSE_MARGIN && lon <= s.east + REVERSE_MARGIN;
                if (near) {
                    for (Address a : s.addresses) {
                        double d = CityState.miles(lat, lon, a.lat, a.lon);
                        if (d < best) {
                            best = d;
                            nearest = a;
                        }
                    }
                }
                if (nearest != null) {
                    results.add(addressResult(nearest, false));
                    results.add(cityResult(false));
                }
            } else if (p.has("address")) {
                String text = p.text("address");
                List<Address> found = forward(text);
                for (Address a : found) {
                    results.add(addressResult(a, found.size() > 1 || !exact(a, text)));
                }
                if (found.isEmpty() && namesCity(text)) {
                    results.add(cityResult(false));
                }
            } else {
                out.addProperty("status", "INVALID_REQUEST");
                out.addProperty("error_message", "Missing the address or latlng parameter");
                return out;
            }
        }
        out.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return out;
    }

    /** Lower-case words, punctuation removed, long street words shortened ("Street" → "st"). */
    private static List<String> tokens(String text) {
        List<String> list = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim().split("\\s+")) {
            if (w.isEmpty()) {
                continue;
            }
            list.add(ABBREVIATIONS.getOrDefault(w, w));
        }
        return list;
    }

    private boolean namesCity(String text) {
        List<String> t = tokens(text.split(",")[0]);
        return !t.isEmpty() && t.equals(tokens(s.cityName));
    }

    private boolean exact(Address a, String text) {
        return tokens(text.split(",")[0]).equals(tokens(a.street));
    }

    /** Seed addresses whose street matches the street part of the text, best first. */
    private List<Address> forward(String text) {
        String[] parts = text.split(",");
        List<String> street = tokens(parts[0]);
        List<Address> found = new ArrayList<>();
        if (street.isEmpty()) {
            return found;
        }
        // Any further part must be about this city (its name, state, county, country or a zip code).
        List<String> allowed = new ArrayList<>();
        allowed.addAll(tokens(s.cityName));
        allowed.addAll(tokens(s.stateCode));
        allowed.addAll(tokens(s.stateName));
        allowed.addAll(tokens(s.county));
        allowed.addAll(tokens(s.country));
        allowed.addAll(Arrays.asList("us", "usa", "county"));
        for (int i = 1; i < parts.length; i++) {
            for (String t : tokens(parts[i])) {
                // Any part after the first comma that is neither a five- or nine-digit zip code
                // nor a word from the allowed list ends the search with an empty list. For
                // example, "101 W 5th St, Springfield" with a different city name gives
                // ZERO_RESULTS here, where Google would geocode that other place.
                if (!t.matches("\\d{5}(\\d{4})?") && !allowed.contains(t)) {
                    return found;
                }
            }
        }
        List<int[]> scores = new ArrayList<>();
        for (int i = 0; i < s.addresses.size(); i++) {
            Address a = s.addresses.get(i);
            List<String> words = tokens(a.street);
            boolean numberGiven = street.get(0).matches("\\d+");
            if (numberGiven && !street.get(0).equals(words.get(0))) {
                continue;
            }
            int exactWords = 0;
            boolean all = true;
            for (int k = 0; k < street.size(); k++) {
                String t = street.get(k);
                boolean last = k == street.size() - 1;
                if (words.contains(t)) {
                    exactWords++;
                } else if (!(last && words.stream().anyMatch(w -> w.startsWith(t)))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                scores.add(new int[] {i, exactWords * 10 - Math.abs(words.size() - street.size())});
            }
        }
        scores.sort((x, y) -> Integer.compare(y[1], x[1]));
        for (int[] sc : scores) {
            if (found.size() >= 5) {
                break;
            }
            found.add(s.addresses.get(sc[0]));
        }
        return found;
    }

    private static String longRoute(String shortRoute) {
        StringBuilder b = new StringBuilder();
        for (String w : shortRoute.split(" ")) {
            String l = LONG_NAMES.get(w.toLowerCase(Locale.ROOT));
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(l != null ? l : w);
        }
        return b.toString();
    }

    private String formatted(Address a) {
        return a.street + ", " + s.cityName + ", " + s.stateCode + " " + a.zipcode + ", " + countryShort();
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray t = new JsonArray();
        for (String type : types) {
            t.add(type);
        }
        c.add("types", t);
        return c;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    private static JsonObject box(double south, double west, double north, double east) {
        JsonObject o = new JsonObject();
        o.add("northeast", latLng(north, east));
        o.add("southwest", latLng(south, west));
        return o;
    }

    private void addAreaComponents(JsonArray components, String zip) {
        components.add(component(s.cityName, s.cityName, "locality", "political"));
        if (!s.county.isEmpty()) {
            components.add(component(s.county, s.county, "administrative_area_level_2", "political"));
        }
        components.add(component(s.stateName, s.stateCode, "administrative_area_level_1", "political"));
        components.add(component(s.country, s.countryCode, "country", "political"));
        if (zip != null && !zip.isEmpty()) {
            components.add(component(zip, zip, "postal_code"));
        }
    }

    private JsonObject addressResult(Address a, boolean partial) {
        JsonObject r = new JsonObject();
        JsonArray components = new JsonArray();
        String street = a.street;
        int space = street.indexOf(' ');
        String number = space > 0 && street.substring(0, space).matches("\\d+[A-Za-z]?") ? street.substring(0, space)
                : null;
        String route = number == null ? street : street.substring(space + 1);
        if (number != null) {
            components.add(component(number, number, "street_number"));
        }
        components.add(component(longRoute(route), route, "route"));
        addAreaComponents(components, a.zipcode);
        r.add("address_components", components);
        r.addProperty("formatted_address", formatted(a));
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(a.lat, a.lon));
        // Every seed address is reported as ROOFTOP, while Google picks ROOFTOP,
        // RANGE_INTERPOLATED, GEOMETRIC_CENTER or APPROXIMATE according to how precise the match
        // is.
        geometry.addProperty("location_type", "ROOFTOP");
        geometry.add("viewport", box(a.lat - 0.00135, a.lon - 0.00135, a.lat + 0.00135, a.lon + 0.00135));
        r.add("geometry", geometry);
        r.addProperty("place_id", "seed-" + Integer.toHexString(a.street.hashCode()));
        JsonArray types = new JsonArray();
        types.add(number != null ? "street_address" : "route");
        r.add("types", types);
        if (partial) {
            r.addProperty("partial_match", true);
        }
        return r;
    }

    private JsonObject cityResult(boolean partial) {
        JsonObject r = new JsonObject();
        JsonArray components = new JsonArray();
        addAreaComponents(components, null);
        r.add("address_components", components);
        r.addProperty("formatted_address", s.cityName + ", " + s.stateCode + ", " + countryShort());
        JsonObject geometry = new JsonObject();
        geometry.add("location", latLng(s.cityLat, s.cityLon));
        geometry.addProperty("location_type", "APPROXIMATE");
        geometry.add("viewport", box(s.south, s.west, s.north, s.east));
        geometry.add("bounds", box(s.south, s.west, s.north, s.east));
        r.add("geometry", geometry);
        r.addProperty("place_id", "seed-city-" + s.spaceId);
        JsonArray types = new JsonArray();
        types.add("locality");
        types.add("political");
        r.add("types", types);
        if (partial) {
            r.addProperty("partial_match", true);
        }
        return r;
    }
}
