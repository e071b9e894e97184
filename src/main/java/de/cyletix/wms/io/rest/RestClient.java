/*
 * Shared HTTP layer for JSON REST clients. Subclasses pass a path to request, which joins it to a
 * normalized API root and opens an HttpURLConnection with default and extra headers. It then
 * streams an optional body through a BodyWriter and wraps the reply in HttpStreamResponse.
 * jsonBodyWriter and readJsonBody use the one Gson given to the constructor, so outgoing and
 * incoming JSON share the same configuration.
 */
package de.cyletix.wms.io.rest;

import android.net.TrafficStats;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.cyletix.wms.util.App;
import de.cyletix.wms.util.InterruptAwareWriter;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class RestClient {

    private final Gson gson;
    protected final String apiRoot;

    protected static final String GET = "GET";
    protected static final String PATCH = "PATCH";
    protected static final String POST = "POST";

    protected RestClient(String apiRoot, Gson gson) {
        this.apiRoot = apiRoot.replaceFirst("/*$", "") + "/";
        this.gson = gson;
    }

    protected String requestUrl(String path) {
        // Only spaces and plus signs are percent-encoded, so "Items('A B+C')" becomes
        // "Items('A%20B%2BC')" and every other character passes through as written.
        return this.apiRoot + path.replace(" ", "%20").replace("+", "%2B");
    }

    private static boolean acceptAnyHost(String hostname, SSLSession sslSession) {
        return true;
    }

    protected <C extends Exception> HttpStreamResponse request(
            String method, String path,
            Map<String, String> extraHeaders, String contentType, BodyWriter bodyWriter
    ) throws C, IOException {
        Logger.debug(method + " " + path);

        URL url = new URL(requestUrl(path));


        // Tags this thread's sockets for Android traffic accounting, using the thread id narrowed
        // to int.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        // A read timeout of zero waits for the response indefinitely, while connecting gives up
        // after five seconds.
        conn.setReadTimeout(0);
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        conn.setRequestProperty("User-Agent", App.getName() + " " + App.getFriendlyVersion());
        conn.setRequestProperty("Accept", "application/json");
        // Gzip is offered to the server, but HttpStreamResponse decompresses only when the reply
        // declares that encoding.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        // Extra headers are set after the defaults, so an entry with the same name replaces the
        // default value.
        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Without a BodyWriter no output stream is opened and contentType is ignored.
        if (bodyWriter != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Closing the stream finishes the request body before the response is read.
            try (OutputStream stream = conn.getOutputStream()) {
                bodyWriter.write(stream);
            }
        }

        // The HttpStreamResponse constructor asks for the status code, which waits for the
        // server's reply.
        return new HttpStreamResponse(conn);
    }

    private static void trustAllCerts() {
        try {
            // Create a trust manager that does not validate certificate chains
            X509TrustManager[] trustAllCerts = new X509TrustManager[] {new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
            };

            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Util.error(e);
        }
    }

    /**
     * Serialization waits until the returned writer runs and starts again from body on each run,
     * so the same writer can be reused for a retried request.
     */
    protected BodyWriter jsonBodyWriter(final Object body) {
        return outputStream -> {
            try (
                    Writer streamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                    Writer writer = new InterruptAwareWriter(streamWriter);
                    BufferedWriter bw = new BufferedWriter(writer)
            ) {
                gson.toJson(body, bw);
                bw.flush();
            }
        };
    }

    /**
     * Gson parse errors become JsonReadException, so callers only deal with IOException; an empty
     * reader yields null instead of an exception.
     */
    protected <T> T readJsonBody(Reader reader, Class<T> clazz) throws IOException {
        try {
            return gson.fromJson(reader, clazz);
        } catch (JsonParseException e) {
            throw new JsonReadException(e);
        }
    }
}
