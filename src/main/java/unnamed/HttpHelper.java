package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HTTP calls of the web storages: one client, answers read whole, error statuses as
 * exceptions, and the base addresses of the services, which are settings.
 */
public final class HttpHelper {

    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private HttpHelper() {
    }

    /** The body of the answer; FileNotFoundException for 404, IOException for another error. */
    public static byte[] send(Request request) throws IOException {
        try (Response response = CLIENT.newCall(request).execute()) {
            byte[] body = response.body() != null ? response.body().bytes() : new byte[0];
            if (response.code() == 404) {
                throw new FileNotFoundException(request.url().encodedPath());
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + ": "
                        + new String(body, StandardCharsets.UTF_8));
            }
            return body;
        }
    }

    public static JSONObject sendJson(Request request) throws IOException {
        try {
            return new JSONObject(new String(send(request), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static RequestBody body(JSONObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    /** A request to the URL with the access token. */
    public static Request.Builder request(String url, String token) {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + token);
    }

    /** A base address: the setting of that key, or the service's own. */
    public static String getBaseUrl(Context context, String key, String defaultUrl) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultUrl);
    }

    /** The time of an ISO 8601 date in UTC, or -1. */
    public static long parseTime(String time) {
        return parseTime(time, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /** The time of a date in that pattern (English names, UTC unless it says), or -1. */
    public static long parseTime(String time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = time == null ? null : format.parse(time, new ParsePosition(0));
        return date == null ? -1 : date.getTime();
    }
}
