/*
 * Checks ApiClient against real HTTPS endpoints on loopback. Plain http is refused before any
 * connection. An empty token sends no Authorization header, and a failed reply turns into an
 * exception. A good token returns the parsed JSON reply.
 */
package ma.neoterre.missions;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
  private final ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());

  /**
   * commit() writes at once, so the next send() reads these settings.
   */
  private void settings(String url, String token) { api.prefs().edit().putString("api_url", url).putString("token", token).commit(); }

  @Test public void httpIsRefusedBeforeAnyConnection() {
    settings("http://localhost:1/api.php?r=", "");
    // The expected message is the scheme refusal, not a connection error, although nothing listens
    // on port 1.
    assertEquals("HTTPS obligatoire", assertThrows(IllegalArgumentException.class, () -> api.send("mission_start", new JSONObject())).getMessage());
  }

  @Test public void tokenIsSentOnlyWhenSetAndErrorsRaiseTheirMessage() throws Exception {
    // A one-slot array so the handler lambda can record the header it received.
    String[] authorization = new String[1];
    HttpsServer plain = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    plain.setHttpsConfigurator(new HttpsConfigurator(ApiServer.tls()));
    // Answers any path with status 500 and the body "{}", which holds no error field; the expected
    // message is then "HTTP 500".
    plain.createContext("/", x -> { authorization[0] = x.getRequestHeaders().getFirst("Authorization"); x.sendResponseHeaders(500, 2); try (var o = x.getResponseBody()) { o.write("{}".getBytes()); } });
    plain.start();
    ApiServer stub = new ApiServer(0, "secret");
    try {
      settings("https://localhost:" + plain.getAddress().getPort() + "/?r=", "");
      assertEquals("HTTP 500", assertThrows(Exception.class, () -> api.send("x", null)).getMessage());
      // Null means that with an empty token the request carried no Authorization header at all.
      assertNull(authorization[0]);
      settings("https://localhost:" + stub.port() + "/api.php?r=", "wrong");
      // ApiServer answers 401 with the error "Jeton invalide", and that text becomes the exception
      // message.
      assertEquals("Jeton invalide", assertThrows(Exception.class, () -> api.send("mission_start", new JSONObject())).getMessage());
      settings("https://localhost:" + stub.port() + "/api.php?r=", "secret");
      // The first mission a fresh ApiServer sees gets id missions.size() + 1 = 1.
      assertEquals(1, api.send("mission_start", new JSONObject().put("local_id", "a")).getInt("id"));
    } finally { plain.stop(0); stub.stop(); }
  }
}
