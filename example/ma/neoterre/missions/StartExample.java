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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import api.ApiServer;

/**
 * Runs the app as Android would: the stand-in API server, the screen filled and tapped as a driver
 * would, the service given the intents that the screen sends, and one GPS fix a second from the
 * file -Dfixes (lines "latitude,longitude,accuracy in m"). With -Dlabel, the costs (-Dl100, -Dprice,
 * -Dmaintenance, -Dwear, -Dtoll, -Drate, -DfuelIncluded) are then saved for the latest offline trip.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private static final String TOKEN = "jeton-de-demo";
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<TrackingService> service;

  @Test public void run() throws Exception {
    ApiServer server = new ApiServer(0, TOKEN);
    var screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = screen.get();
    main.apiUrl.setText("https://localhost:" + server.port() + "/api.php?r=");
    main.token.setText(TOKEN);
    main.vehicle.setText(System.getProperty("vehicle", "12"));
    main.title.setText(System.getProperty("title", "Visite client"));
    main.start.performClick();
    var asked = shadowOf(main).getLastRequestedPermission();
    if (asked != null) {
      shadowOf(app).grantPermissions(asked.requestedPermissions);
      main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }
    handIntents();
    var gps = shadowOf(app.getSystemService(LocationManager.class));
    for (String line : Files.readAllLines(Path.of(System.getProperty("fixes", "example/fixes.csv")))) {
      if (line.isBlank()) continue;
      String[] f = line.split(",");
      ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(Double.parseDouble(f[0].trim()));
      fix.setLongitude(Double.parseDouble(f[1].trim()));
      fix.setAccuracy(Float.parseFloat(f[2].trim()));
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      gps.simulateLocation(fix);
      idleGps();
      Thread.sleep(1000);
    }
    screen.pause().resume();
    System.out.println("--- screen while recording ---\n" + main.status.getText());
    main.stop.performClick();
    handIntents();
    screen.pause().resume();
    System.out.println("--- screen after stop ---\n" + main.status.getText());
    if (System.getProperty("label") != null) {
      String[] names = {"label", "l100", "price", "maintenance", "wear", "toll", "rate"};
      EditText[] fields = {main.label, main.l100, main.price, main.maintenance, main.wear, main.toll, main.rate};
      for (int i = 0; i < names.length; i++) fields[i].setText(System.getProperty(names[i], ""));
      main.fuelIncluded.setChecked(Boolean.getBoolean("fuelIncluded"));
      main.saveCost.performClick();
      System.out.println("--- screen after saving the costs ---\n" + main.status.getText());
    }
    System.out.println("last message: " + ShadowToast.getTextOfLatestToast());
    server.stop();
  }

  /** Starts the service with each intent that the app sent it, as Android does. */
  private void handIntents() {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(TrackingService.class).create();
      service.withIntent(i).startCommand(0, 1);
      idleGps();
      if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }
  }

  private static void idleGps() {
    for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
  }
}
