package tw.org.taltalix.beaconcontentsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection: method, headers and timeouts are applied by configureConnection(),
 * then send() writes the body, ok() tells whether the status is 200 and body() reads the answer.
 */
public final class HttpRequest {

    /** Wraps the I/O failure of a request. */
    public static final class HttpException extends RuntimeException {
        HttpException(IOException cause) {
            super(cause);
        }
    }

    private final String url;
    private final String method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout;
    private int readTimeout;
    private HttpURLConnection connection;

    private HttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(url, "POST");
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url, "GET");
    }

    public HttpRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequest connectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
        return this;
    }

    public HttpRequest readTimeout(int milliseconds) {
        readTimeout = milliseconds;
        return this;
    }

    public HttpRequest configureConnection() {
        if (connection == null) {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            } catch (IOException e) {
                throw new HttpException(e);
            }
        }
        return this;
    }

    public HttpRequest send(String body) {
        configureConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new HttpException(e);
        }
        return this;
    }

    public boolean ok() {
        return code() == HttpURLConnection.HTTP_OK;
    }

    public String body() {
        try {
            InputStream in = code() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    private int code() {
        configureConnection();
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }
}
