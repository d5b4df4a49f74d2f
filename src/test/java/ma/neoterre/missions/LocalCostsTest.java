/*
 * Checks LocalCosts: each saving mode gives its quote and its worded summary. A later save on the
 * same trip replaces the earlier mode, and an unknown trip has no defined cost. A database created
 * at version 1 is upgraded with its rows kept in the legacy computation.
 */
package ma.neoterre.missions;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalCostsTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test public void eachModeQuotesAndWordsItsTotal() {
    var costs = new LocalCosts(app);
    costs.save("legacy", "Dacia", 8.0, 12.0, 0.3, 0.2, 20.0);
    // For 100 km: other charges (0.3 + 0.2)×100 = 50, fuel 8×12 = 96, tolls 20, total 166.
    assertEquals("Dacia\nAncien calcul détaillé\nAutres charges : 50,00 DH\nCarburant indicatif : 96,00 DH\nPéages saisis : 20,00 DH\nTOTAL ESTIMÉ : 166,00 DH", costs.summary("legacy", 100));
    costs.save("no-wear", "Dacia", 8.0, 12.0, 0.3, null, null);
    // A missing wear rate leaves the legacy quote incomplete.
    assertFalse(costs.quote("no-wear", 100).complete);
    costs.savePreset("flat", "Clio", 8, 12.0, 2, "flat", 20.0);
    // The flat rate gives 2×100 = 200 plus 20 of tolls = 220; the 96 of fuel is shown but not
    // added.
    assertEquals("Clio\nForfait global (carburant compris)\nForfait : 200,00 DH\nCarburant indicatif : 96,00 DH (déjà compris, non ajouté)\nPéages saisis : 20,00 DH\nTOTAL ESTIMÉ : 220,00 DH", costs.summary("flat", 100));
    costs.savePreset("detail", "Clio", 8, null, 2, "detail", null);
    // Without a fuel price the detail total cannot be computed and is reported as incomplete.
    assertEquals("Clio\nCarburant + autres charges\nAutres charges : 200,00 DH\nCarburant : prix à renseigner\nPéages non inclus\nTotal incomplet : tarif manquant", costs.summary("detail", 100));
    costs.savePreset("detail", "Clio", 8, 12.0, 2, "detail", null);
    // 200 of rate plus 8×12 = 96 of fuel; with no tolls the total is 296.
    assertEquals(296, costs.quote("detail", 100).total, 1e-9);
    costs.save("flat", "Clio", 8.0, 12.0, 0.0, 0.0, null);
    // save() on a trip that held a flat preset replaces it, so the mode becomes legacy.
    assertEquals("legacy", costs.quote("flat", 100).mode);
    assertFalse(costs.quote("unknown", 100).complete);
    assertEquals("Coût non défini pour ce trajet.", costs.summary("unknown", 100));
  }

  @Test public void versionOneRowsKeepTheLegacyComputation() {
    // Builds the version-1 schema by hand in the file LocalCosts opens, so LocalCosts meets an
    // older version on first use.
    var v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("local_costs.db"), null);
    v1.execSQL("CREATE TABLE costs(uuid TEXT PRIMARY KEY,vehicle_label TEXT NOT NULL,fuel_l100 REAL,price_liter REAL,maintenance_km REAL,wear_km REAL,toll_mad REAL)");
    v1.execSQL("INSERT INTO costs VALUES(?,?,?,?,?,?,?)", new Object[] {"old", "Kangoo", 8.0, 12.0, 0.3, 0.2, null});
    v1.setVersion(1);
    v1.close();
    var q = new LocalCosts(app).quote("old", 100);
    assertEquals("legacy", q.mode);
    // (0.3 + 0.2)×100 + 8×12 = 146; the null toll adds nothing.
    assertEquals(146, q.total, 1e-9);
  }
}
