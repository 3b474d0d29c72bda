// A stand-in for the app's REST server and for Google's geocoder, written for this project's tests
// and start (not the real services). It runs on 127.0.0.1 with the JDK's HttpServer, holds its
// data in memory (see Store), routes on the path alone, since HttpHelper sends every host to it
// when the system property com.draveno.server is set, and serves the uploaded images.
// Run on its own: java com.draveno.stubserver.StubServer [port, default 8765]
package com.draveno.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer
{
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Images images = new Images();
  private final Api api;

  private StubServer(int port) throws IOException
  {
    System.setProperty("java.awt.headless", "true");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    Store store = new Store(getBaseUrl(), StubServer.class.getResourceAsStream("/stubserver/places.txt"));
    api = new Api(store, new Geocoder(StubServer.class.getResourceAsStream("/stubserver/gazetteer.txt")), images);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
  }

  /** Starts a server with empty data (but the seed places) on the port, or on a free one for 0. */
  public static StubServer start(int port) throws IOException
  {
    StubServer s = new StubServer(port);
    s.server.start();
    return s;
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public String getBaseUrl()
  {
    return "http://127.0.0.1:" + getPort();
  }

  public void stop()
  {
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException
  {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("Stand-in server listening at " + s.getBaseUrl());
  }

  private void handle(HttpExchange ex) throws IOException
  {
    String path = ex.getRequestURI().getPath();
    try {
      if (path.startsWith("/images/")) {
        byte[] image = images.get(path);
        send(ex, image == null ? 404 : 200, image == null ? "text/plain" : "image/jpeg", image == null ? "not found".getBytes() : image);
        return;
      }
      Api.Route route = api.routes.get(path);
      if (route == null) {
        sendJson(ex, 404, Store.obj("request", path, "error_code", 0, "error_message", "no such endpoint"));
        return;
      }
      Api.Req r = read(ex);
      Object result;
      synchronized (api) {
        r.me = api.login(ex.getRequestHeaders().getFirst("Authorization"));
        if (r.me == null && !Api.OPEN.contains(path)) {
          ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
          sendJson(ex, 401, Store.obj("request", path, "error_code", 0, "error_message", "Unauthorized"));
          return;
        }
        result = route.run(r);
      }
      sendJson(ex, 200, result);
    } catch (Api.ApiError e) {
      sendJson(ex, 400, Store.obj("request", path, "error_code", e.code, "error_message", e.getMessage()));
    } catch (RuntimeException | IOException e) {
      e.printStackTrace();
      sendJson(ex, 500, Store.obj("request", path, "error_code", 0, "error_message", String.valueOf(e)));
    } finally {
      ex.close();
    }
  }

  // ---- requests: query string, url-encoded form or multipart form ----

  private static Api.Req read(HttpExchange ex) throws IOException
  {
    Api.Req r = new Api.Req();
    parseForm(r.p, ex.getRequestURI().getRawQuery());
    byte[] body = readAll(ex.getRequestBody());
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
    if (type != null && type.startsWith("multipart/") && boundary.find()) {
      parseMultipart(r, body, boundary.group(1));
    } else {
      parseForm(r.p, new String(body, StandardCharsets.ISO_8859_1));
    }
    return r;
  }

  private static void parseForm(Map<String, String> params, String form)
  {
    if (form == null || form.isEmpty()) {
      return;
    }
    for (String pair : form.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
  }

  /** Text parts go to the parameters (UTF-8 unless a charset is given); the part "photo" is the file. */
  private static void parseMultipart(Api.Req r, byte[] body, String boundary)
  {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int at = indexOf(body, delimiter, 0);
    while (at >= 0) {
      int start = at + delimiter.length + 2;
      int next = indexOf(body, delimiter, start);
      int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (next < 0 || headerEnd < 0 || headerEnd > next) {
        break;
      }
      String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      Matcher charset = Pattern.compile("charset=([\\w.-]+)").matcher(headers);
      if (name.find()) {
        if (headers.contains("filename=")) {
          r.file = name.group(1).equals("photo") ? content : r.file;
        } else {
          r.p.put(name.group(1), new String(content, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
        }
      }
      at = next;
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
      for (int k = 0; k < pattern.length; k++) {
        if (data[i + k] != pattern[k]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  // ---- responses ----

  private static void sendJson(HttpExchange ex, int status, Object value) throws IOException
  {
    StringBuilder json = new StringBuilder();
    json(json, value);
    send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** Writes maps as objects, collections as arrays, numbers and booleans as they are, anything else as a string. */
  static void json(StringBuilder out, Object value)
  {
    if (value == null || value instanceof Number || value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof Map) {
      String separator = "{";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        out.append(separator);
        json(out, String.valueOf(e.getKey()));
        out.append(':');
        json(out, e.getValue());
        separator = ",";
      }
      out.append(separator.equals("{") ? "{}" : "}");
    } else if (value instanceof Collection) {
      String separator = "[";
      for (Object o : (Collection<?>) value) {
        out.append(separator);
        json(out, o);
        separator = ",";
      }
      out.append(separator.equals("[") ? "[]" : "]");
    } else {
      out.append('"');
      for (char c : value.toString().toCharArray()) {
        if (c == '"' || c == '\\') {
          out.append('\\').append(c);
        } else if (c < 0x20) {
          out.append(String.format("\\u%04x", (int) c));
        } else {
          out.append(c);
        }
      }
      out.append('"');
    }
  }
}
