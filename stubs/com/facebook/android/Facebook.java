// Stand-in for the Facebook Android SDK's Facebook class (com.facebook.android, legacy SDK).
//
// Sign-in completes at once with the token "token-<id>" of the user named by the system property
// "stub.facebook.user" (default "100001"). Graph calls go over HTTP to the server stand-in at the
// system property "stub.graph.url" (default "http://localhost:8089/graph/"). Every request carries
// access_token; GET/DELETE send their parameters in the query, POST as a form body
// (application/x-www-form-urlencoded, or multipart/form-data when a parameter is bytes).
// String[] values are sent comma-joined. Requests the app makes, and the replies it reads:
//   GET  me?fields=name, picture, locale     -> {"id","name","picture":{"data":{"url"}},"locale"}
//   GET  me?fields=name, picture             -> {"id","name","picture":{"data":{"url"}}}
//   GET  me/friends?fields=installed,picture,name
//                                            -> {"data":[{"id","name","picture":{"data":{"url"}},"installed":true?}]}
//   POST me/photos  message, url | picture (multipart file part), [privacy, no_story=1] -> {"id":"<photoId>"}
//   GET  <photoId>?fields=source,picture,images -> {"id","picture":"<thumb url>","source":"<image url>"}
//   POST <photoId>/comments  message          -> {"id":"<commentId>"}
//   POST <photoId>/likes, POST <commentId>/likes -> true
//   POST me/feed  message, name, [description, link, caption, picture] -> {"id"} (not called by the app)
//   GET  method/fql.multiquery?queries={"query1":"... object_id = <photoId> ... LIMIT <n>","query2":...}
//        -> [{"name":"query1","fql_result_set":[{"id","user_likes","can_like","fromid","text"}]},
//            {"name":"query2","fql_result_set":[{"uid","name"}]}]
//   GET  method/auth.expireSession (logout)  -> true
// Errors: a status >= 400 with a body {"error":{"message","type"}} is handed back like a reply, so
// Util.parseJson throws FacebookError; a status >= 400 without a body throws IOException.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;

    private String appId;
    private String accessToken = null;
    private long accessExpires = 0;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    /**
     * Valid while there is a token and its expiry (0 = never) has not passed.
     */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Signs in at once, without a dialog, as the user named by "stub.facebook.user".
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String userId = System.getProperty("stub.facebook.user", "100001");
        setAccessToken("token-" + userId);
        setAccessExpires(System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000);
        Bundle values = new Bundle();
        values.putString(TOKEN, accessToken);
        values.putString(EXPIRES, String.valueOf(EXPIRES_IN_SECONDS));
        listener.onComplete(values);
    }

    /**
     * authorize never waits for an activity result, so there is nothing to finish here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * A valid session gets a fresh expiry. The app passes no listener.
     */
    public void extendAccessTokenIfNeeded(Context context, Object serviceListener) {
        if (isSessionValid()) {
            setAccessExpires(System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000);
        }
    }

    /**
     * The dialog completes at once, reporting the recipients as "to[i]".
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        String to = parameters.getString("to");
        if (to != null && to.length() > 0) {
            String[] ids = to.split(",");
            for (int i = 0; i < ids.length; i++) {
                values.putString("to[" + i + "]", ids[i]);
            }
        }
        listener.onComplete(values);
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        return request(graphPath, parameters, "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        return openUrl(graphPath, httpMethod, parameters);
    }

    /**
     * Old REST API call: the "method" parameter names the path "method/<name>" and is sent too.
     */
    public String request(Bundle parameters) throws FileNotFoundException, MalformedURLException, IOException {
        return openUrl("method/" + parameters.getString("method"), "GET", parameters);
    }

    /**
     * Ends the session on the server, then forgets the token.
     */
    String logout(Context context) throws MalformedURLException, IOException {
        Bundle params = new Bundle();
        params.putString("method", "auth.expireSession");
        String response = request(params);
        setAccessToken(null);
        setAccessExpires(0);
        return response;
    }

    private String openUrl(String path, String httpMethod, Bundle parameters) throws MalformedURLException,
            IOException {
        Bundle params = new Bundle(parameters);
        if (accessToken != null) {
            params.putString(TOKEN, accessToken);
        }
        String url = System.getProperty("stub.graph.url", "http://localhost:8089/graph/") + path;
        boolean post = "POST".equals(httpMethod);
        if (!post && !params.isEmpty()) {
            url += "?" + encodeUrl(params);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(httpMethod);
            if (post) {
                conn.setDoOutput(true);
                if (hasBytes(params)) {
                    String boundary = "stub-" + Long.toHexString(System.nanoTime());
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    writeMultipart(conn.getOutputStream(), boundary, params);
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(encodeUrl(params).getBytes("UTF-8"));
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String response = in == null ? "" : read(in);
            if (code >= 400 && response.length() == 0) {
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new FileNotFoundException(url);
                }
                throw new IOException("HTTP " + code + " for " + url);
            }
            return response;
        } finally {
            conn.disconnect();
        }
    }

    private static String value(Object value) {
        if (value instanceof String[]) {
            StringBuilder sb = new StringBuilder();
            for (String s : (String[]) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(s);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    private static boolean hasBytes(Bundle params) {
        for (String key : params.keySet()) {
            if (params.get(key) instanceof byte[]) {
                return true;
            }
        }
        return false;
    }

    private static String encodeUrl(Bundle params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value(params.get(key)), "UTF-8"));
        }
        return sb.toString();
    }

    private static void writeMultipart(OutputStream out, String boundary, Bundle params) throws IOException {
        for (String key : params.keySet()) {
            Object value = params.get(key);
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            if (value instanceof byte[]) {
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                out.write((byte[]) value);
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
                out.write(value(value).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
