/*
 * Stand-in for the site's server, which can't be had here (see README). It serves the site
 * snapshot that SiteCache.refresh fetches and answers the pushPoll action that PollJob.poll
 * posts, on 127.0.0.1 only, from a folder named on its command line:
 *
 *   mvn -q test-compile exec:java -Dexec.arguments=FOLDER,PORT
 *
 * GET /NAME serves FOLDER/NAME with an ETag computed from its content, or 304 when the request's
 * If-None-Match matches it. A POST is a pushPoll, answered from FOLDER/push.json, read again on
 * every request:
 *   {"secret": "...", "expired": ["ptk", ...], "items": [{"id", "title", "body", "link", "at": MS}, ...]}
 * It returns the items whose "at" is newer than the request's "since", with this server's clock
 * as "now".
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteServer {
  public final HttpServer http;
  final Path folder;

  public SiteServer(Path folder, int port) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static void main(String[] args) throws IOException {
    SiteServer s = new SiteServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    System.out.println("site stand-in on " + s.url());
  }

  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

  public void stop() { http.stop(0); }

  void handle(HttpExchange ex) throws IOException {
    try {
      if ("POST".equals(ex.getRequestMethod())) {
        JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        JSONObject res = poll(req);
        send(ex, res.optBoolean("ok") ? 200 : 403, "application/json", res.toString().getBytes(UTF_8));
      } else {
        page(ex);
      }
    } catch (Exception e) {
      send(ex, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
    } finally {
      ex.close();
    }
  }

  void page(HttpExchange ex) throws Exception {
    Path f = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
    if (!f.startsWith(folder) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "not found".getBytes(UTF_8)); return; }
    byte[] body = Files.readAllBytes(f);
    String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)) + "\"";
    ex.getResponseHeaders().set("ETag", etag);
    if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) { ex.sendResponseHeaders(304, -1); return; }
    send(ex, 200, "text/html; charset=utf-8", body);
  }

  JSONObject poll(JSONObject req) throws Exception {
    JSONObject db = new JSONObject(Files.readString(folder.resolve("push.json")));
    if (!"pushPoll".equals(req.optString("action"))) return error("bad_action");
    if (!db.optString("secret").equals(req.optString("secret"))) return error("bad_secret");
    JSONArray expired = db.optJSONArray("expired");
    for (int i = 0; expired != null && i < expired.length(); i++)
      if (expired.getString(i).equals(req.optString("ptk"))) return error("push_expired");
    long since = req.optLong("since"), now = System.currentTimeMillis();
    JSONArray all = db.optJSONArray("items"), items = new JSONArray();
    for (int i = 0; all != null && i < all.length(); i++)
      if (all.getJSONObject(i).optLong("at") > since) items.put(all.getJSONObject(i));
    return new JSONObject().put("ok", true).put("items", items).put("now", now);
  }

  static JSONObject error(String code) throws Exception {
    return new JSONObject().put("ok", false).put("error", code);
  }

  static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length);
    ex.getResponseBody().write(b);
  }
}
