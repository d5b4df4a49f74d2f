// Stand-in for the missions API server, which can't be had here. An HTTPS server on 127.0.0.1 (with
// the self-signed certificate for localhost in stubs/localhost.p12) that does the app's three routes
// for real, in memory, and prints one line for each request that it handles.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ApiServer {
  public static final String KEYSTORE = "stubs/localhost.p12";
  private static final char[] PASSWORD = "stubpass".toCharArray();
  /** Server id of each mission, by local_id. */
  public final Map<String, Integer> missions = new ConcurrentHashMap<>();
  /** Points of each mission by seq, by server id. */
  public final Map<Integer, Map<Long, JSONObject>> points = new ConcurrentHashMap<>();
  /** stopped_at of each closed mission, by server id. */
  public final Map<Integer, String> stopped = new ConcurrentHashMap<>();
  /** The route of each request, with its status, in the order they came. */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final String token;
  private final HttpsServer server;

  public ApiServer(int port, String token) throws Exception {
    this.token = token;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    server.createContext("/api.php", this::handle);
    server.start();
  }

  /** The TLS context of the certificate for localhost. */
  public static SSLContext tls() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (var in = new FileInputStream(KEYSTORE)) { keys.load(in, PASSWORD); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    return tls;
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private synchronized void handle(HttpExchange x) throws IOException {
    String query = x.getRequestURI().getQuery(), route = query == null ? "" : query.replaceFirst("^r=", "");
    int code = 200;
    JSONObject out;
    try {
      if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) { code = 401; out = error("Jeton invalide"); }
      else {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        var kept = points.get(in.optInt("mission_id"));
        if (route.equals("mission_start")) {
          int id = missions.computeIfAbsent(in.getString("local_id"), k -> missions.size() + 1);
          points.putIfAbsent(id, new TreeMap<>());
          out = new JSONObject().put("id", id);
        } else if (!route.equals("mission_points") && !route.equals("mission_stop")) { code = 404; out = error("Route inconnue : " + route); }
        else if (kept == null) { code = 404; out = error("Mission inconnue : " + in.optInt("mission_id")); }
        else if (route.equals("mission_points")) {
          var sent = in.getJSONArray("points");
          for (int i = 0; i < sent.length(); i++) kept.put(sent.getJSONObject(i).getLong("seq"), sent.getJSONObject(i));
          out = new JSONObject().put("received", sent.length()).put("stored", kept.size());
        } else {
          stopped.put(in.getInt("mission_id"), in.getString("stopped_at"));
          out = new JSONObject().put("closed", in.getInt("mission_id"));
        }
      }
    } catch (Exception e) { code = 400; out = error(String.valueOf(e.getMessage())); }
    requests.add(route + " " + code);
    System.out.println("stub: " + x.getRequestMethod() + " " + route + " -> " + code + " " + out);
    byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, bytes.length);
    try (var o = x.getResponseBody()) { o.write(bytes); }
  }

  private static JSONObject error(String message) { return new JSONObject(Map.of("error", message)); }
}
