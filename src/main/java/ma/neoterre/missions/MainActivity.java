/*
 * Builds the form in code and turns its buttons into store, service and cost actions. Start saves
 * the API settings and parses the vehicle. It opens a mission in GpsStore and starts
 * TrackingService, or first asks for location and does this once it is granted. Stop sends the
 * service a STOP intent, and saving a cost writes to LocalCosts for the newest offline trip.
 * refresh() reads the GPS and sync state from the shared preferences, plus missions and costs from
 * the stores, and it runs on each resume and after each action.
 */
package ma.neoterre.missions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {
  private static final int TEXT = InputType.TYPE_CLASS_TEXT;
  /**
   * Numeric keyboard that also accepts a decimal separator.
   */
  private static final int NUMBER = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
  /**
   * Only results carrying this code are handled in onRequestPermissionsResult.
   */
  private static final int LOCATION_REQUEST = 1;
  private GpsStore store;
  private LocalCosts costs;
  private ApiClient api;
  private LinearLayout column;
  /**
   * Set by start() and kept across the permission request, so startTracking uses the number typed
   * before the dialog.
   */
  private int vehicleToStart;
  /**
   * Package-private so code in the same package, such as the tests and the example, can fill and
   * read the form.
   */
  EditText apiUrl, token, vehicle, title, label, l100, price, maintenance, wear, toll, rate;
  CheckBox fuelIncluded;
  Button start, stop, saveCost;
  TextView status;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    store = new GpsStore(this);
    costs = new LocalCosts(this);
    api = new ApiClient(this);
    // Must exist before field() and button(), which append to it; their call order is the order on
    // screen.
    column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    apiUrl = field("Adresse de l'API (se termine par r=)", TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    apiUrl.setText(api.url());
    token = field("Jeton", TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    token.setText(api.token());
    // GpsStoreTest shows that missions started with vehicle 0 are listed as offline trips and are
    // never pending for sync.
    vehicle = field("Numéro du véhicule (0 : hors ligne)", InputType.TYPE_CLASS_NUMBER);
    title = field("Titre de la mission", TEXT);
    start = button("Démarrer", v -> start());
    stop = button("Arrêter", v -> stop());
    label = field("Véhicule", TEXT);
    l100 = field("Consommation (L/100 km)", NUMBER);
    price = field("Prix du litre (DH)", NUMBER);
    maintenance = field("Entretien par km (DH)", NUMBER);
    wear = field("Usure par km (DH)", NUMBER);
    toll = field("Péages (DH)", NUMBER);
    rate = field("Tarif par km (DH)", NUMBER);
    fuelIncluded = new CheckBox(this);
    fuelIncluded.setText("Carburant compris");
    column.addView(fuelIncluded);
    saveCost = button("Enregistrer le coût", v -> saveCost());
    status = new TextView(this);
    column.addView(status);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(column);
    setContentView(scroll);
  }

  /**
   * Refreshing on each resume makes the status reflect what the service and sync wrote while the
   * screen was away.
   */
  @Override protected void onResume() { super.onResume(); refresh(); }

  private EditText field(String hint, int type) {
    EditText f = new EditText(this);
    f.setHint(hint);
    f.setInputType(type);
    column.addView(f);
    return f;
  }

  private Button button(String text, View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(text);
    b.setOnClickListener(click);
    column.addView(b);
    return b;
  }

  private static String text(EditText f) { return f.getText().toString().trim(); }

  // An empty field is an unknown value; a decimal comma is read as a point.
  private static Double number(EditText f) { String s = text(f).replace(',', '.'); return s.isEmpty() ? null : Double.valueOf(s); }

  private void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

  private void start() {
    // Saved before the vehicle is parsed, so the settings persist even when the vehicle number is
    // rejected.
    api.prefs().edit().putString("api_url", text(apiUrl)).putString("token", text(token)).apply();
    // An empty or non-numeric entry such as "douze" stops here, with no permission request and no
    // mission.
    try { vehicleToStart = Integer.parseInt(text(vehicle)); } catch (NumberFormatException e) { message("Numéro de véhicule invalide"); refresh(); return; }
    // The service needs the precise position: without it, it is asked for and the mission starts
    // once it is granted.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Asks for both fine and coarse, but onRequestPermissionsResult checks only the first
      // result, which is fine location.
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
    } else {
      startTracking();
    }
    refresh();
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    if (code != LOCATION_REQUEST) return;
    // An empty results array, as from an interrupted request, counts as refused.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startTracking();
    else message("Autorisation de position précise absente");
    refresh();
  }

  private void startTracking() {
    // The mission is opened before the service starts; AppTest shows that the service stops with
    // an error when it finds no active mission.
    store.start(vehicleToStart, text(title));
    startForegroundService(new Intent(this, TrackingService.class).setAction(TrackingService.START));
  }

  private void stop() {
    // STOP goes through startService and is not a foreground start.
    startService(new Intent(this, TrackingService.class).setAction(TrackingService.STOP));
    refresh();
  }

  // Costs go to the latest offline trip: with a rate per km as a preset, otherwise as the detailed
  // computation.
  private void saveCost() {
    // Newest first, as GpsStoreTest shows, so index 0 is the latest offline trip.
    var trips = store.offlineHistory();
    if (trips.isEmpty()) { message("Aucun trajet hors ligne"); return; }
    String uuid = trips.get(0).uuid;
    try {
      // An empty rate selects the detailed computation. For example, consumption 8, price 12,5,
      // maintenance 0,3 and wear 0,2 quote 100 km at 8×12.5 + 0.5×100 = 150 DH. With a rate, a
      // missing consumption is stored as 0, and the checkbox picks "flat" or "detail".
      Double perKm = number(rate), fuel = number(l100);
      if (perKm == null) costs.save(uuid, text(label), fuel, number(price), number(maintenance), number(wear), number(toll));
      else costs.savePreset(uuid, text(label), fuel == null ? 0 : fuel, number(price), perKm, fuelIncluded.isChecked() ? "flat" : "detail", number(toll));
    } catch (NumberFormatException e) { message("Nombre invalide"); return; }
    message("Coût enregistré");
    refresh();
  }

  private void refresh() {
    var p = api.prefs();
    var s = new StringBuilder("GPS : ").append(p.getBoolean("gps_running", false) ? "actif" : "arrêté");
    // 0 means no fix has been recorded; %tT prints the milliseconds as a time of day.
    long fix = p.getLong("gps_last_fix_ms", 0);
    // The French locale prints decimals with a comma, as in "0,10 km".
    if (fix > 0) s.append(String.format(Locale.FRANCE, ", dernier point à %tT", fix));
    String gpsError = p.getString("gps_last_error", "");
    if (!gpsError.isEmpty()) s.append("\nErreur GPS : ").append(gpsError);
    var m = store.active();
    if (m == null) s.append("\nAucune mission en cours");
    else s.append(String.format(Locale.FRANCE, "\nMission en cours : %s (véhicule %d), %d points, %.2f km", m.title, m.vehicle, store.count(m.uuid), store.distanceKm(m.uuid)));
    // Counts every mission GpsStore still has to send, including an open one with unsent points.
    s.append("\nEn attente de synchronisation : ").append(store.pending().size()).append(" mission(s)");
    String syncError = p.getString("sync_last_error", "");
    if (!syncError.isEmpty()) s.append("\nErreur de synchronisation : ").append(syncError);
    var trips = store.offlineHistory();
    s.append("\n\nTrajets hors ligne : ").append(trips.size());
    for (var t : trips) {
      double km = store.distanceKm(t.uuid);
      // Each offline trip gets its km to two decimals and the LocalCosts summary for that
      // distance, which reads "Coût non défini pour ce trajet." when none was saved.
      s.append(String.format(Locale.FRANCE, "\n\n%s, %s : %.2f km\n", t.title, t.start, km)).append(costs.summary(t.uuid, km));
    }
    status.setText(s);
  }
}
