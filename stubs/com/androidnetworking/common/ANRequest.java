// Stand-in for Fast Android Networking (not available here): builds an okhttp3.Request, runs it
// with OkHttp's enqueue and delivers the result on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Request request;

    private ANRequest(Builder builder) {
        RequestBody body = null;
        if (!"GET".equals(builder.method)) {
            body = builder.jsonBody != null
                    ? RequestBody.create(JSON, builder.jsonBody.toString())
                    : RequestBody.create(null, new byte[0]);
        }
        request = new Request.Builder().url(builder.url).method(builder.method, body).build();
    }

    public static class Builder {
        private final String method;
        private final String url;
        private JSONObject jsonBody;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addJSONObjectBody(JSONObject jsonObject) {
            jsonBody = jsonObject;
            return this;
        }

        /**
         * The priority is ignored in this stub, unlike the library, which orders its queued
         * requests by it.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    private interface Parser<T> {
        T parse(String text) throws JSONException;
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        enqueue(listener::onError, response -> {
            try (ResponseBody body = response.body()) {
                Response buffered = response.newBuilder()
                        .body(ResponseBody.create(body.contentType(), body.bytes())).build();
                MAIN.post(() -> listener.onResponse(buffered));
            }
        });
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        getAsParsed(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        getAsParsed(JSONArray::new, listener::onResponse, listener::onError);
    }

    private <T> void getAsParsed(Parser<T> parser, Consumer<T> onResponse, Consumer<ANError> onError) {
        enqueue(onError, response -> {
            String text;
            try (ResponseBody body = response.body()) {
                text = body.string();
            }
            if (!response.isSuccessful()) {
                post(onError, new ANError(response.code(), text, "responseFromServerError", null));
                return;
            }
            T result;
            try {
                result = parser.parse(text);
            } catch (JSONException e) {
                post(onError, new ANError(0, null, "parseError", e));
                return;
            }
            post(onResponse, result);
        });
    }

    private interface Answer {
        void handle(Response response) throws IOException;
    }

    private void enqueue(Consumer<ANError> onError, Answer answer) {
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(onError, new ANError(0, null, "connectionError", e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    answer.handle(response);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private static <T> void post(Consumer<T> target, T value) {
        MAIN.post(() -> target.accept(value));
    }
}
