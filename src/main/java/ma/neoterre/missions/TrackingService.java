/*
 * Runs location tracking as a foreground service while a mission is active. A start command checks
 * for an active mission, goes foreground, then checks fine-location permission and the enabled
 * providers before subscribing to GPS and network updates. Fixes arrive on the service's own
 * handler thread, are appended to GpsStore and recorded in the settings preferences, where the
 * screen reads the running flag, last error and last fix time. Syncs through SyncWorker run on the
 * same thread, throttled by lastSync. A STOP intent ends the store and triggers a final sync.
 */
package ma.neoterre.missions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class TrackingService extends Service implements LocationListener {
  public static final String START = "ma.neoterre.missions.START";
  public static final String STOP = "ma.neoterre.missions.STOP";
  private GpsStore store;
  private LocationManager gps;
  private HandlerThread thread;
  private Handler handler;
  /**
   * Elapsed-realtime time of the last requested sync, starting at 0. Location callbacks and posted
   * tasks both run on the handler thread, so it is only read and written there.
   */
  private long lastSync;

  /**
   * Stores the status that the screen reads. The writes are asynchronous.
   */
  private void gpsStatus(String error, boolean running) {
    getSharedPreferences("settings", MODE_PRIVATE).edit()
        .putString("gps_last_error", error)
        .putBoolean("gps_running", running)
        .apply();
  }

  @Override public void onCreate() {
    super.onCreate();
    store = new GpsStore(this);
    // Its looper serves both location callbacks and sync tasks, so they run one at a time off the
    // main thread.
    thread = new HandlerThread("NEOTERRE_GPS");
    thread.start();
    handler = new Handler(thread.getLooper());
    gps = (LocationManager) getSystemService(LOCATION_SERVICE);
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel id must match the one used by the notification builder below.
    notificationManager.createNotificationChannel(new NotificationChannel("missions_gps", "Suivi GPS des missions", NotificationManager.IMPORTANCE_LOW));
  }

  private Notification notification() {
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "missions_gps")
        .setContentTitle("Mission professionnelle en cours")
        .setContentText("GPS actif · NEOTERRE Missions")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentIntent(pending)
        .setOngoing(true)
        .build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // The intent is null when the system restarts the sticky service, so that case continues to
    // the mission check.
    if (intent != null && STOP.equals(intent.getAction())) { stopTracking(); return START_NOT_STICKY; }
    if (store.active() == null) {
      gpsStatus("Aucune mission active", false);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // From Android Q on, the foreground start declares the location type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(101, notification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(101, notification());
    } catch (Exception e) {
      gpsStatus("Notification GPS refusée : " + e.getClass().getSimpleName(), false);
      stopSelf();
      return START_NOT_STICKY;
    }
    if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      gpsStatus("Autorisation de position précise absente", false);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // Clears any earlier registration so a repeated start command does not register twice.
      gps.removeUpdates(this);
      // With both providers off no fix can come, so the service stops as it does without the
      // permission.
      boolean gpsOn = gps.isProviderEnabled(LocationManager.GPS_PROVIDER), networkOn = gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if (!gpsOn && !networkOn) {
        gpsStatus("GPS et réseau désactivés", false);
        stopSelf();
        return START_NOT_STICKY;
      }
      if (gpsOn) {
        // The GPS asks for updates at most every 10 s and 8 m; the network provider every 20 s and
        // 20 m.
        gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 8, this, thread.getLooper());
      }
      if (networkOn) {
        gps.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000, 20, this, thread.getLooper());
      }
      gpsStatus("", true);
    } catch (Exception e) {
      gpsStatus("Localisation indisponible : " + e.getClass().getSimpleName(), false);
      Log.e("MissionsGPS", "Provider absent", e);
    }
    // Syncs at start only if more than 20 s have passed since the last sync; with lastSync at 0
    // this holds once uptime passes 20 s.
    handler.post(() -> { if (SystemClock.elapsedRealtime() - lastSync > 20000) { lastSync = SystemClock.elapsedRealtime(); SyncWorker.sync(getApplicationContext()); } });
    return START_STICKY;
  }

  @Override public void onLocationChanged(Location location) {
    // Drops fixes without accuracy, those less precise than 100 m (120 m is dropped), and mock
    // fixes.
    if (location == null || !location.hasAccuracy() || location.getAccuracy() > 100 || location.isFromMockProvider()) return;
    store.add(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.hasSpeed() ? location.getSpeed() : 0);
    getSharedPreferences("settings", MODE_PRIVATE).edit()
        .putLong("gps_last_fix_ms", System.currentTimeMillis())
        .putString("gps_last_error", "")
        .putBoolean("gps_running", true)
        .apply();
    long now = SystemClock.elapsedRealtime();
    // Fixes trigger at most one sync per 60 s: fixes at 10 s and 70 s after a sync give one sync,
    // at 70 s.
    if (now - lastSync >= 60000) { lastSync = now; handler.post(() -> SyncWorker.sync(getApplicationContext())); }
  }

  public void stopTracking() {
    try { gps.removeUpdates(this); } catch (Exception ignored) {}
    gpsStatus("", false);
    store.stop();
    // quitSafely in onDestroy still runs messages already due, so this final sync is not lost.
    handler.post(() -> SyncWorker.sync(getApplicationContext()));
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onDestroy() { try { gps.removeUpdates(this); } catch (Exception ignored) {} gpsStatus("", false); thread.quitSafely(); super.onDestroy(); }
}
