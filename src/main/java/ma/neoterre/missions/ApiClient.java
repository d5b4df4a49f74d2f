/*
 * Sends JSON requests over HTTPS to a base URL kept in private preferences, adding a bearer token
 * when one is stored. send appends a route to url(), rejects any non-HTTPS result, posts the body
 * when one is given (otherwise it is a plain GET), and parses the reply as a JSON object. Error
 * statuses become exceptions carrying the server's "error" field.
 */
package ma.neoterre.missions;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ApiClient {
    private final Context context;
    public ApiClient(Context c){this.context=c.getApplicationContext();}
    public SharedPreferences prefs(){return context.getSharedPreferences("settings",Context.MODE_PRIVATE);}
    public String token(){return prefs().getString("token","");}
    public String url(){
        String v=prefs().getString("api_url",BuildConfig.API_URL);
        // A stored URL is used only if it ends with "r=", because routes are appended to it
        // directly; any other stored value falls back to the built-in default.
        return v.endsWith("r=")?v:BuildConfig.API_URL;
    }
    public JSONObject send(String route, JSONObject body) throws Exception {
        var u=new URL(url()+route); if(!u.getProtocol().equals("https"))throw new IllegalArgumentException("HTTPS obligatoire");
        var c=(HttpURLConnection)u.openConnection(); try{c.setConnectTimeout(12000); c.setReadTimeout(15000);
        c.setRequestProperty("Accept","application/json");
        String tok=token();
        if(!tok.isEmpty()) c.setRequestProperty("Authorization","Bearer "+tok);
        if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
        // Statuses of 400 and above are read from the error stream, which can be null, hence the
        // check below.
        int code=c.getResponseCode(); InputStream in=code<400?c.getInputStream():c.getErrorStream();
        if(in==null)throw new Exception("HTTP "+code);
        // An error reply is still parsed as JSON first, so a non-JSON error body surfaces as a
        // JSON parsing exception instead of the HTTP message.
        try(in){String res=new String(in.readAllBytes(),StandardCharsets.UTF_8); var j=new JSONObject(res); if(code>=400) throw new Exception(j.optString("error","HTTP "+code)); return j;}
        }finally{c.disconnect();}
    }
}
