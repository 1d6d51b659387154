package com.torvevio.warda.al.jazairia.app.zrikaphone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's server) and hands the parsed
 * figures to the callback; a failure reports the stream's address with a return code.
 */
class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * onMetadataFailed codes: -1 the server didn't answer, -2 it answered with an HTTP error, -3 the
     * page was not a status line.
     */
    interface Callback {
        void onMetadataLoaded(StreamMetadata result);

        void onMetadataFailed(String uri, int retCode);
    }

    private final Callback callback;
    private String uri;
    private int retCode;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                retCode = -2;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled())
                    body.write(buffer, 0, n);
            }
            StreamMetadata result = StreamMetadata.parse(body.toString("UTF-8"));
            if (result == null)
                retCode = -3;
            return result;
        } catch (IOException e) {
            retCode = -1;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null)
            callback.onMetadataLoaded(result);
        else
            callback.onMetadataFailed(uri, retCode);
    }
}
