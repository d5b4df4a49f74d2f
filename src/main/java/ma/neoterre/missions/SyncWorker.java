package ma.neoterre.missions;

import android.content.Context;

import org.json.JSONObject;

public final class SyncWorker {
    private SyncWorker(){}
    /**
     * Sends each pending mission, oldest first: its creation while it has no server id, its points
     * in batches, then its close once stopped. The first failure ends the pass, and its message is
     * kept in "sync_last_error"; a full pass clears it.
     */
    public static void sync(Context context){
        var store=new GpsStore(context); var api=new ApiClient(context); String error="";
        try{
            for(var m:store.pending()){
                if(m.server==0){m.server=api.send("mission_start",new JSONObject().put("local_id",m.uuid).put("vehicle_id",m.vehicle).put("title",m.title).put("started_at",m.start)).getInt("id");store.serverId(m.uuid,m.server);}
                for(var b=store.batch(m.uuid);b.length()>0;b=store.batch(m.uuid)){api.send("mission_points",new JSONObject().put("mission_id",m.server).put("points",b));store.markSynced(m.uuid,b);}
                if(!m.active()){api.send("mission_stop",new JSONObject().put("mission_id",m.server).put("stopped_at",m.stop));store.closeSynced(m.uuid);}
            }
        }catch(Exception e){error=e.getMessage()!=null?e.getMessage():e.getClass().getSimpleName();}
        finally{store.close();}
        api.prefs().edit().putString("sync_last_error",error).apply();
    }
}
