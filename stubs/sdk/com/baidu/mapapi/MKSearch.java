// Stands in for the Baidu map SDK class com.baidu.mapapi.MKSearch: a place and address search service. Searches the
// places of the class path resource /baidu_places.json (Baidu coordinates) and answers later on the main thread.
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

public class MKSearch {
    /** iError when nothing matches. */
    private static final int ERROR_NOT_FOUND = 100;
    /** onGetPoiResult's type: a list of places. */
    private static final int TYPE_POI_LIST = 0;
    /** A reverse geocode names the nearest place within this many metres. */
    private static final float ADDRESS_RANGE = 10000;

    private static List<Place> places;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKSearchListener listener;
    /** All hits of the last place search, paged by goToPoiPage. */
    private List<MKPoiInfo> found = new ArrayList<MKPoiInfo>();

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    /** Answers with point and the address and city of the nearest place. */
    public int reverseGeocode(GeoPoint point) {
        Place nearest = null;
        float best = ADDRESS_RANGE;
        for (Place place : places()) {
            float d = distance(point, place.poi.pt);
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        postAddr(nearest == null ? null : addrInfo(nearest, point));
        return 0;
    }

    /** Answers with the first place (of city, when given) whose address or name holds the text, or whose address the text holds. */
    public int geocode(String address, String city) {
        for (Place place : places()) {
            boolean inCity = city.length() == 0 || place.city.contains(city);
            if (inCity && ((place.city + place.poi.address).contains(address) || place.poi.name.contains(address) || address.contains(place.poi.address))) {
                postAddr(addrInfo(place, place.poi.pt));
                return 0;
            }
        }
        postAddr(null);
        return 0;
    }

    /** Places named by key or of category key within radius metres of center, nearest first. */
    public int poiSearchNearBy(String key, final GeoPoint center, int radius) {
        List<Place> hits = new ArrayList<Place>();
        for (Place place : places()) {
            if (place.matches(key) && distance(center, place.poi.pt) <= radius) {
                hits.add(place);
            }
        }
        Collections.sort(hits, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Float.compare(distance(center, a.poi.pt), distance(center, b.poi.pt));
            }
        });
        found = new ArrayList<MKPoiInfo>();
        for (Place place : hits) {
            found.add(place.poi);
        }
        postPage(0);
        return 0;
    }

    /** Places of city named by key or of category key. */
    public int poiSearchInCity(String city, String key) {
        found = new ArrayList<MKPoiInfo>();
        for (Place place : places()) {
            if (place.city.contains(city) && place.matches(key)) {
                found.add(place.poi);
            }
        }
        postPage(0);
        return 0;
    }

    /** Answers with page index (from 0) of the last place search; false when there is no such page. */
    public boolean goToPoiPage(int index) {
        if (index < 0 || index * MKPoiResult.PAGE_SIZE >= found.size()) {
            return false;
        }
        postPage(index);
        return true;
    }

    private void postPage(int index) {
        final MKPoiResult result = found.isEmpty() ? null : new MKPoiResult(found, index);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetPoiResult(result, TYPE_POI_LIST, result == null ? ERROR_NOT_FOUND : 0);
            }
        });
    }

    private void postAddr(final MKAddrInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetAddrResult(info, info == null ? ERROR_NOT_FOUND : 0);
            }
        });
    }

    private static MKAddrInfo addrInfo(Place place, GeoPoint point) {
        MKAddrInfo info = new MKAddrInfo();
        info.geoPt = point;
        info.strAddr = place.city + place.poi.address;
        info.addressComponents = new MKAddrInfo.AddrComp();
        info.addressComponents.city = place.city;
        return info;
    }

    private static float distance(GeoPoint a, GeoPoint b) {
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitudeE6() / 1E6, a.getLongitudeE6() / 1E6, b.getLatitudeE6() / 1E6, b.getLongitudeE6() / 1E6, result);
        return result[0];
    }

    private static List<Place> places() {
        if (places == null) {
            List<Place> list = new ArrayList<Place>();
            try {
                InputStream in = MKSearch.class.getResourceAsStream("/baidu_places.json");
                JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                in.close();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Place(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                throw new RuntimeException("baidu_places.json", e);
            }
            places = list;
        }
        return places;
    }

    private static class Place {
        final MKPoiInfo poi = new MKPoiInfo();
        final String city;
        final String category;

        Place(JSONObject json) throws JSONException {
            poi.uid = json.getString("uid");
            poi.name = json.getString("name");
            poi.address = json.getString("address");
            poi.phoneNum = json.getString("phone");
            poi.pt = new GeoPoint((int) Math.round(json.getDouble("lat") * 1E6), (int) Math.round(json.getDouble("lng") * 1E6));
            city = json.getString("city");
            category = json.getString("category");
        }

        boolean matches(String key) {
            return poi.name.contains(key) || category.equals(key);
        }
    }
}
