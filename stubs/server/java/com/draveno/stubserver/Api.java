// A stand-in for the app's REST server, written for this project's tests and start (not the real
// server). This file answers each endpoint that the app's WAO classes call, and the geocoder, from
// the data that Store holds in memory and the request; errors are thrown as ApiError and sent as
// 400 + ErrorTO JSON.
package com.draveno.stubserver;

import com.draveno.stubserver.Store.Album;
import com.draveno.stubserver.Store.Item;
import com.draveno.stubserver.Store.Link;
import com.draveno.stubserver.Store.Place;
import com.draveno.stubserver.Store.User;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

class Api
{
  static final int MAX_PHOTO_BYTES = 2 * 1024 * 1024;
  static final int MAX_TEXT = 1000;
  /** The paths answered without credentials. */
  static final List<String> OPEN = Arrays.asList("/v1/account/create.json", "/maps/api/geocode/json");

  /** A request: its parameters (query, form or multipart text parts), the uploaded "photo" and the authenticated user. */
  static class Req
  {
    final Map<String, String> p = new HashMap<>();
    byte[] file;
    User me;

    String str(String key)
    {
      String v = p.get(key);
      return v == null || v.isEmpty() ? null : v;
    }

    long num(String key)
    {
      try {
        return str(key) == null ? 0 : Long.parseLong(str(key).trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    double dbl(String key)
    {
      return str(key) == null ? 0 : Double.parseDouble(str(key).trim());
    }

    boolean has(String key)
    {
      return p.containsKey(key);
    }
  }

  static class ApiError extends RuntimeException
  {
    final int code;

    ApiError(int code, String message)
    {
      super(message);
      this.code = code;
    }
  }

  interface Route
  {
    Object run(Req r) throws IOException;
  }

  final Map<String, Route> routes = new HashMap<>();
  private final Store s;
  private final Geocoder geo;
  private final Images images;

  Api(Store store, Geocoder geocoder, Images imageStore)
  {
    s = store;
    geo = geocoder;
    images = imageStore;
    routes.put("/v1/account/create.json", this::createAccount);
    routes.put("/v1/account/login.json", r -> s.userJson(r.me, r.me));
    routes.put("/v1/account/user_profile.json", r -> s.userJson(r.me, r.me));
    routes.put("/v1/account/update_user_profile.json", this::updateProfile);
    routes.put("/v1/account/update_user_avatar.json", this::updateAvatar);
    routes.put("/v1/user/album_create.json", this::createAlbum);
    routes.put("/v1/user/album_timeline.json", this::albumTimeline);
    routes.put("/v1/user/photo_timeline.json", this::photoTimeline);
    routes.put("/v1/place/show.json", this::showPlace);
    routes.put("/v1/place/stream_timeline.json", this::placeStream);
    routes.put("/v1/place/checkin_users.json", this::checkinUsers);
    routes.put("/v1/place/favorite_users.json", this::favoriteUsers);
    routes.put("/v1/place/checkin_places.json", r -> checkinPlaces(r, false));
    routes.put("/v1/place/favorite_places.json", this::favoritePlaces);
    routes.put("/v1/place/nearby_places.json", this::nearbyPlaces);
    routes.put("/v1/place/favorite.json", this::favoritePlace);
    routes.put("/v1/place/mayor_places.json", r -> checkinPlaces(r, true));
    routes.put("/v1/place/famous_cities.json", this::famousCities);
    routes.put("/v1/place/checkin.json", this::checkin);
    routes.put("/v1/user/opinion_create.json", this::opinion);
    routes.put("/v1/status/favorite_create.json", this::favoriteStatus);
    routes.put("/v1/status/response.json", this::responses);
    routes.put("/v1/status/favorite_timeline.json", this::favoriteTimeline);
    routes.put("/v1/status/photoupdate.json", this::postPhoto);
    routes.put("/v1/status/update.json", this::postStatus);
    routes.put("/v1/stream/show.json", this::showStream);
    routes.put("/v1/stream/follow_timeline.json", r -> itemRows(r, ordered(r, i -> i.uid == r.me.uid || s.follows(r.me, s.user(i.uid)))));
    routes.put("/v1/stream/user_timeline.json", this::userTimeline);
    routes.put("/v1/stream/public_timeline.json", this::publicTimeline);
    routes.put("/v1/user/show.json", r -> s.userCto(subject(r), r.me, null, subject(r).created));
    routes.put("/v1/user/public_users.json", this::publicUsers);
    routes.put("/v1/user/follow.json", this::follow);
    routes.put("/v1/user/following_users.json", r -> followList(r, false));
    routes.put("/v1/user/followers.json", r -> followList(r, true));
    routes.put("/maps/api/geocode/json", r -> geo.geocode(r.str("address"), r.str("latlng")));
  }

  static ApiError err(int code, String message)
  {
    return new ApiError(code, message);
  }

  /** The user whose name and password the Basic Authorization header gives, or null. */
  User login(String authorization)
  {
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String pair;
    try {
      pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = pair.indexOf(':');
    User u = colon < 0 ? null : s.userByName(pair.substring(0, colon));
    return u != null && u.password.equals(pair.substring(colon + 1)) ? u : null;
  }

  // ---- paging: rows come newest first unless said otherwise ----

  /** Keeps the rows with after_time < time < before_time (each bound only when given). */
  static <T> List<T> byTime(Req r, List<T> rows, ToLongFunction<T> time)
  {
    return between(rows, time, r.num("before_time"), r.num("after_time"));
  }

  /** Keeps the rows whose numeric id lies between after_cursor and before_cursor. */
  static <T> List<T> byCursor(Req r, List<T> rows, ToLongFunction<T> id)
  {
    return between(rows, id, r.num("before_cursor"), r.num("after_cursor"));
  }

  private static <T> List<T> between(List<T> rows, ToLongFunction<T> value, long before, long after)
  {
    List<T> out = new ArrayList<>();
    for (T t : rows) {
      long v = value.applyAsLong(t);
      if ((before <= 0 || v < before) && v > after) {
        out.add(t);
      }
    }
    return out;
  }

  /** For cursors that mark a row (a uid or puid) rather than an order: the rows after the before_cursor row and before the after_cursor row. */
  static <T> List<T> byMark(Req r, List<T> rows, Function<T, String> key)
  {
    int from = 0, to = rows.size();
    for (int k = rows.size() - 1; k >= 0; k--) {
      String v = key.apply(rows.get(k));
      from = v.equals(r.str("before_cursor")) ? k + 1 : from;
      to = v.equals(r.str("after_cursor")) ? k : to;
    }
    return from < to ? rows.subList(from, to) : new ArrayList<>();
  }

  /** The page'th run of count rows (count defaults to 20, page to 1). */
  static <T> List<T> page(Req r, List<T> rows)
  {
    int count = r.num("count") > 0 ? (int) r.num("count") : 20;
    int from = (int) Math.min(rows.size(), Math.max(0, r.num("page") - 1) * count);
    return rows.subList(from, Math.min(rows.size(), from + count));
  }

  /** The visible items that keep accepts and that match stream_type, newest first (oldest first for sort=created_asc). */
  List<Item> ordered(Req r, Predicate<Item> keep)
  {
    List<Item> out = new ArrayList<>();
    for (Item i : s.items) {
      if (keep.test(i) && visible(i, r.me) && (r.str("stream_type") == null || r.str("stream_type").equalsIgnoreCase(i.objectType))) {
        out.add(i);
      }
    }
    if (!"created_asc".equalsIgnoreCase(r.str("sort"))) {
      Collections.reverse(out);
    }
    return out;
  }

  List<Object> itemRows(Req r, List<Item> rows)
  {
    List<Object> out = new ArrayList<>();
    for (Item i : page(r, byCursor(r, byTime(r, rows, i -> i.created), i -> i.sid))) {
      out.add(s.itemJson(i, r.me));
    }
    return out;
  }

  // ---- who and where a request is about ----

  /** The user a request names by uid or username (error 1 or 2 when there is no such user). */
  User named(Req r)
  {
    if (r.num("uid") > 0) {
      User u = s.user(r.num("uid"));
      if (u == null) {
        throw err(1, "user " + r.num("uid") + " does not exist");
      }
      return u;
    }
    User u = r.str("username") == null ? null : s.userByName(r.str("username"));
    if (u == null) {
      throw err(2, "user " + r.str("username") + " does not exist");
    }
    return u;
  }

  /** The user named by uid or username, else the authenticated user. */
  User subject(Req r)
  {
    return r.num("uid") > 0 || r.str("username") != null ? named(r) : r.me;
  }

  /** True when the parameter, a user type name or id, is absent or is the type of u. */
  static boolean typeOk(Req r, String key, User u)
  {
    String v = r.str(key);
    return v == null || u.type == (v.matches("\\d+") ? Integer.parseInt(v) : Store.id(Store.USER_TYPE, v));
  }

  Place place(Req r, String key)
  {
    Place p = r.str(key) == null ? null : s.places.get(r.str(key));
    if (p == null) {
      throw err(1, "place " + r.str(key) + " does not exist");
    }
    return p;
  }

  static class Area
  {
    Place place;
    double lat, lng, metres;
    boolean exact;

    boolean holds(String puid, double lat2, double lng2, boolean located)
    {
      if (place != null && place.puid.equals(puid)) {
        return true;
      }
      return !exact && located && Store.metres(lat, lng, lat2, lng2) <= metres;
    }
  }

  /**
   * The area a request names: around its pid place or its long/lat, within its radius (default
   * block, 200 m). With pidAlone a pid without radius means that place only. Null when it names none.
   */
  Area area(Req r, boolean pidAlone)
  {
    Area a = new Area();
    if (r.str("pid") != null) {
      a.place = place(r, "pid");
      a.lat = a.place.lat;
      a.lng = a.place.lng;
    }
    if (r.str("long") != null && r.str("lat") != null) {
      a.lat = r.dbl("lat");
      a.lng = r.dbl("long");
    } else if (a.place == null) {
      return null;
    }
    int radius = Store.id(Store.RADIUS, r.str("radius"));
    a.metres = Store.RADIUS_METRES[Math.max(0, radius)];
    a.exact = pidAlone && a.place != null && radius < 0;
    return a;
  }

  boolean canSee(Album a, User v)
  {
    User owner = s.user(a.uid);
    if (a.uid == v.uid) {
      return true;
    }
    switch (a.privacy) {
      case 0:
        return false;
      case 2:
        return s.follows(v, owner);
      case 3:
        return s.follows(owner, v);
      case 4:
      case 8:
        return s.follows(v, owner) && s.follows(owner, v);
      default:
        return true;
    }
  }

  /** Photos of albums the viewer may not see, or that need a password, stay out of the lists. */
  boolean visible(Item i, User v)
  {
    Album a = s.albums.get(i.albumId);
    return a == null || a.uid == v.uid || (canSee(a, v) && a.privacy != 9);
  }

  Link link(Req r, long target, String key)
  {
    Link l = new Link();
    l.uid = r.me.uid;
    l.target = target;
    l.key = key;
    l.name = r.str("name");
    l.time = s.now();
    return l;
  }

  // ---- accounts ----

  Object createAccount(Req r)
  {
    String name = r.str("name"), email = r.str("email"), password = r.str("password");
    if (name == null || password == null) {
      throw err(1, "user name or password is empty");
    }
    if (!name.matches("[\\p{L}\\p{N}_.\\-]+")) {
      throw err(11, "user name holds illegal characters");
    }
    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      throw err(2, "wrong e-mail address");
    }
    for (User u : s.users.values()) {
      if (u.name.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(email)) {
        throw err(3, "user name or e-mail address already taken");
      }
    }
    User u = new User();
    u.uid = s.nextUid++;
    u.name = name;
    u.email = email;
    u.password = password;
    u.type = Store.name(Store.USER_TYPE, (int) r.num("type")) != null ? (int) r.num("type") : 1;
    u.language = r.str("language") != null ? r.str("language") : u.language;
    u.created = s.now();
    s.users.put(u.uid, u);
    return s.userJson(u, u);
  }

  Object updateProfile(Req r)
  {
    User u = r.me;
    u.fullname = r.has("fullname") ? Objects.toString(r.str("fullname"), "") : u.fullname;
    u.homepage = r.has("homepage") ? r.str("homepage") : u.homepage;
    u.bio = r.has("about_me") ? r.str("about_me") : u.bio;
    u.sex = r.has("sex") ? Objects.toString(r.str("sex"), "unknown") : u.sex;
    u.placeReside = r.has("place_reside") ? r.str("place_reside") : u.placeReside;
    u.placeBorn = r.has("place_born") ? r.str("place_born") : u.placeBorn;
    if (r.has("birthday")) {
      try {
        u.birthday = r.str("birthday") == null ? 0 : new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(r.str("birthday")).getTime();
      } catch (ParseException e) {
        throw err(1, "birthday is not MM/dd/yyyy");
      }
    }
    return s.userJson(u, u);
  }

  Object updateAvatar(Req r) throws IOException
  {
    if (r.file == null || r.file.length == 0) {
      throw err(1, "photo not attached");
    }
    if (r.file.length > MAX_PHOTO_BYTES) {
      throw err(3, "photo size exceeds " + MAX_PHOTO_BYTES + " bytes");
    }
    String path = images.put("avatars", r.me.uid + "_" + s.nextImage++, r.file);
    if (path == null) {
      throw err(4, "image format not allowed");
    }
    r.me.avatarUrl = path;
    return s.userJson(r.me, r.me);
  }

  // ---- albums ----

  Object createAlbum(Req r)
  {
    if (r.str("name") == null) {
      throw err(1, "album name is empty");
    }
    Album a = new Album();
    a.aid = s.nextAid++;
    a.uid = r.me.uid;
    a.name = r.str("name");
    a.caption = r.str("caption");
    a.category = Math.max(0, Store.id(Store.PHOTO_CATEGORY, r.str("category")));
    a.privacy = r.str("privacy") == null || Store.id(Store.PRIVACY, r.str("privacy")) < 0 ? 1 : Store.id(Store.PRIVACY, r.str("privacy"));
    a.password = r.str("password");
    a.created = s.now();
    s.albums.put(a.aid, a);
    r.me.activity++;
    return Store.obj("user", s.userJson(r.me, r.me), "album", s.albumJson(a));
  }

  Object albumTimeline(Req r)
  {
    User u = subject(r);
    List<Album> rows = new ArrayList<>();
    for (Album a : s.albums.values()) {
      if (a.uid == u.uid && canSee(a, r.me)) {
        rows.add(a);
      }
    }
    if (!"created_asc".equalsIgnoreCase(r.str("sort"))) {
      Collections.reverse(rows);
    }
    List<Object> out = new ArrayList<>();
    for (Album a : page(r, byCursor(r, rows, a -> a.aid))) {
      out.add(Store.obj("user", s.userJson(u, r.me), "album", s.albumJson(a)));
    }
    return out;
  }

  /** Album photos run oldest first (no sort or created_asc), newest first for any other sort. */
  Object photoTimeline(Req r)
  {
    Album a = s.albums.get((int) r.num("album_id"));
    if (a == null) {
      throw err(1, "album " + r.num("album_id") + " does not exist");
    }
    if (!canSee(a, r.me) || (a.privacy == 9 && a.uid != r.me.uid && !Objects.equals(a.password, r.str("password")))) {
      throw err(2, "no access to album " + a.aid);
    }
    List<Item> rows = new ArrayList<>();
    for (Item i : s.items) {
      if (i.albumId == a.aid) {
        rows.add(i);
      }
    }
    if (r.str("sort") != null && !"created_asc".equalsIgnoreCase(r.str("sort"))) {
      Collections.reverse(rows);
    }
    return itemRows(r, rows);
  }

  // ---- places ----

  Object showPlace(Req r)
  {
    Place p = place(r, "pid");
    User mayor = s.user(s.mayor(p));
    return Store.obj("place", s.placeJson(p), "mayor", mayor == null ? null : s.stats(Store.obj("user", s.userJson(mayor, r.me)), mayor, p));
  }

  Object placeStream(Req r)
  {
    Area a = area(r, true);
    return a == null ? new ArrayList<>() : itemRows(r, ordered(r, i -> a.holds(i.puid, i.lat, i.lng, i.located)));
  }

  Object checkinUsers(Req r)
  {
    Area a = area(r, true);
    boolean distinct = "true".equalsIgnoreCase(r.str("is_distinct"));
    List<Item> rows = new ArrayList<>();
    List<Integer> seen = new ArrayList<>();
    for (int k = s.items.size() - 1; k >= 0; k--) {
      Item i = s.items.get(k);
      if (i.isCheckin() && (a == null || a.holds(i.puid, i.lat, i.lng, i.located)) && typeOk(r, "user_type", s.user(i.uid))
          && !(distinct && seen.contains(i.uid))) {
        rows.add(i);
        seen.add(i.uid);
      }
    }
    List<Object> out = new ArrayList<>();
    for (Item i : page(r, byMark(r, byTime(r, rows, i -> i.created), i -> String.valueOf(i.uid)))) {
      Map<String, Object> row = s.userCto(s.user(i.uid), r.me, s.places.get(i.puid), i.created);
      row.put("checkin_at_ts", i.created);
      out.add(row);
    }
    return out;
  }

  Object favoriteUsers(Req r)
  {
    Area a = area(r, true);
    List<Link> rows = new ArrayList<>();
    for (Link l : s.placeFavorites) {
      Place p = s.places.get(l.key);
      if ((a == null || a.holds(p.puid, p.lat, p.lng, true)) && typeOk(r, "user_type", s.user(l.uid))) {
        rows.add(l);
      }
    }
    Collections.reverse(rows);
    List<Object> out = new ArrayList<>();
    for (Link l : page(r, byTime(r, rows, l -> l.time))) {
      Map<String, Object> row = s.userCto(s.user(l.uid), r.me, s.places.get(l.key), l.time);
      row.putAll(Store.obj("name", l.name));
      out.add(row);
    }
    return out;
  }

  String favoriteName(User u, Place p)
  {
    Link l = Store.find(s.placeFavorites, u.uid, 0, p.puid);
    return l == null ? null : l.name;
  }

  /** The places the user checked in at (or, for mayorOnly, is mayor of), by the user's last check-in there. */
  Object checkinPlaces(Req r, boolean mayorOnly)
  {
    User u = subject(r);
    List<Item> rows = new ArrayList<>();
    List<String> seen = new ArrayList<>();
    for (int k = s.items.size() - 1; k >= 0; k--) {
      Item i = s.items.get(k);
      if (i.isCheckin() && i.uid == u.uid && !seen.contains(i.puid)) {
        seen.add(i.puid);
        if (!mayorOnly || s.mayor(s.places.get(i.puid)) == u.uid) {
          rows.add(i);
        }
      }
    }
    rows = mayorOnly ? byMark(r, rows, i -> i.puid) : byTime(r, rows, i -> i.created);
    List<Object> out = new ArrayList<>();
    for (Item i : page(r, rows)) {
      Place p = s.places.get(i.puid);
      out.add(s.placeCto(p, u, favoriteName(u, p), i.created));
    }
    return out;
  }

  Object favoritePlaces(Req r)
  {
    User u = subject(r);
    List<Link> rows = new ArrayList<>();
    for (Link l : s.placeFavorites) {
      if (l.uid == u.uid) {
        rows.add(l);
      }
    }
    Collections.reverse(rows);
    List<Object> out = new ArrayList<>();
    for (Link l : page(r, byTime(r, rows, l -> l.time))) {
      out.add(s.placeCto(s.places.get(l.key), u, l.name, l.time));
    }
    return out;
  }

  /** Places in the area (all without one) and category, newest first. */
  Object nearbyPlaces(Req r)
  {
    Area a = area(r, false);
    int category = Store.id(Store.PLACE_CATEGORY, r.str("category"));
    List<Place> rows = new ArrayList<>();
    for (Place p : s.places.values()) {
      if ((a == null || a.holds(p.puid, p.lat, p.lng, p.lat != 0 || p.lng != 0)) && (category <= 0 || p.category == category)) {
        rows.add(p);
      }
    }
    Collections.reverse(rows);
    List<Object> out = new ArrayList<>();
    for (Place p : page(r, byMark(r, byTime(r, rows, p -> p.created), p -> p.puid))) {
      out.add(s.placeCto(p, r.me, favoriteName(r.me, p), p.created));
    }
    return out;
  }

  Object favoritePlace(Req r)
  {
    Place p = place(r, "pid");
    Link l = Store.find(s.placeFavorites, r.me.uid, 0, p.puid);
    if (l == null) {
      l = link(r, 0, p.puid);
      s.placeFavorites.add(l);
      r.me.activity++;
    } else {
      l.name = r.str("name");
    }
    return s.placeCto(p, r.me, l.name, l.time);
  }

  Object famousCities(Req r)
  {
    List<Object> out = new ArrayList<>();
    for (Place p : s.places.values()) {
      if (p.famous && (r.str("country") == null || r.str("country").equalsIgnoreCase(p.country))) {
        out.add(s.placeCto(p, r.me, null, p.created));
      }
    }
    return out;
  }

  /** Checks in at the place of id, or at the place found or made from the other fields; rewards a score, and a badge to a new mayor. */
  Object checkin(Req r)
  {
    Place p = r.str("id") != null ? place(r, "id") : findOrCreatePlace(r);
    int mayorBefore = s.mayor(p);
    Item c = newItem(r, "checkin");
    locate(c, p);
    s.items.add(c);
    r.me.activity++;
    r.me.credit += 1;
    List<Object> badges = null;
    if (mayorBefore != r.me.uid && s.mayor(p) == r.me.uid) {
      badges = new ArrayList<>(Arrays.asList(reward(2, "Mayor", "You are the mayor of " + p.name, 5)));
      r.me.credit += 5;
      r.me.badges++;
    }
    return Store.obj("place", s.placeJson(p), "scores", Arrays.asList(reward(1, "Check-in", "Checked in at " + p.name, 1)), "badges", badges);
  }

  static Map<String, Object> reward(int id, String name, String summary, int credit)
  {
    return Store.obj("id", id, "name", name, "summary", summary, "credit", credit, "activity", 1, "popularity", 0);
  }

  /** A place of the same name within 100 m (by the coordinates given, or geocoded from the address parts), else a new one. */
  Place findOrCreatePlace(Req r)
  {
    String name = r.str("place") != null ? r.str("place") : r.str("address") != null ? r.str("address") : r.str("street");
    boolean located = r.str("long") != null && r.str("lat") != null;
    double lat = r.dbl("lat"), lng = r.dbl("long");
    if (!located && name != null) {
      StringBuilder query = new StringBuilder(Objects.toString(r.str("address"), ""));
      for (String key : query.length() > 0 ? new String[0] : new String[] {"street", "city", "state"}) {
        query.append(r.str(key) == null ? "" : (query.length() > 0 ? ", " : "") + r.str(key));
      }
      Geocoder.Entry e = geo.first(query.length() > 0 ? query.toString() : name);
      if (e != null) {
        lat = e.lat;
        lng = e.lng;
        located = true;
      }
    }
    if (name == null && !located) {
      throw err(2, "the place has no name, address or coordinates");
    }
    name = name != null ? name : String.format(Locale.ROOT, "%.5f, %.5f", lat, lng);
    for (Place p : s.places.values()) {
      if (p.name.equalsIgnoreCase(name) && (!located || Store.metres(lat, lng, p.lat, p.lng) < 100)) {
        return p;
      }
    }
    Place p = new Place();
    p.puid = UUID.randomUUID().toString().replace("-", "");
    p.name = name;
    p.address = r.str("address");
    p.street = r.str("street");
    p.district = r.str("district");
    p.city = r.str("city");
    p.zipcode = r.str("zipcode");
    p.state = r.str("state");
    p.country = r.str("country");
    p.lat = lat;
    p.lng = lng;
    p.scope = Store.name(Store.PLACE_TYPE, (int) r.num("type")) != null ? (int) r.num("type") : 0;
    p.category = Math.max(0, Store.id(Store.PLACE_CATEGORY, r.str("category")));
    p.created = s.now();
    s.places.put(p.puid, p);
    return p;
  }

  Item newItem(Req r, String objectType)
  {
    Item i = new Item();
    i.sid = s.nextSid++;
    i.created = s.now();
    i.uid = r.me.uid;
    i.objectType = objectType;
    i.source = r.str("source");
    return i;
  }

  static void locate(Item i, Place p)
  {
    i.puid = p.puid;
    i.lat = p.lat;
    i.lng = p.lng;
    i.located = p.lat != 0 || p.lng != 0;
  }

  // ---- opinions and favorites ----

  Object opinion(Req r)
  {
    String opinion = r.str("opinion");
    int n = opinion != null && opinion.matches("opinion[1-5]") ? opinion.charAt(7) - '1' : -1;
    if (n < 0) {
      throw err(1, "unknown opinion " + opinion);
    }
    Item i = null;
    Place p = null;
    if (r.num("to_sid") > 0 && (i = s.item(r.num("to_sid"))) == null) {
      throw err(2, "status " + r.num("to_sid") + " does not exist");
    }
    if (r.str("to_pid") != null) {
      p = place(r, "to_pid");
    }
    if (r.num("to_uid") > 0 && s.user(r.num("to_uid")) == null) {
      throw err(3, "user " + r.num("to_uid") + " does not exist");
    }
    if (i == null && p == null && r.num("to_uid") <= 0) {
      throw err(4, "no target");
    }
    if (i != null) {
      i.opinions[n]++;
    }
    if (p != null) {
      p.opinions[n]++;
    }
    r.me.activity++;
    return Store.obj("user", s.userJson(r.me, r.me));
  }

  Object favoriteStatus(Req r)
  {
    Item i = s.item(r.num("sid"));
    if (i == null || !visible(i, r.me)) {
      throw err(1, "status " + r.num("sid") + " does not exist");
    }
    Link l = Store.find(s.statusFavorites, r.me.uid, i.sid, null);
    if (l == null) {
      s.statusFavorites.add(link(r, i.sid, null));
      r.me.activity++;
    }
    return Store.obj("user", s.userJson(r.me, r.me));
  }

  // ---- statuses and streams ----

  Object responses(Req r)
  {
    Item to = s.item(r.num("sid"));
    if (to == null) {
      throw err(1, "status " + r.num("sid") + " does not exist");
    }
    return itemRows(r, ordered(r, i -> i.toSid == to.sid || i.toRootSid == to.sid));
  }

  /** The user's favorite statuses by the time they were favorited, each with favorite_at_ts. */
  Object favoriteTimeline(Req r)
  {
    User u = subject(r);
    List<Link> rows = new ArrayList<>();
    for (Link l : s.statusFavorites) {
      Item i = s.item(l.target);
      if (l.uid == u.uid && visible(i, r.me) && (r.str("stream_type") == null || r.str("stream_type").equalsIgnoreCase(i.objectType))) {
        rows.add(l);
      }
    }
    Collections.reverse(rows);
    List<Object> out = new ArrayList<>();
    for (Link l : page(r, byTime(r, rows, l -> l.time))) {
      Map<String, Object> row = s.itemJson(s.item(l.target), r.me);
      row.put("favorite_at_ts", l.time);
      out.add(row);
    }
    return out;
  }

  /** A new status (not yet stored) from the fields update.json and photoupdate.json share, checked in the order of the error codes. */
  Item status(Req r, String defaultType)
  {
    String type = r.str("status_type") != null ? r.str("status_type") : defaultType;
    int typeId = Store.id(Store.STREAM_TYPE, type);
    if (typeId <= 0 || typeId == 21) {
      throw err(3, "unknown stream type " + type);
    }
    Item to = null, root = null;
    if (r.num("to_sid") > 0 && (to = s.item(r.num("to_sid"))) == null) {
      throw err(4, "status " + r.num("to_sid") + " does not exist");
    }
    if (r.num("to_root_sid") > 0 && (root = s.item(r.num("to_root_sid"))) == null) {
      throw err(5, "status " + r.num("to_root_sid") + " does not exist");
    }
    User toUser = r.num("to_uid") > 0 ? s.user(r.num("to_uid")) : r.str("to_user_name") != null ? s.userByName(r.str("to_user_name")) : null;
    if (toUser == null && (r.num("to_uid") > 0 || r.str("to_user_name") != null)) {
      throw err(6, "user to reply to does not exist");
    }
    Place place = null;
    if (r.str("pid") != null && (place = s.places.get(r.str("pid"))) == null) {
      throw err(2, "place " + r.str("pid") + " does not exist");
    }
    if (r.str("status") != null && r.str("status").length() > MAX_TEXT) {
      throw err(7, "status longer than " + MAX_TEXT + " characters");
    }
    Item i = newItem(r, Store.STREAM_TYPE[typeId]);
    i.text = r.str("status");
    int intent = Store.id(Store.INTENT, r.str("action"));
    i.action = intent < 0 ? 0 : 21 + intent;
    i.toSid = to == null ? 0 : to.sid;
    i.toRootSid = root != null ? root.sid : to == null ? 0 : to.toRootSid > 0 ? to.toRootSid : to.sid;
    toUser = toUser == null && to != null ? s.user(to.uid) : toUser;
    i.toUid = toUser == null ? 0 : toUser.uid;
    i.toUserName = toUser == null ? null : toUser.name;
    if (place != null) {
      locate(i, place);
    } else if (r.str("long") != null && r.str("lat") != null) {
      i.lat = r.dbl("lat");
      i.lng = r.dbl("long");
      i.located = true;
    }
    return i;
  }

  Object postStatus(Req r)
  {
    String text = r.str("status");
    if (text == null || text.trim().isEmpty()) {
      throw err(1, "status text is empty");
    }
    Item last = s.lastStatus(r.me);
    if (last != null && last.photoUrl == null && text.equals(last.text) && last.toSid == r.num("to_sid")) {
      throw err(8, "duplicate status");
    }
    Item i = status(r, "status");
    s.items.add(i);
    r.me.activity++;
    return s.itemJson(i, r.me);
  }

  Object postPhoto(Req r) throws IOException
  {
    if (r.file == null || r.file.length == 0) {
      throw err(13, "photo not attached");
    }
    if (r.file.length > MAX_PHOTO_BYTES) {
      throw err(11, "photo size exceeds " + MAX_PHOTO_BYTES + " bytes");
    }
    Album a = null;
    if (r.num("album_id") > 0 && ((a = s.albums.get((int) r.num("album_id"))) == null || a.uid != r.me.uid)) {
      throw err(14, "album " + r.num("album_id") + " does not exist");
    }
    String path = images.put("photos/" + r.me.uid, String.valueOf(s.nextImage++), r.file);
    if (path == null) {
      throw err(12, "image format not allowed");
    }
    Item i = status(r, "photo");
    i.photoUrl = path;
    i.albumId = a == null ? 0 : a.aid;
    s.items.add(i);
    r.me.activity++;
    return s.itemJson(i, r.me);
  }

  Object showStream(Req r)
  {
    Item i = s.item(r.num("sid"));
    if (i == null || !visible(i, r.me)) {
      throw err(1, "stream " + r.num("sid") + " does not exist");
    }
    i.views++;
    return s.itemJson(i, r.me);
  }

  Object userTimeline(Req r)
  {
    User u = subject(r);
    return typeOk(r, "user_type", u) ? itemRows(r, ordered(r, i -> i.uid == u.uid)) : new ArrayList<>();
  }

  Object publicTimeline(Req r)
  {
    String language = r.str("language");
    return itemRows(r, ordered(r, i -> typeOk(r, "user_type", s.user(i.uid)) && (language == null || language.equalsIgnoreCase(s.user(i.uid).language))));
  }

  // ---- users and followships ----

  /** Users newest first; the cursors are uids. */
  Object publicUsers(Req r)
  {
    List<User> rows = new ArrayList<>();
    for (User u : s.users.values()) {
      if (r.str("language") == null || r.str("language").equalsIgnoreCase(u.language)) {
        rows.add(u);
      }
    }
    Collections.reverse(rows);
    List<Object> out = new ArrayList<>();
    for (User u : page(r, byCursor(r, rows, u -> u.uid))) {
      out.add(s.userCto(u, r.me, null, u.created));
    }
    return out;
  }

  Object follow(Req r)
  {
    User u = named(r);
    if (u.uid == r.me.uid) {
      throw err(4, "cannot follow yourself");
    }
    if (s.follows(r.me, u)) {
      throw err(5, "already following " + u.name);
    }
    Link l = link(r, u.uid, null);
    s.follows.add(l);
    r.me.activity++;
    return s.userCto(u, r.me, null, l.time);
  }

  /** The users the subject follows (or its followers), latest followship first; friendship as the subject sees them. */
  Object followList(Req r, boolean followers)
  {
    User owner = subject(r);
    List<Link> rows = new ArrayList<>();
    for (Link l : s.follows) {
      User u = s.user(followers ? l.uid : l.target);
      if ((followers ? l.target : l.uid) == owner.uid && typeOk(r, "follower_type", u)
          && (r.str("friendship") == null || r.str("friendship").equalsIgnoreCase(s.friendship(owner, u)))) {
        rows.add(l);
      }
    }
    Collections.reverse(rows);
    List<Object> out = new ArrayList<>();
    for (Link l : typeOk(r, "user_type", owner) ? page(r, byTime(r, rows, l -> l.time)) : new ArrayList<Link>()) {
      out.add(s.userCto(s.user(followers ? l.uid : l.target), r.me, null, l.time));
    }
    return out;
  }
}
