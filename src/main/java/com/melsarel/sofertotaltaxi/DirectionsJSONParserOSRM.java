package com.melsarel.sofertotaltaxi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns an OSRM route reply into one point list per entry of "routes". Each point is a map with
 * "lat" and "lng" decoded from the route's encoded polyline "geometry" (precision 5).
 */
public class DirectionsJSONParserOSRM {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            routes.add(decodePoly(jRoutes.getJSONObject(i).getString("geometry")));
        }
        return routes;
    }

    /**
     * Each value is a zig-zag signed delta in 5-bit chunks, offset by 63; a chunk with 0x20 set
     * continues the value.
     */
    private List<HashMap<String, String>> decodePoly(String encoded) {
        List<HashMap<String, String>> poly = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] coord = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                coord[k] = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            }
            lat += coord[0];
            lng += coord[1];
            HashMap<String, String> point = new HashMap<>();
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            poly.add(point);
        }
        return poly;
    }
}
