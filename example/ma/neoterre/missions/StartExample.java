/*
 * Runs the app on the JVM under Robolectric against a local HTTPS ApiServer, driving the same
 * screen a user would. It fills the form from system properties, presses start, grants location if
 * asked, and hands each service intent the app sent to TrackingService. It then replays GPS fixes
 * read from a CSV file. Between steps it prints the status text, and it saves costs only when a
 * label property is given.
 */
package ma.neoterre.missions;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import api.ApiServer;

/** The host's part of a run: the README's start command says what it does and what it takes. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static final String TOKEN = "jeton-de-demo";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * setup() runs the activity through creation and resume, so onCreate has already built the
   * fields the run writes into.
   */
  private final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity main = screen.get();
  /**
   * Shared by every handIntents call; null while no service instance is running, including after
   * one has stopped itself.
   */
  private ServiceController<TrackingService> service;

  @Test public void run() throws Exception {
    // Port 0 lets the system pick a free port; server.port() reads back the one chosen.
    ApiServer server = new ApiServer(0, TOKEN);
    // ApiServer strips a leading "r=" from the query and treats the rest as the route, so the URL
    // must end with "r=".
    main.apiUrl.setText("https://localhost:" + server.port() + "/api.php?r=");
    main.token.setText(TOKEN);
    main.vehicle.setText(System.getProperty("vehicle", "12"));
    main.title.setText(System.getProperty("title", "Visite client"));
    main.start.performClick();
    // Null when the permission was already granted; start() then began tracking without asking.
    var asked = shadowOf(main).getLastRequestedPermission();
    if (asked != null) {
      shadowOf(app).grantPermissions(asked.requestedPermissions);
      // Two GRANTED results, one per permission start() requests (fine and coarse).
      main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }
    // Under Robolectric, startForegroundService only records the intent, so the service must be
    // run here.
    handIntents();
    var gps = shadowOf(app.getSystemService(LocationManager.class));
    // Each non-blank line is "lat, lon, accuracy"; for example "33.57, -7.59, 8" becomes a fix at
    // 33.57, -7.59 with 8 m accuracy, and a line with fewer than three fields throws.
    for (String line : Files.readAllLines(Path.of(System.getProperty("fixes", "example/fixes.csv")))) {
      if (line.isBlank()) continue;
      String[] f = line.split(",");
      gps.simulateLocation(fix(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), Float.parseFloat(f[2].trim())));
      idleGps();
      // Paces the replay at one fix per real second, while fix() moves the device clock 10 s per
      // fix.
      Thread.sleep(1000);
    }
    show("while recording");
    main.stop.performClick();
    handIntents();
    show("after stop");
    // The cost step is optional: the other fields take the property of the same name, or empty
    // when absent, and a non-empty rate switches to the preset mode.
    if (System.getProperty("label") != null) {
      String[] names = {"label", "l100", "price", "maintenance", "wear", "toll", "rate"};
      EditText[] fields = {main.label, main.l100, main.price, main.maintenance, main.wear, main.toll, main.rate};
      for (int i = 0; i < names.length; i++) fields[i].setText(System.getProperty(names[i], ""));
      // Boolean.getBoolean is true only when the property equals "true", ignoring case.
      main.fuelIncluded.setChecked(Boolean.getBoolean("fuelIncluded"));
      main.saveCost.performClick();
      show("after saving the costs");
    }
    if (ShadowToast.getTextOfLatestToast() != null) System.out.println("last message: " + ShadowToast.getTextOfLatestToast());
    server.stop();
  }

  private void show(String when) {
    // Pausing and resuming runs onResume, which rebuilds the status text before it is read.
    screen.pause().resume();
    System.out.println("--- screen " + when + " ---\n" + main.status.getText());
  }

  /** Starts the service with each intent that the app sent it, as Android does. */
  private void handIntents() {
    // Drains the recorded service starts in the order the app sent them.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      // Created once and reused, so later intents reach the same instance, as with a running
      // service.
      if (service == null) service = Robolectric.buildService(TrackingService.class).create();
      service.withIntent(i).startCommand(0, 1);
      idleGps();
      // Once the service has stopped itself, it is destroyed and dropped, so the next intent
      // creates a fresh instance.
      if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }
  }

  /** A GPS fix 10 s of device time after the last one, as the service's request of 10 s asks. */
  static Location fix(double lat, double lon, float accuracy) {
    // The clock moves before the stamps are taken, so both the wall time and the elapsed-realtime
    // stamp are 10 s after the previous fix.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setAccuracy(accuracy);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return fix;
  }

  /** Waits until the service's GPS thread has handled what was handed to it. */
  static void idleGps() {
    // Skips the main looper and any looper whose thread has ended, idling only the background
    // ones.
    for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
  }
}
