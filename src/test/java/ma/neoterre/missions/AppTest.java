/*
 * Exercises the screen, TrackingService, GpsStore and SyncWorker together against a local
 * ApiServer that accepts the token "secret". Each test gets a fresh instance whose constructor
 * points the ApiClient settings at that server, and @After stops it. Service intents go through
 * send(), which creates the service once and idles its GPS looper. Fixes go through deliver(), and
 * shown() reruns refresh() before reading the status.
 */
package ma.neoterre.missions;

import static ma.neoterre.missions.StartExample.fix;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import api.ApiServer;

/** The app end to end: the screen, the tracking service and the sync, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final GpsStore store = new GpsStore(app);
  private final SharedPreferences settings = new ApiClient(app).prefs();
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity screen = controller.get();
  private final ApiServer stub = new ApiServer(0, "secret");
  private ServiceController<TrackingService> service;

  /**
   * Runs after the field initializers, so the server's port is known when the URL is written.
   */
  public AppTest() throws Exception { token("secret"); }

  @After public void close() { stub.stop(); }

  private void token(String token) { settings.edit().putString("api_url", "https://localhost:" + stub.port() + "/api.php?r=").putString("token", token).commit(); }

  private String shown() { controller.pause().resume(); return screen.status.getText().toString(); }

  /**
   * Grants only fine location, the one permission the service and start() check.
   */
  private void grant() { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); }

  private void send(String action) {
    var intent = new Intent(app, TrackingService.class).setAction(action);
    // The first call builds the service with startId 1 and later calls reuse it with startId 2;
    // tests reset the field to null to get a new instance after one stopped itself.
    service = service == null ? Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1) : service.withIntent(intent).startCommand(0, 2);
    StartExample.idleGps();
  }

  private void deliver(Location fix) { shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix); StartExample.idleGps(); }

  /**
   * A vehicle-0 trip with two points 0.0009° of latitude apart, about 100 m. The second point's
   * capture time is set 10 s later than now, and with it the listing shows 0,10 km.
   */
  private GpsStore.Mission offlineTrip() {
    var trip = store.start(0, "Course");
    store.add(33.5700, -7.59, 5, 0);
    store.add(33.5709, -7.59, 5, 0);
    store.getWritableDatabase().execSQL("UPDATE points SET captured_at=? WHERE local_id=? AND seq=2", new Object[] {Instant.now().plusSeconds(10).toString(), trip.uuid});
    store.stop();
    return trip;
  }

  @Test public void startAsksForThePositionThenStartsTheMissionAndTheService() {
    screen.vehicle.setText("douze");
    screen.start.performClick();
    assertEquals("Numéro de véhicule invalide", ShadowToast.getTextOfLatestToast());
    // The invalid vehicle ends start() before any permission request.
    assertNull(shadowOf(screen).getLastRequestedPermission());
    screen.vehicle.setText("12");
    screen.title.setText("Visite");
    screen.start.performClick();
    // Without the permission, start() only asks, so no mission is open yet.
    assertNull(store.active());
    var asked = shadowOf(screen).getLastRequestedPermission();
    grant();
    // 0 is PackageManager.PERMISSION_GRANTED for both requested permissions.
    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
    assertEquals("Visite", store.active().title);
    Intent sent = shadowOf(app).getNextStartedService();
    assertEquals(TrackingService.START, sent.getAction());
    assertEquals(TrackingService.class.getName(), sent.getComponent().getClassName());
    screen.stop.performClick();
    assertEquals(TrackingService.STOP, shadowOf(app).getNextStartedService().getAction());
  }

  /**
   * Of five fixes, only the 12 m and 100 m ones are stored. The ones with no accuracy, with 150 m,
   * and the mock one are dropped.
   */
  @Test public void serviceRecordsOnlyPreciseRealFixes() {
    grant();
    var m = store.start(12, "Visite");
    send(TrackingService.START);
    deliver(fix(33.570, -7.59, 12));
    var noAccuracy = fix(33.571, -7.59, 5);
    noAccuracy.removeAccuracy();
    deliver(noAccuracy);
    deliver(fix(33.572, -7.59, 150));
    var mock = fix(33.573, -7.59, 5);
    mock.setMock(true);
    deliver(mock);
    deliver(fix(33.574, -7.59, 100));
    assertEquals(2, store.count(m.uuid));
    assertTrue(settings.getLong("gps_last_fix_ms", 0) > 0);
  }

  /**
   * Covers three causes in turn: no mission, no fine location, then both providers off. Each
   * leaves its message in gps_last_error and the service stopped by itself.
   */
  @Test public void serviceStopsWithoutAMissionThePermissionOrAProvider() {
    send(TrackingService.START);
    assertEquals("Aucune mission active", settings.getString("gps_last_error", null));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    store.start(12, "Visite");
    // The previous instance stopped itself, so the next send() creates a fresh one.
    service = null;
    send(TrackingService.START);
    assertEquals("Autorisation de position précise absente", settings.getString("gps_last_error", null));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    var gps = shadowOf(app.getSystemService(LocationManager.class));
    gps.setProviderEnabled("gps", false);
    gps.setProviderEnabled("network", false);
    grant();
    service = null;
    send(TrackingService.START);
    assertEquals("GPS et réseau désactivés", settings.getString("gps_last_error", null));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void stopClosesTheMissionStopsListeningAndSendsIt() {
    grant();
    var m = store.start(12, "Visite");
    send(TrackingService.START);
    deliver(fix(33.570, -7.59, 12));
    send(TrackingService.STOP);
    assertNull(store.active());
    // No listener is left registered with the LocationManager after STOP.
    assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    // Both the single point and the close reached the server during STOP.
    assertEquals(1, stub.points.get(stub.missions.get(m.uuid)).size());
    assertNotNull(stub.stopped.get(stub.missions.get(m.uuid)));
  }

  /**
   * Device seconds after store.start: START at 30 sends mission_start with no points. Fixes at 40
   * to 80 send nothing, and the fix at 90 sends mission_points. A START at 105 sends nothing, and
   * one at 111 sends a third request.
   */
  @Test public void serviceSyncsAtMostOnceAMinuteFromFixesAndNotWithin20sOfAStart() {
    grant();
    store.start(12, "Visite");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    send(TrackingService.START);
    assertEquals(List.of("mission_start 200"), stub.requests);
    for (int i = 0; i < 5; i++) deliver(fix(33.57 + i * 0.001, -7.59, 10));
    assertEquals(1, stub.requests.size());
    deliver(fix(33.58, -7.59, 10));
    assertEquals(List.of("mission_start 200", "mission_points 200"), stub.requests);
    deliver(fix(33.581, -7.59, 10));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    send(TrackingService.START);
    assertEquals(2, stub.requests.size());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
    send(TrackingService.START);
    assertEquals(3, stub.requests.size());
  }

  /**
   * The first pass sends mission_start and the 160 points. The second sends the one added point
   * and mission_stop. Together they make three mission_points requests, and mission_start is not
   * repeated because the server id is kept.
   */
  @Test public void syncSendsEachMissionOnceWithItsPointsInBatchesThenItsClose() {
    var m = store.start(12, "Visite");
    for (int i = 0; i < 160; i++) store.add(33, -7, 5, 0);
    SyncWorker.sync(app);
    store.add(33, -7, 5, 0);
    store.stop();
    SyncWorker.sync(app);
    assertEquals(List.of("mission_start 200", "mission_points 200", "mission_points 200", "mission_points 200", "mission_stop 200"), stub.requests);
    assertEquals(161, stub.points.get(stub.missions.get(m.uuid)).size());
    assertTrue(store.pending().isEmpty());
  }

  /**
   * The first pass sends mission_start and one point. With the wrong token, the next pass fails on
   * its first request, mission_points with 401. That leaves the closing and the second mission
   * unsent, and the error shown on screen. With the token restored, a pass sends the rest and
   * clears sync_last_error.
   */
  @Test public void syncFailureEndsThePassAndKeepsWhatIsUnsentForTheNext() {
    var m = store.start(12, "Visite");
    store.add(33, -7, 5, 0);
    SyncWorker.sync(app);
    store.add(33, -7, 5, 0);
    store.stop();
    store.start(14, "Retour");
    token("faux");
    SyncWorker.sync(app);
    assertEquals("mission_points 401", stub.requests.get(stub.requests.size() - 1));
    assertEquals(3, stub.requests.size());
    assertTrue(shown().contains("Erreur de synchronisation : Jeton invalide"));
    token("secret");
    SyncWorker.sync(app);
    assertEquals(2, stub.points.get(stub.missions.get(m.uuid)).size());
    assertEquals(2, stub.missions.size());
    assertEquals("", settings.getString("sync_last_error", null));
  }

  @Test public void statusShowsTheGpsTheOpenMissionAndWhatWaits() {
    settings.edit().putBoolean("gps_running", true).putString("gps_last_error", "Signal perdu").commit();
    store.start(7, "Livraison");
    store.add(33.57, -7.59, 5, 0);
    String text = shown();
    // 0,00 km because one point gives no distance. The open vehicle-7 mission with its unsent
    // point is the one pending mission.
    assertTrue(text, text.startsWith("GPS : actif\nErreur GPS : Signal perdu\nMission en cours : Livraison (véhicule 7), 1 points, 0,00 km\nEn attente de synchronisation : 1 mission(s)"));
  }

  @Test public void offlineTripsAreListedWithTheirKmAndCost() {
    offlineTrip();
    store.start(5, "Mission");
    String text = shown();
    // Only the vehicle-0 trip is listed; the open vehicle-5 mission is not.
    assertTrue(text, text.contains("Trajets hors ligne : 1\n\nCourse, "));
    assertTrue(text, text.endsWith(" : 0,10 km\nCoût non défini pour ce trajet."));
  }

  @Test public void costsGoToTheLatestOfflineTripInTheirMode() {
    // With no offline trip, the button only shows a message.
    screen.saveCost.performClick();
    assertEquals("Aucun trajet hors ligne", ShadowToast.getTextOfLatestToast());
    offlineTrip();
    // Two trips exist, and the costs must land on the second, newest one.
    var trip = offlineTrip();
    var costs = new LocalCosts(app);
    screen.label.setText("Dacia");
    screen.l100.setText("8");
    // Decimal commas are accepted; 8 L/100 km at 12,5 plus 0,5 per km quotes 100 km at 150.
    screen.price.setText("12,5");
    screen.maintenance.setText("0,3");
    screen.wear.setText("0,2");
    screen.saveCost.performClick();
    assertEquals(150, costs.quote(trip.uuid, 100).total, 1e-9);
    screen.rate.setText("2");
    // A rate with the box checked stores the flat preset; unchecking it and saving again stores
    // the detail preset.
    screen.fuelIncluded.setChecked(true);
    screen.saveCost.performClick();
    assertEquals("flat", costs.quote(trip.uuid, 100).mode);
    screen.fuelIncluded.setChecked(false);
    screen.saveCost.performClick();
    assertTrue(shown().contains("Dacia\nCarburant + autres charges"));
  }

  @Test public void serverSettingsAreSavedForTheClient() {
    screen.apiUrl.setText("https://missions.test/api.php?r=");
    screen.token.setText("abc");
    // The vehicle field is empty, so start() rejects it, but only after saving the settings.
    screen.start.performClick();
    var api = new ApiClient(app);
    assertEquals("https://missions.test/api.php?r=", api.url());
    assertEquals("abc", api.token());
    screen.apiUrl.setText("https://missions.test/api.php");
    screen.start.performClick();
    // A URL not ending in "r=" makes ApiClient.url() return BuildConfig.API_URL.
    assertEquals(BuildConfig.API_URL, api.url());
  }
}
