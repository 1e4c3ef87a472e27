package com.garletia.adapter.module.salesforce;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Posts Salesforce requests through java.net.HttpURLConnection, so that the JVM's proxy selector
 * (on NetWeaver, the server's proxy settings) chooses the proxy of each request.
 */
public class SAPHttpTransport implements Transport {

    private HttpURLConnection connection;
    private boolean successful;

    /**
     * The configuration is not read: proxies come from the JVM's proxy selector.
     */
    @Override
    public void setConfig(final ConnectorConfig config) {
        // nothing to take from it
    }

    @Override
    public OutputStream connect(final String url, final String soapAction) throws IOException {
        final HashMap<String, String> header = new HashMap<String, String>();
        header.put("SOAPAction", soapAction);
        header.put("Content-Type", "text/xml; charset=UTF-8");
        return connect(url, header);
    }

    @Override
    public OutputStream connect(final String url, final HashMap<String, String> header) throws IOException {
        return connect(url, header, false);
    }

    /**
     * Opens a POST with the given headers; the caller writes the request body to the answer and
     * closes it before reading the content.
     */
    @Override
    public OutputStream connect(final String url, final HashMap<String, String> header, final boolean enableCompression)
            throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        for (final Map.Entry<String, String> entry : header.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (enableCompression) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            return new GZIPOutputStream(connection.getOutputStream());
        }
        return connection.getOutputStream();
    }

    /**
     * The response body, or the error body when the server did not answer 200.
     */
    @Override
    public InputStream getContent() throws IOException {
        successful = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        final InputStream content = successful ? connection.getInputStream() : connection.getErrorStream();
        return "gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(content) : content;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }
}
