package app.platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import errors.ApiException;
import errors.ErrorType;
import request.Header;
import request.Interceptor;
import request.PostRequest;
import request.PutRequest;
import request.Request;
import request.Response;

/**
 * The SDK's HTTP client: sends a request over HttpURLConnection and returns status, body and
 * headers. A failure to reach the server is an ApiException of type NETWORK_FAILURE.
 */
public class HttpClient implements Interceptor {

    @Override
    public Response intercept(Request request) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setRequestMethod(request.method.name());
            // The same limit applies to connecting and to each read. Under HttpURLConnection, 0
            // means no limit.
            conn.setConnectTimeout(request.timeoutMillis);
            conn.setReadTimeout(request.timeoutMillis);
            for (Header h : request.headers) {
                conn.setRequestProperty(h.name, h.value);
            }
            // Only POST and PUT bodies are sent. With a null body no output stream is opened.
            String body = request instanceof PostRequest ? ((PostRequest) request).body
                    : request instanceof PutRequest ? ((PutRequest) request).body : null;
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Error codes from 400 up carry their body on the error stream, which may be null;
            // that yields an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                // The null key is the status line. Only the first value of each header is kept.
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    headers.add(new Header(e.getKey(), e.getValue().get(0)));
                }
            }
            return new Response(code, in == null ? "" : read(in), headers);
        } catch (IOException e) {
            // Every IOException, timeouts included, becomes NETWORK_FAILURE, the type
            // RetryingRequest retries.
            throw ApiException.create(e, ErrorType.NETWORK_FAILURE);
        } finally {
            if (conn != null) {
                // Runs after the body has been read, on success and on failure.
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
