/*
 * Runs one service call off the main thread and hands its JSON reply back to the main thread.
 * doInBackground builds a form body from every argument after the first, posts it, and reads the
 * whole reply as one JSON object. AsyncTask then passes that object to the caller's onPostExecute
 * override. An AsyncTask instance runs only once, so callers create a new one for each call.
 */
package e4.percept;

import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Calls the web service. execute(name, "Key|value", ...) POSTs the pairs form-encoded to
 * service_url + name and hands the reply, parsed as a JSONObject, to the caller's onPostExecute.
 * Any failure hands on {"Error": the exception's class}, e.g. "class java.net.ConnectException".
 */
public class _p_service extends AsyncTask<String, Void, JSONObject> {

    /**
     * Read once from the string resource in the constructor, so every call of this instance goes
     * to the same base address.
     */
    private final String serviceUrl;

    public _p_service(Context context) {
        serviceUrl = context.getString(R.string.service_url);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 1; i < params.length; i++) {
                // The limit of 2 splits only at the first '|', so the value may itself contain
                // '|'. For example, "UserGUID|a|b&c=d é" gives the key UserGUID and the value
                // "a|b&c=d é". An argument with no '|' makes pair[1] throw, and the caller gets an
                // Error reply.
                String[] pair = params[i].split("\\|", 2);
                // '&' goes only between pairs. URLEncoder escapes '&', '=' and '|' inside keys and
                // values and turns spaces into '+'.
                form.append(i > 1 ? "&" : "").append(URLEncoder.encode(pair[0], "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
            }

            // params[0], the call name, is appended directly to service_url.
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + params[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // The "\\A" delimiter makes next() return the whole stream as one token. A failing
            // HTTP status makes getInputStream throw, for example FileNotFoundException for an
            // unknown call. An empty body makes next() throw.
            Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(reply.next());
        } catch (Exception ex) {
            JSONObject error = new JSONObject();
            try {
                // Class.toString() prefixes "class ", which is the exact form the screens compare
                // against.
                error.put("Error", ex.getClass().toString());
            } catch (Exception ignore) {}
            return error;
        }
    }
}
