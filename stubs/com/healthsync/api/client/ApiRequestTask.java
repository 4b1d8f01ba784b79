/*
 * Replacement for the health cloud SDK's request task (com.healthsync.api.client, not served by any
 * registry). It does real HTTP: each request is a form POST to <base>/<operation>, where <base> is
 * the setting "healthsync.api.url" (a Java system property, default http://localhost:8090).
 * com.healthsync.server.HealthCloudServer is the server that answers it. The reply body is the
 * result of get(); a request that cannot reach the server throws from get().
 * Arguments, by operation (as the newcloud classes pass them):
 *   sendData:           datasource, JSON record, [token]
 *   getData:            datasource, cusid, start time, end time, token, busiId, model
 *   getMigrationStatus: origin cusid
 *   startMigration:     origin cusid, destination cusid
 */
package com.healthsync.api.client;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ApiRequestTask extends AsyncTask<String, Void, String> {
    public static final String URL_SETTING = "healthsync.api.url";

    private static final String[][] FIELDS = {
            {"sendData", "datasource", "data", "token"},
            {"getData", "datasource", "cusid", "start_time", "end_time", "token", "busi_id", "model"},
            {"getMigrationStatus", "origin"},
            {"startMigration", "origin", "dest"},
    };

    public String devid;
    public String devkey;
    public TaskCallback<String> readFromServer;

    @Override
    protected String doInBackground(String... args) {
        String[] names = null;
        for (String[] op : FIELDS) {
            if (op[0].equals(args[0])) names = op;
        }
        if (names == null) {
            throw new IllegalArgumentException("unknown operation " + args[0]);
        }
        try {
            StringBuilder form = new StringBuilder();
            form.append("devid=").append(encode(devid)).append("&devkey=").append(encode(devkey));
            for (int i = 1; i < names.length && i < args.length; i++) {
                form.append('&').append(names[i]).append('=').append(encode(args[i]));
            }
            String base = System.getProperty(URL_SETTING, "http://localhost:8090");
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + args[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            conn.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (readFromServer != null) {
            readFromServer.taskFinish(result);
        }
    }

    private static String encode(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
