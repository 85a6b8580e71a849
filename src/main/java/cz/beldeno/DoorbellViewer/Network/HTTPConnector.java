package cz.beldeno.DoorbellViewer.Network;

import android.util.Base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * GET with basic authentication. The body stream is returned whatever the status, so a caller
 * sees the device's "401 Unauthorized" page. shutDown() aborts the request, which ends a read
 * that is blocked on the stream; closing the stream does the same, without reading the rest of
 * a body that never ends (a video stream).
 */
public class HTTPConnector {
    private CloseableHttpClient client;
    private HttpGet request;

    public InputStream read(String url, String username, String password) throws ClientProtocolException, IOException {
        client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
        try {
            request = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            throw new ClientProtocolException(e);
        }
        String credentials = username + ":" + password;
        request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        HttpResponse response = client.execute(request);
        return new FilterInputStream(response.getEntity().getContent()) {
            @Override
            public void close() {
                shutDown();
            }
        };
    }

    public InputStream readInfo(String url, String username, String password) throws ClientProtocolException, IOException {
        return read(url, username, password);
    }

    public void shutDown() {
        try {
            if (request != null)
                request.abort();
            if (client != null)
                client.close();
        } catch (IOException e) {
        }
    }
}
