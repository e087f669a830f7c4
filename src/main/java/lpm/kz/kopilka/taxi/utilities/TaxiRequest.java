/*
 * Base for calls to the taxi server API: a subclass supplies a request name and type and
 * implements onResponse and onError. execute builds a fresh AsyncTask, starts the optional
 * progress indicator and runs the task. In the background the parameters are URL-encoded once, and
 * that one string is used as the GET query or POST body and also hashed with a shared secret into
 * a Signature header. On the main thread the progress is stopped and the reply body is parsed as
 * JSON, with its "code" field choosing between the two callbacks.
 */
package lpm.kz.kopilka.taxi.utilities;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TaxiRequest {

    /**
     * Appended to the parameter string before hashing to make the Signature header, so the server
     * must join the same two strings in the same order to verify a request.
     */
    private static final String SECRET = "SIGNATURE_SECRET_PLACEHOLDER";

    public static final int GET = 1;
    public static final int POST = 2;
    /**
     * Milliseconds, applied separately to connecting and to reading the response.
     */
    public static final int TIMEOUT = 15000;
    /**
     * The value the server's "code" field must have for onResponse to be called instead of
     * onError.
     */
    public static final int CODE_SUCCESS = 0;

    private String requestName;
    private int requestType;
    private AsyncTask<Void, Void, Void> requestTask;
    private Progress progress;

    public TaxiRequest(int requestType, String requestName) {
        this.requestType = requestType;
        this.requestName = requestName;
    }

    /**
     * @param parameters parameters to send with request
     * @param progress the progress bar to start and stop synchronously with request
     */
    public void execute(final HashMap<String, Object> parameters, Progress progress) {
        // Kept in a field so onPostExecute can stop the indicator; a later execute call replaces
        // it.
        this.progress = progress;

        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        buildAsyncTask(parameters);
        if (progress != null) progress.start();
        requestTask.execute();
    }

    /**
     * Builds the background task that sends the request and dispatches the result
     * @param parameters parameters to send with request
     */
    private void buildAsyncTask(final HashMap<String, Object> parameters) {

        requestTask = new AsyncTask<Void, Void, Void>() {
            // Written by doInBackground on the worker thread and read in onPostExecute on the main
            // thread; AsyncTask makes the background result visible to onPostExecute.
            String response;

            @Override
            protected Void doInBackground(Void... v) {
                response = makeRequestToServer(parameters);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (progress != null) progress.stop();
                    // makeRequestToServer returns an empty string for any non-200 status or
                    // exception, so this branch covers network and HTTP failures, and onError
                    // receives "".
                    if (response.isEmpty()) {
                        onError(response);
                        return;
                    }

                    // A body that is not JSON, or has no numeric "code", throws into the catch
                    // below, which passes the raw text to onError. An exception thrown by
                    // onResponse also lands there, so onError can run after onResponse has already
                    // started.
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == CODE_SUCCESS)
                        onResponse(jsonObject);
                    else onError(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(response);
                }
            }
        };
    }

    /**
     * Sending request to the server adds signature to the header.
     * @param parameters parameters to send with request
     * @return response string from server
     */
    private String makeRequestToServer(HashMap<String, Object> parameters) {
        String uri;
        String response = "";

        // The same string is sent and signed, so the signature covers exactly the parameters the
        // server receives.
        String parameterString = getParametersString(parameters);

        uri = getUri(requestName);
        // With no parameters the string is empty, so a GET URL ends in a bare "?" and the
        // signature is computed from the secret alone.
        if (requestType == GET) uri += "?" + parameterString;

        try {
            URL url = new URL(uri);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            if (requestType == GET) {
                urlConnection.setRequestMethod("GET");
                // The signature is the Utilities.getMD5 result for the encoded parameters followed
                // by the secret, for example getMD5("a=1&b=2" + SECRET).
                String text = parameterString + SECRET;
                String md5Signature = Utilities.getMD5(text);
                urlConnection.setRequestProperty("Signature", md5Signature);
            } else {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection
                        .setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                // POST requests also carry fixed browser-style headers; GET requests send only the
                // signature.
                String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36";
                urlConnection.setRequestProperty("User-Agent", userAgent);
                urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8,ru;q=0.6,it;q=0.4,fr;q=0.2,kk;q=0.2");
                urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                urlConnection.setRequestProperty("Connection", "keep-alive");
                String text = parameterString + SECRET;
                String md5Signature = Utilities.getMD5(text);
                urlConnection.setRequestProperty("Signature", md5Signature);

                // Uri.Builder has already percent-encoded the parameters, so the body written here
                // is plain ASCII form data.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), "UTF8"));

                try {
                    writer.write(parameterString);
                    writer.flush();
                } finally {
                    writer.close();
                }
            }

            // The body is read only for status 200; any other status leaves response empty, which
            // leads to onError("").
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder stringBuilder = new StringBuilder();

                // InputStreamReader without a charset uses the platform default, and the lines are
                // joined without separators, which leaves a JSON body valid.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;

                try {
                    while ((line = bufferedReader.readLine()) != null)
                        stringBuilder.append(line);
                } finally {
                    bufferedReader.close();
                    urlConnection.disconnect();
                }

                response = stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    static private String getUri(String requestName) {
        // The server base comes from the "kopilka.server" system property, or the built-in default
        // when it is not set; a request named "tariffs" resolves to base/common_api/1.0/tariffs.
        String url = System.getProperty("kopilka.server", "https://203.0.113.1:8089") + "/common_api";
        String version = "1.0";
        return Uri.parse(url).buildUpon()
                .appendPath(version)
                .appendPath(requestName)
                .build().toString();
    }


    /**
     * Builds from HashMap Uri object and extracts parameters from it
     * @param parameters generic parameters from which Uri is built
     */
    protected String getParametersString(HashMap<String, Object> parameters) {
        // A builder with no scheme, host or path builds just the query, for example
        // "?a=1&b=x%20y". The leading "?" is cut off below. Keys follow HashMap iteration order,
        // and a null value makes toString throw.
        Uri.Builder builder = new Uri.Builder();
        if (parameters != null && parameters.size() > 0) {
            for (String key : parameters.keySet())
                builder.appendQueryParameter(key, parameters.get(key).toString());
        }
        String parameterString = builder.build().toString();
        // An empty map builds "", so it is replaced with "?" so that substring(1) yields ""
        // instead of throwing.
        if (parameterString.isEmpty()) parameterString = "?";
        return parameterString.substring(1);
    }

    /**
     * What to do, when response contains no "code" field or "code" != CODE_SUCCESS
     * @param response response from server
     */
    public abstract void onError(String response);

    /**
     * What to do with response from server when "code" == CODE_SUCCESS
     * @param jsonObject response from server in JSONObject type
     */
    public abstract void onResponse(JSONObject jsonObject) throws JSONException, UnsupportedEncodingException;
}
