// A stand-in for the app's REST server, written for this project's tests and start (not the real
// server). This file holds its data in memory: accounts, places, stream items (statuses, photos,
// check-ins), albums, favorites, followships, the name tables of the client's
// enumerations, and the JSON form of each object as the client parses it.
package com.draveno.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store
{
  // Name tables, indexed by the client's ids; null = no such id.
  static final String[] USER_TYPE = {null, "user", "business", "group", "group_admin", "anonymouse", null, null, null, null, "system_admin"};
  static final String[] STREAM_TYPE = {null, "status", "photo", "news", "deal", "review", "discussion", "event", "sale", "housing", "job",
      "restaurant", "service", "entertainment", "fashion", "making_friend", "transportation", "travel", "question_answer", "survey", "science",
      "checkin", "technology", "art", "life", "health", "sport", "social", "business"};
  static final String[] PLACE_TYPE = {"unknown", "country", "state", "subregion", "city", "district", "street", "intersection", "address", "premise"};
  static final String[] PLACE_CATEGORY = {"all_category", "food", "shopping", "hotel", "travel", "entertainment", "education", "health", "business",
      "goverment", "art", "transportation", "relax", "sport", "residence", "street"};
  static final String[] PHOTO_CATEGORY = {"unknown", "people", "travel", "life", "fashion", "entertainment", "social", "food", "natural", "animal",
      "building", "business", "beauty", "art", "sport", "housing"};
  static final String[] PRIVACY = {"private", "public", "follower", "following", "mutual", null, null, null, "truested_friend", "password"};
  static final String[] RADIUS = {null, "exact", "close", "block", "neighbor", "district", "city", "metro", "state", "region"};
  static final int[] RADIUS_METRES = {200, 0, 20, 200, 1000, 5000, 10000, 50000, 250000, 500000};
  /** Intents 21, 22, 23 by name; the opinions opinion1..opinion5 (252..256) count in OPINION_COUNTER. */
  static final String[] INTENT = {"forward_status", "reply_to_status", "reply_to_user"};
  static final String[] OPINION_COUNTER = {"dislike_count", "passby_count", "like_count", "cool_count", "awesome_count"};

  static int id(String[] table, String name)
  {
    for (int i = 0; name != null && i < table.length; i++) {
      if (name.equalsIgnoreCase(table[i])) {
        return i;
      }
    }
    return -1;
  }

  static String name(String[] table, int id)
  {
    return id >= 0 && id < table.length ? table[id] : null;
  }

  static class User
  {
    int uid;
    int type = 1;
    String name, email, password, language = "en";
    String fullname = "", bio, sex = "unknown", homepage, marry = "unknown", placeReside, placeBorn, avatarUrl;
    long birthday, created;
    int credit, activity, badges;
  }

  static class Place
  {
    String puid, name, address, city, street, district, zipcode, state, country;
    int scope, category;
    double lng, lat;
    long created;
    boolean famous;
    final int[] opinions = new int[5];
  }

  /** A stream item: a status, a photo status (photoUrl set) or a check-in (objectType "checkin"). */
  static class Item
  {
    long sid, created;
    int uid, action, toUid, albumId, views;
    String objectType, text, source, puid, toUserName, photoUrl;
    long toSid, toRootSid;
    double lng, lat;
    boolean located;
    final int[] opinions = new int[5];

    boolean isCheckin()
    {
      return "checkin".equals(objectType);
    }
  }

  static class Album
  {
    int aid, uid, category, privacy = 1;
    String name, caption, password;
    long created;
  }

  /** A followship (uid follows target) or a favorite status (target = sid) or place (key = puid). */
  static class Link
  {
    int uid;
    long target;
    String key, name;
    long time;
  }

  final Map<Integer, User> users = new LinkedHashMap<>();
  final Map<String, Place> places = new LinkedHashMap<>();
  final List<Item> items = new ArrayList<>();
  final Map<Integer, Album> albums = new LinkedHashMap<>();
  final List<Link> follows = new ArrayList<>();
  final List<Link> statusFavorites = new ArrayList<>();
  final List<Link> placeFavorites = new ArrayList<>();
  int nextUid = 1, nextAid = 1, nextImage = 1;
  long nextSid = 1;
  private long lastTime;
  private final String base;

  Store(String base, InputStream seed) throws IOException
  {
    this.base = base;
    BufferedReader in = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split("\t", -1);
      Place p = new Place();
      p.puid = f[0];
      p.scope = Math.max(0, id(PLACE_TYPE, f[1]));
      p.category = Math.max(0, id(PLACE_CATEGORY, f[2]));
      p.famous = "1".equals(f[3]);
      p.name = f[4];
      p.lng = Double.parseDouble(f[5]);
      p.lat = Double.parseDouble(f[6]);
      p.city = f[7];
      p.address = f[8];
      p.country = f[9];
      p.created = now();
      places.put(p.puid, p);
    }
  }

  /** The clock: milliseconds, strictly increasing, so that time cursors never tie. */
  long now()
  {
    lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    return lastTime;
  }

  User user(long uid)
  {
    return users.get((int) uid);
  }

  User userByName(String name)
  {
    for (User u : users.values()) {
      if (u.name.equalsIgnoreCase(name)) {
        return u;
      }
    }
    return null;
  }

  Item item(long sid)
  {
    for (Item i : items) {
      if (i.sid == sid) {
        return i;
      }
    }
    return null;
  }

  static Link find(List<Link> links, int uid, long target, String key)
  {
    for (Link l : links) {
      if (l.uid == uid && l.target == target && (key == null || key.equals(l.key))) {
        return l;
      }
    }
    return null;
  }

  boolean follows(User a, User b)
  {
    return a != null && b != null && find(follows, a.uid, b.uid, null) != null;
  }

  /** The relationship of the viewer to u, by the client's friendship names. */
  String friendship(User viewer, User u)
  {
    if (viewer == null) {
      return "none";
    }
    if (viewer.uid == u.uid) {
      return "self";
    }
    boolean following = follows(viewer, u), followed = follows(u, viewer);
    return following && followed ? "friend" : following ? "following" : followed ? "followed" : "none";
  }

  /** The user with most check-ins at the place (the first to reach that number on a tie), or 0. */
  int mayor(Place p)
  {
    Map<Integer, Integer> counts = new HashMap<>();
    int mayor = 0, best = 0;
    for (Item i : items) {
      if (i.isCheckin() && p.puid.equals(i.puid)) {
        int n = counts.merge(i.uid, 1, Integer::sum);
        if (n > best) {
          best = n;
          mayor = i.uid;
        }
      }
    }
    return mayor;
  }

  /** The place of the user's latest item that has one, or null. */
  Place lastPlace(User u)
  {
    for (int k = items.size() - 1; k >= 0; k--) {
      Item i = items.get(k);
      if (i.uid == u.uid && i.puid != null) {
        return places.get(i.puid);
      }
    }
    return null;
  }

  /** The user's latest status or photo (no check-in), or null. */
  Item lastStatus(User u)
  {
    for (int k = items.size() - 1; k >= 0; k--) {
      Item i = items.get(k);
      if (i.uid == u.uid && !i.isCheckin()) {
        return i;
      }
    }
    return null;
  }

  static double metres(double lat1, double lng1, double lat2, double lng2)
  {
    double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  // ---- JSON forms (maps and lists, written out by StubServer.json) ----

  /** A JSON object from key/value pairs; null values are left out. */
  static Map<String, Object> obj(Object... keyValues)
  {
    Map<String, Object> o = new LinkedHashMap<>();
    for (int k = 0; k < keyValues.length; k += 2) {
      if (keyValues[k + 1] != null) {
        o.put((String) keyValues[k], keyValues[k + 1]);
      }
    }
    return o;
  }

  String url(String path)
  {
    return path == null ? null : base + path;
  }

  Map<String, Object> userJson(User u, User viewer)
  {
    int followers = 0, following = 0, favoritePlaces = 0, statuses = 0, photos = 0, mayors = 0, albumCount = 0;
    for (Link l : follows) {
      followers += l.target == u.uid ? 1 : 0;
      following += l.uid == u.uid ? 1 : 0;
    }
    for (Link l : placeFavorites) {
      favoritePlaces += l.uid == u.uid ? 1 : 0;
    }
    for (Item i : items) {
      if (i.uid == u.uid && !i.isCheckin()) {
        if (i.photoUrl != null) {
          photos++;
        } else {
          statuses++;
        }
      }
    }
    for (Place p : places.values()) {
      mayors += mayor(p) == u.uid ? 1 : 0;
    }
    for (Album a : albums.values()) {
      albumCount += a.uid == u.uid ? 1 : 0;
    }
    return obj("id", u.uid, "type", name(USER_TYPE, u.type), "name", u.name, "avatar_url", url(u.avatarUrl),
        "friendship", friendship(viewer, u), "is_public", 1, "fullname", u.fullname, "bio", u.bio, "sex", u.sex,
        "homepage", u.homepage, "marry", u.marry, "birthday", u.birthday, "place_reside", u.placeReside, "place_born", u.placeBorn,
        "follower_count", followers, "following_user_count", following, "following_place_count", favoritePlaces,
        "status_count", statuses, "photo_count", photos, "mayor_count", mayors, "credit", u.credit, "activity", u.activity,
        "album_count", albumCount);
  }

  int popularity(User u)
  {
    int n = 0;
    for (Link l : follows) {
      n += l.target == u.uid ? 2 : 0;
    }
    for (Item i : items) {
      n += i.uid == u.uid ? i.opinions[2] + i.opinions[3] + i.opinions[4] : 0;
    }
    return n;
  }

  Map<String, Object> placeJson(Place p)
  {
    int checkins = 0, statuses = 0, photos = 0, topics = 0, favorites = 0;
    List<Integer> visitors = new ArrayList<>();
    for (Item i : items) {
      if (p.puid.equals(i.puid)) {
        if (i.isCheckin()) {
          checkins++;
          if (!visitors.contains(i.uid)) {
            visitors.add(i.uid);
          }
        } else if (i.photoUrl != null) {
          photos++;
        } else {
          statuses++;
          topics += i.toSid == 0 ? 1 : 0;
        }
      }
    }
    for (Link l : placeFavorites) {
      favorites += p.puid.equals(l.key) ? 1 : 0;
    }
    int[] o = p.opinions;
    return obj("id", p.puid, "scope", name(PLACE_TYPE, p.scope), "category", name(PLACE_CATEGORY, p.category),
        "longitude", p.lng, "latitude", p.lat, "address", p.address, "city", p.city, "name", p.name,
        "checkin_count", checkins, "status_count", statuses, "photo_count", photos, "favorite_count", favorites,
        "visit_count", visitors.size(), "topic_count", topics,
        "popularity", checkins + statuses + photos + 2 * favorites + o[2] + o[3] + o[4],
        "dislike_count", o[0], "like_count", o[2], "passby_count", o[1], "cool_count", o[3], "awesome_count", o[4]);
  }

  Map<String, Object> itemJson(Item i, User viewer)
  {
    int comments = 0, forwards = 0, favorited = 0;
    for (Item r : items) {
      if (r.toSid == i.sid) {
        if (r.action == 21) {
          forwards++;
        } else {
          comments++;
        }
      }
    }
    for (Link l : statusFavorites) {
      favorited += l.target == i.sid ? 1 : 0;
    }
    int[] o = i.opinions;
    Album album = albums.get(i.albumId);
    Place place = i.puid == null ? null : places.get(i.puid);
    return obj("id", i.sid, "object_type", i.objectType, "action", i.action > 0 ? INTENT[i.action - 21] : null, "text", i.text,
        "created_at_ts", i.created, "source", i.source, "user", userJson(user(i.uid), viewer),
        "place", place == null ? null : placeJson(place), "place_public", true,
        "to_user_id", i.toUid > 0 ? i.toUid : null, "to_user_name", i.toUserName,
        "to_status_id", i.toSid > 0 ? i.toSid : null, "to_root_sid", i.toRootSid > 0 ? i.toRootSid : null,
        "view_count", i.views, "comment_count", comments, "favorited_count", favorited, "forwarded_count", forwards,
        "like_count", o[2], "dislike_count", o[0], "passby_count", o[1], "cool_count", o[3], "awesome_count", o[4],
        "popularity", o[2] + o[3] + o[4] + comments + forwards + favorited,
        "photo_url", url(i.photoUrl), "album_id", album == null ? null : album.aid, "album", album == null ? null : album.name);
  }

  Map<String, Object> albumJson(Album a)
  {
    int photos = 0;
    long updated = a.created;
    String cover = null;
    for (Item i : items) {
      if (i.albumId == a.aid) {
        photos++;
        updated = i.created;
        cover = i.photoUrl;
      }
    }
    return obj("id", a.aid, "name", a.name, "category", name(PHOTO_CATEGORY, a.category), "uid", a.uid, "caption", a.caption,
        "cover_url", url(cover), "privacy", name(PRIVACY, a.privacy), "photo_count", photos, "created_at_ts", a.created,
        "updated_at_ts", updated, "view_count", 0, "comment_count", 0, "favorited_count", 0, "forwarded_count", 0,
        "like_count", 0, "dislike_count", 0, "cool_count", 0, "awesome_count", 0, "popularity", 0);
  }

  /** Adds the flat statistics keys of the user at the place (everywhere when place is null). */
  Map<String, Object> stats(Map<String, Object> o, User u, Place p)
  {
    int checkins = 0, statuses = 0, photos = 0;
    long lastCheckin = 0;
    for (Item i : items) {
      if (i.uid == u.uid && (p == null || p.puid.equals(i.puid))) {
        if (i.isCheckin()) {
          checkins++;
          lastCheckin = i.created;
        } else if (i.photoUrl != null) {
          photos++;
        } else {
          statuses++;
        }
      }
    }
    o.putAll(obj("checkin_count", checkins, "status_count", statuses, "photo_count", photos, "badge_count", u.badges,
        "treasure_count", 0, "activity", u.activity, "popularity", popularity(u), "credit", u.credit,
        "checkin_at_ts", lastCheckin > 0 ? lastCheckin : null));
    return o;
  }

  /** A UserCTO row: the user, a place (default: the user's last one), the latest status and statistics. */
  Map<String, Object> userCto(User u, User viewer, Place p, long created)
  {
    Place place = p != null ? p : lastPlace(u);
    Item status = lastStatus(u);
    return stats(obj("user", userJson(u, viewer), "place", place == null ? null : placeJson(place),
        "status", status == null ? null : itemJson(status, viewer), "created_at_ts", created), u, p);
  }

  /** A PlaceCTO row: the place, the user's name for it and the user's statistics there. */
  Map<String, Object> placeCto(Place p, User u, String name, long created)
  {
    return stats(obj("place", placeJson(p), "name", name != null ? name : p.name, "created_at_ts", created), u, p);
  }
}
