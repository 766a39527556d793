/*
 * Stand-in for the JSON-RPC client library org.alexd.jsonrpc, which no registry serves.
 * A small working client: each call POSTs {"id","method","params"} to the URL and returns the
 * "result" of the answer, or throws the answer's "error" as a JSONRPCException.
 */
package org.alexd.jsonrpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCClient {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final String url;
    private int connectionTimeout;
    private int soTimeout;

    private JSONRPCClient(String url) {
        this.url = url;
    }

    public static JSONRPCClient create(String url) {
        return new JSONRPCClient(url);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public Object call(String method, Object... params) throws JSONRPCException {
        JSONObject answer;
        try {
            JSONArray paramArray = new JSONArray();
            for (Object param : params) {
                paramArray.put(param);
            }
            JSONObject request = new JSONObject();
            request.put("id", nextId.getAndIncrement());
            request.put("method", method);
            request.put("params", paramArray);
            answer = new JSONObject(post(request.toString()));
        } catch (IOException ex) {
            throw new JSONRPCException("Unable to reach the JSON-RPC server: " + ex.getMessage(), ex);
        } catch (JSONException ex) {
            throw new JSONRPCException("Invalid JSON-RPC answer: " + ex.getMessage(), ex);
        }

        Object error = answer.opt("error");
        // The library puts the whole error value in the exception, but this stub takes an error
        // object's message field when it has one.
        if (error instanceof JSONObject) {
            throw new JSONRPCException(((JSONObject) error).optString("message", error.toString()));
        } else if (error != null && error != JSONObject.NULL) {
            throw new JSONRPCException(error.toString());
        }
        Object result = answer.opt("result");
        return result == JSONObject.NULL ? null : result;
    }

    public String callString(String method, Object... params) throws JSONRPCException {
        Object result = call(method, params);
        return result == null ? null : result.toString();
    }

    public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
        // A result of another type throws ClassCastException here, whereas the library reports it
        // as a JSONRPCException.
        return (JSONObject) call(method, params);
    }

    public JSONArray callJSONArray(String method, Object... params) throws JSONRPCException {
        return (JSONArray) call(method, params);
    }

    private String post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(soTimeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode() + " with no body");
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new String(data.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
