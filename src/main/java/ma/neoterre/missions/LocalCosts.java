/*
 * Keeps per-trip cost settings in SQLite keyed by uuid and turns them into a price estimate for a
 * distance. save writes rows in the legacy per-km mode, and savePreset writes rows with a given
 * mode and rate; both replace any row with the same uuid. quote reads the row and works out fuel,
 * toll, charges and total by mode. summary formats that quote as French text, using dh for the
 * amounts.
 */
package ma.neoterre.missions;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public final class LocalCosts extends SQLiteOpenHelper {
    public static final class Quote {
        /**
         * These defaults survive only when quote finds no row, in which case complete is set to
         * false.
         */
        public String label="Véhicule"; public double km,total,fuel,toll,charges,liters,rate=1.0;
        public boolean fuelKnown,tollKnown,found,complete=true; public String mode="flat";
    }
    public LocalCosts(Context c){super(c,"local_costs.db",null,2);}
    @Override public void onCreate(SQLiteDatabase db){db.execSQL("CREATE TABLE costs(uuid TEXT PRIMARY KEY,vehicle_label TEXT NOT NULL,fuel_l100 REAL,price_liter REAL,maintenance_km REAL,wear_km REAL,toll_mad REAL,rate_mode TEXT DEFAULT 'legacy',flat_rate REAL DEFAULT 1.0)");}
    /**
     * Rows from version 1 gain the two columns with their defaults, so they are priced as legacy
     * with rate 1.0.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int o,int n){if(o<2){db.execSQL("ALTER TABLE costs ADD COLUMN rate_mode TEXT DEFAULT 'legacy'");db.execSQL("ALTER TABLE costs ADD COLUMN flat_rate REAL DEFAULT 1.0");}}
    /**
     * A null is stored as SQL NULL so quote can tell an unknown value from zero.
     */
    private static void putOrNull(ContentValues v,String k,Double d){if(d==null)v.putNull(k);else v.put(k,d);}
    public void save(String uuid,String name,Double consumption,Double price,Double maintenance,Double wear,Double toll){var v=new ContentValues();v.put("uuid",uuid);v.put("vehicle_label",name);putOrNull(v,"fuel_l100",consumption);putOrNull(v,"price_liter",price);putOrNull(v,"maintenance_km",maintenance);putOrNull(v,"wear_km",wear);putOrNull(v,"toll_mad",toll);v.put("rate_mode","legacy");v.put("flat_rate",1.0);getWritableDatabase().insertWithOnConflict("costs",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
    public void savePreset(String uuid,String label,double l100,Double price,double rate,String mode,Double toll){var v=new ContentValues();v.put("uuid",uuid);v.put("vehicle_label",label);v.put("fuel_l100",l100);putOrNull(v,"price_liter",price);v.putNull("maintenance_km");v.putNull("wear_km");putOrNull(v,"toll_mad",toll);v.put("rate_mode",mode);v.put("flat_rate",rate);getWritableDatabase().insertWithOnConflict("costs",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
    /**
     * liters = km × L/100 ÷ 100. Fuel counts as known only with a price and a positive
     * consumption, and a missing toll counts as 0 without making the quote incomplete. "flat"
     * leaves fuel out of the total, "detail" adds it and needs it, and any other mode charges km ×
     * (maintenance + wear). Example in detail mode: 120 km, 8 L/100, 12 per liter, rate 1.5, toll
     * 30 gives 9.6 L, fuel 115.2, charges 180, total 325.2.
     */
    public Quote quote(String uuid,double km){var q=new Quote();q.km=km;try(var c=getReadableDatabase().rawQuery("SELECT vehicle_label,fuel_l100,price_liter,maintenance_km,wear_km,toll_mad,rate_mode,flat_rate FROM costs WHERE uuid=?",new String[]{uuid})){if(!c.moveToFirst()){q.complete=false;return q;}q.found=true;q.label=c.getString(0);double l100=c.isNull(1)?0:c.getDouble(1);q.liters=km*l100/100.0;q.fuelKnown=!c.isNull(2)&&l100>0;q.fuel=q.fuelKnown?q.liters*c.getDouble(2):0;q.tollKnown=!c.isNull(5);q.toll=q.tollKnown?c.getDouble(5):0;q.mode=c.isNull(6)?"legacy":c.getString(6);q.rate=c.isNull(7)?1.0:c.getDouble(7);if("flat".equals(q.mode)){q.charges=q.rate*km;q.total=q.charges+q.toll;}else if("detail".equals(q.mode)){q.charges=q.rate*km;q.total=q.charges+q.fuel+q.toll;q.complete=q.fuelKnown;}else{q.charges=km*((c.isNull(3)?0:c.getDouble(3))+(c.isNull(4)?0:c.getDouble(4)));q.total=q.charges+q.fuel+q.toll;q.complete=q.fuelKnown&&!c.isNull(3)&&!c.isNull(4);}}return q;}
    /**
     * The French locale uses a decimal comma, so 325.2 becomes "325,20 DH".
     */
    public static String dh(double d){return String.format(Locale.FRANCE,"%.2f DH",d);}
    /**
     * Only a trip without a cost row gets "Coût non défini", whatever label a row holds.
     */
    public String summary(String uuid,double km){var q=quote(uuid,km);if(!q.found)return "Coût non défini pour ce trajet.";String type="flat".equals(q.mode)?"Forfait global (carburant compris)":"detail".equals(q.mode)?"Carburant + autres charges":"Ancien calcul détaillé";var s=new StringBuilder(q.label+"\n"+type+"\n");if("flat".equals(q.mode))s.append("Forfait : ").append(dh(q.charges)).append("\n");else s.append("Autres charges : ").append(dh(q.charges)).append("\n");if(q.fuelKnown)s.append("Carburant indicatif : ").append(dh(q.fuel)).append("flat".equals(q.mode)?" (déjà compris, non ajouté)":"").append("\n");else if(!"flat".equals(q.mode))s.append("Carburant : prix à renseigner\n");if(q.tollKnown)s.append("Péages saisis : ").append(dh(q.toll)).append("\n");else s.append("Péages non inclus\n");if(!q.complete)s.append("Total incomplet : tarif manquant");else s.append("TOTAL ESTIMÉ : ").append(dh(q.total));return s.toString();}
}
