// A stand-in for Google's Geocoding API v3 (GET /maps/api/geocode/json), written for this project's
// tests and start (not Google's service). It answers from the small gazetteer file
// stubserver/gazetteer.txt held in memory: address=... finds the entries whose names hold every
// word of the query, latlng=lat,lng gives the nearest entry.
package com.draveno.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Geocoder
{
  static class Entry
  {
    double lat, lng;
    String address;
    List<String> types;
    List<Object> components = new ArrayList<>();
    String text;
  }

  private final List<Entry> entries = new ArrayList<>();

  Geocoder(InputStream gazetteer) throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(gazetteer, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split("\t", -1);
      Entry e = new Entry();
      e.lat = Double.parseDouble(f[0]);
      e.lng = Double.parseDouble(f[1]);
      e.types = Arrays.asList(f[2].split(","));
      e.address = f[3];
      StringBuilder text = new StringBuilder(f[3]).append(' ').append(f[5]);
      for (String c : f[4].split(";")) {
        String[] part = c.split("=");
        e.components.add(Store.obj("long_name", part[1], "short_name", part[2], "types", Arrays.asList(part[0].split(","))));
        text.append(' ').append(part[1]).append(' ').append(part[2]);
      }
      e.text = text.toString().toLowerCase(Locale.ROOT);
      entries.add(e);
    }
  }

  /** The geocoding answer for address=... or latlng=...; an entry whose address begins with the query comes first. */
  Map<String, Object> geocode(String address, String latlng)
  {
    List<Entry> found = new ArrayList<>();
    if (address != null) {
      String query = address.trim().toLowerCase(Locale.ROOT);
      List<Entry> later = new ArrayList<>();
      for (Entry e : entries) {
        if (matches(e, query)) {
          (e.address.toLowerCase(Locale.ROOT).startsWith(query) ? found : later).add(e);
        }
      }
      found.addAll(later);
    } else if (latlng != null) {
      String[] ll = latlng.split(",");
      double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
      Entry nearest = null;
      for (Entry e : entries) {
        if (nearest == null || Store.metres(lat, lng, e.lat, e.lng) < Store.metres(lat, lng, nearest.lat, nearest.lng)) {
          nearest = e;
        }
      }
      // Reverse geocoding here gives only one result, the nearest gazetteer entry, whereas
      // Google's service can return several results for one point.
      found.add(nearest);
    } else {
      return Store.obj("status", "INVALID_REQUEST", "results", new ArrayList<>());
    }
    List<Object> results = new ArrayList<>();
    for (Entry e : found) {
      // Each result holds only address_components, formatted_address, geometry.location and types,
      // while Google's results also carry fields such as place_id, geometry.location_type and
      // geometry.viewport.
      results.add(Store.obj("address_components", e.components, "formatted_address", e.address,
          "geometry", Store.obj("location", Store.obj("lat", e.lat, "lng", e.lng)), "types", e.types));
    }
    return Store.obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
  }

  /** The first result for an address, for places that a check-in names without coordinates; or null. */
  Entry first(String address)
  {
    for (Entry e : entries) {
      if (matches(e, address.trim().toLowerCase(Locale.ROOT))) {
        return e;
      }
    }
    return null;
  }

  /** True when every word of the query that holds a letter occurs in the entry's names. */
  private static boolean matches(Entry e, String query)
  {
    boolean any = false;
    for (String word : query.split("[^\\p{L}\\p{N}]+")) {
      if (word.matches(".*\\p{L}.*")) {
        if (!e.text.contains(word)) {
          return false;
        }
        any = true;
      }
    }
    return any;
  }
}
