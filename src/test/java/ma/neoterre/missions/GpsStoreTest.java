/*
 * Checks GpsStore's rules on a fresh database. Points are stored only while a mission is open, and
 * only one mission is open at a time. seq counts from 1 within each mission. Missions split into
 * pending and offline by vehicle. Path sampling is capped, and distance counts only precise,
 * plausible moves. capturedAt rewrites a point's captured_at, since add() stamps the current time.
 */
package ma.neoterre.missions;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;

import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsStoreTest {
  private final GpsStore store = new GpsStore(RuntimeEnvironment.getApplication());

  private List<String> uuids(List<GpsStore.Mission> missions) { return missions.stream().map(m -> m.uuid).toList(); }

  /** Sets the capture time of a point, which add() stamps with the wall clock. */
  private void capturedAt(String uuid, int seq, long second) {
    // Instant.toString gives an ISO-8601 UTC string, the form add() is expected to store.
    store.getWritableDatabase().execSQL("UPDATE points SET captured_at=? WHERE local_id=? AND seq=?", new Object[] {Instant.ofEpochSecond(second).toString(), uuid, seq});
  }

  @Test public void oneOpenMissionAndSeqFromOnePerMission() throws Exception {
    store.add(1, 1, 5, 0);
    // add() before any start() stores nothing.
    assertEquals(0, DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "points"));
    var first = store.start(3, "A");
    // Starting while a mission is open returns the open mission, not a new one.
    assertEquals(first.uuid, store.start(4, "B").uuid);
    for (int i = 0; i < 3; i++) store.add(1, 1, 5, 0);
    store.stop();
    var second = store.start(3, "C");
    store.add(1, 1, 5, 0);
    // The second mission's own point starts again at seq 1.
    for (int i = 0; i < 3; i++) assertEquals(i + 1, store.batch(first.uuid).getJSONObject(i).getInt("seq"));
    assertEquals(1, store.batch(second.uuid).optJSONObject(0).optInt("seq"));
  }

  /**
   * A vehicle-0 trip never becomes pending. A closed mission stays pending until closeSynced. An
   * open mission with a server id is pending only while it has unsent points. offlineHistory lists
   * the newest trip first.
   */
  @Test public void pendingAndOfflineSplitMissionsByVehicle() {
    var offline = store.start(0, "perso");
    store.add(1, 1, 5, 0);
    store.stop();
    var old = store.start(5, "ancienne");
    store.serverId(old.uuid, 9);
    store.stop();
    var open = store.start(6, "ouverte");
    assertEquals(List.of(old.uuid, open.uuid), uuids(store.pending()));
    store.closeSynced(old.uuid);
    store.serverId(open.uuid, 10);
    assertTrue(store.pending().isEmpty());
    store.add(1, 1, 5, 0);
    assertEquals(List.of(open.uuid), uuids(store.pending()));
    store.markSynced(open.uuid, store.batch(open.uuid));
    assertTrue(store.pending().isEmpty());
    store.stop();
    var later = store.start(0, "retour");
    assertEquals(List.of(later.uuid, offline.uuid), uuids(store.offlineHistory()));
  }

  /**
   * With max 20 the kept latitudes are 5, 10 and so on. With max 10 the list stops at ten entries,
   * the tenth being 50, so the cap cuts the list rather than widening the step.
   */
  @Test public void pathKeepsEveryStepthPointUpToMax() {
    var m = store.start(1, "long");
    for (int i = 1; i <= 100; i++) store.add(i, 0, 5, 0);
    var path = store.path(m.uuid, 20);
    assertEquals(20, path.size());
    assertEquals(5, path.get(0)[0], 0);
    assertEquals(10, path.get(1)[0], 0);
    var capped = store.path(m.uuid, 10);
    assertEquals(10, capped.size());
    assertEquals(50, capped.get(9)[0], 0);
  }

  /**
   * Each row is latitude, accuracy and seconds after a fixed epoch; the asserted 0.2 km equals two
   * of the 0.0009° steps of about 100 m.
   */
  @Test public void distanceCountsOnlyPreciseAndPlausibleMoves() {
    var m = store.start(1, "route");
    // 0.0009° of latitude is about 100 m.
    double[][] fixes = {{0, 5, 0}, {0.0009, 5, 10}, {0.0009675, 5, 20}, {0.002, 90, 25}, {0.0019, 5, 30}, {0.0109, 5, 31}, {0.0118, 5, 2031}, {0.0127, 5, 2041}};
    for (int i = 0; i < fixes.length; i++) {
      store.add(fixes[i][0], 0, (float) fixes[i][1], 0);
      // seq is i + 1 because each point's seq starts at 1 in this mission.
      capturedAt(m.uuid, i + 1, 1_700_000_000L + (long) fixes[i][2]);
    }
    assertEquals(0.2, store.distanceKm(m.uuid), 0);
  }
}
