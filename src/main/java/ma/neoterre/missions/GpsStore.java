/*
 * Records GPS missions and their points offline in SQLite and tracks which parts have reached the
 * server. At most one mission is open at a time: start reuses it, add appends points to it with a
 * growing seq, and stop closes it. Sync code takes missions from pending and points from batch,
 * then calls serverId, markSynced and closeSynced to clear the three conditions that keep a
 * mission pending. path and distanceKm derive a drawable track and a filtered distance from the
 * stored points. The query and update methods are synchronized on the store.
 */
package ma.neoterre.missions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GpsStore extends SQLiteOpenHelper {
    /**
     * stop is null while the mission is open, and server stays 0 until serverId stores the
     * server's id. Vehicle 0 marks missions that offlineHistory lists and pending skips.
     */
    public static class Mission { public String uuid,title,start,stop; public int vehicle,server; public boolean active(){return stop==null;}}
    public GpsStore(Context c){super(c,"missions.db",null,1);}
    /**
     * UNIQUE(local_id,seq) makes insertOrThrow fail on a repeated seq within one mission.
     * Timestamps are Instant text, parsed back in distanceKm.
     */
    @Override public void onCreate(SQLiteDatabase db){db.execSQL("CREATE TABLE missions(local_id TEXT PRIMARY KEY, vehicle_id INTEGER NOT NULL, title TEXT,started_at TEXT NOT NULL, stopped_at TEXT, server_id INTEGER NOT NULL DEFAULT 0, closed_synced INTEGER NOT NULL DEFAULT 0)");db.execSQL("CREATE TABLE points(id INTEGER PRIMARY KEY AUTOINCREMENT, local_id TEXT NOT NULL, seq INTEGER NOT NULL, lat REAL, lon REAL, accuracy REAL, speed REAL, captured_at TEXT NOT NULL, synced INTEGER DEFAULT 0, UNIQUE(local_id,seq))");}
    @Override public void onUpgrade(SQLiteDatabase db,int a,int b){}
    /**
     * When a mission is already open it is returned unchanged, and the vehicle and title arguments
     * are ignored.
     */
    public synchronized Mission start(int v,String t){var m=active();if(m!=null)return m;m=new Mission();m.uuid=UUID.randomUUID().toString();m.vehicle=v;m.title=t;m.start=Instant.now().toString();m.server=0;var c=new ContentValues();c.put("local_id",m.uuid);c.put("vehicle_id",m.vehicle);c.put("title",m.title);c.put("started_at",m.start);getWritableDatabase().insertOrThrow("missions",null,c);return m;}
    public synchronized void stop(){var m=active();if(m==null)return;var c=new ContentValues();c.put("stopped_at",Instant.now().toString());getWritableDatabase().update("missions",c,"local_id=?",new String[]{m.uuid});}
    private Mission parse(Cursor c){var m=new Mission();m.uuid=c.getString(0);m.vehicle=c.getInt(1);m.title=c.getString(2);m.start=c.getString(3);m.stop=c.isNull(4)?null:c.getString(4);m.server=c.getInt(5);return m;}
    /**
     * Returns the open mission with the latest started_at, or null when every mission is stopped.
     */
    public synchronized Mission active(){try(var c=getReadableDatabase().rawQuery("SELECT local_id,vehicle_id,title,started_at,stopped_at,server_id FROM missions WHERE stopped_at IS NULL ORDER BY started_at DESC LIMIT 1",null)){return c.moveToFirst()?parse(c):null;}}
    /**
     * A mission is pending when it has no server id, still has unsynced points, or is stopped but
     * its closure has not been sent. Results come oldest first, at most 80.
     */
    public synchronized List<Mission> pending(){var out=new ArrayList<Mission>();try(var c=getReadableDatabase().rawQuery("SELECT local_id,vehicle_id,title,started_at,stopped_at,server_id FROM missions WHERE vehicle_id>0 AND (server_id=0 OR EXISTS (SELECT 1 FROM points p WHERE p.local_id=missions.local_id AND p.synced=0) OR (stopped_at IS NOT NULL AND closed_synced=0)) ORDER BY started_at LIMIT 80",null)){while(c.moveToNext())out.add(parse(c));}return out;}
    /**
     * seq is one more than the mission's current maximum, starting at 1; with seqs 1 to 5 stored,
     * the next point gets 6. With no open mission the fix is dropped.
     */
    public synchronized void add(double lat,double lon,float acc,float speed){var m=active();if(m==null)return;long seq=1;try(var c=getReadableDatabase().rawQuery("SELECT COALESCE(MAX(seq),0)+1 FROM points WHERE local_id=?",new String[]{m.uuid})){if(c.moveToFirst())seq=c.getLong(0);}var p=new ContentValues();p.put("local_id",m.uuid);p.put("seq",seq);p.put("lat",lat);p.put("lon",lon);p.put("accuracy",acc);p.put("speed",speed);p.put("captured_at",Instant.now().toString());getWritableDatabase().insertOrThrow("points",null,p);}
    public synchronized void serverId(String u,int id){var c=new ContentValues();c.put("server_id",id);getWritableDatabase().update("missions",c,"local_id=?",new String[]{u});}
    /**
     * Returns at most 150 unsynced points, lowest seq first, so the oldest points are sent first.
     */
    public synchronized JSONArray batch(String u){var out=new JSONArray();try(var c=getReadableDatabase().rawQuery("SELECT seq,lat,lon,accuracy,speed,captured_at FROM points WHERE local_id=? AND synced=0 ORDER BY seq LIMIT 150",new String[]{u})){while(c.moveToNext()){var o=new JSONObject();try{o.put("seq",c.getLong(0));o.put("lat",c.getDouble(1));o.put("lon",c.getDouble(2));o.put("accuracy",c.getDouble(3));o.put("speed",c.getDouble(4));o.put("at",c.getString(5));out.put(o);}catch(Exception e){/* a row that cannot be serialized is left out of the batch */}}}return out;}
    /**
     * Each point is flagged by its seq inside one transaction, so the whole batch is marked or
     * none of it. Entries that are not objects are skipped. A missing seq reads as 0, which
     * matches no row.
     */
    public synchronized void markSynced(String u,JSONArray values){var db=getWritableDatabase();db.beginTransaction();try{for(int i=0;i<values.length();i++){var p=values.optJSONObject(i);if(p==null)continue;var c=new ContentValues();c.put("synced",1);db.update("points",c,"local_id=? AND seq=?",new String[]{u,String.valueOf(p.optInt("seq"))});}db.setTransactionSuccessful();}finally{db.endTransaction();}}
    public synchronized void closeSynced(String u){var c=new ContentValues();c.put("closed_synced",1);getWritableDatabase().update("missions",c,"local_id=?",new String[]{u});}
    public synchronized long count(String u){try(var c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM points WHERE local_id=?",new String[]{u})){return c.moveToFirst()?c.getLong(0):0;}}
    public synchronized List<Mission> offlineHistory(){var out=new ArrayList<Mission>();try(var c=getReadableDatabase().rawQuery("SELECT local_id,vehicle_id,title,started_at,stopped_at,server_id FROM missions WHERE vehicle_id=0 ORDER BY started_at DESC LIMIT 100",null)){while(c.moveToNext())out.add(parse(c));}return out;}
    /**
     * step = ceil(count / max(20, max)), and only seqs divisible by step are kept, up to max rows.
     * With 1000 points and max 200, step is 5 and seqs 5, 10, …, 1000 give 200 points. With max 10
     * and 100 points, step is 5, so 20 rows match but only the first 10 are returned.
     */
    public synchronized List<double[]> path(String u,int max){var out=new ArrayList<double[]>();long c=count(u);long step=Math.max(1,(long)Math.ceil(c/(double)Math.max(20,max)));try(var q=getReadableDatabase().rawQuery("SELECT lat,lon FROM points WHERE local_id=? AND seq % ?=0 ORDER BY seq LIMIT ?",new String[]{u,Long.toString(step),Integer.toString(max)})){while(q.moveToNext())out.add(new double[]{q.getDouble(0),q.getDouble(1)});}return out;}
    // Skips imprecise fixes (>80 m), and only counts jumps of 8 m or more that are plausible for the elapsed time.
    public synchronized double distanceKm(String u){double m=0,prevLat=0,prevLon=0;long prevT=0;boolean ok=false;try(var c=getReadableDatabase().rawQuery("SELECT lat,lon,accuracy,captured_at FROM points WHERE local_id=? ORDER BY seq",new String[]{u})){while(c.moveToNext()){double lat=c.getDouble(0),lon=c.getDouble(1),acc=c.getDouble(2);long t;try{t=Instant.parse(c.getString(3)).getEpochSecond();}catch(Exception e){continue;}if(acc>80){ok=false;continue;}if(ok){long dt=t-prevT;var r=new float[1];Location.distanceBetween(prevLat,prevLon,lat,lon,r);double d=r[0];if(dt>0&&dt<=1800&&d>=8&&d<=Math.max(120,dt*55.0))m+=d;}prevLat=lat;prevLon=lon;prevT=t;ok=true;}}return Math.round(m/10)/100.0;}
}
