/*
 * Fetches a URL with an HTTP GET and hands the whole response body to callback.onResponse as a
 * String, decoded with the platform's default encoding. An IOException or SecurityException leads
 * to callback.onError instead. Both callbacks run on this fetcher's own thread once it is started.
 * The stream and the connection are closed in every case, and failures on close are only printed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UrlFetcher extends Thread {
    private String url;
    private ResponseHandler callback;

    public UrlFetcher(final String url, final ResponseHandler callback) {
        this.url = url;
        this.callback = callback;
    }

    public final void run() {
        HttpConnection open = null;
        InputStream openInputStream = null;
        try {
            open = (HttpConnection) Connector.open(this.url);
            open.setRequestMethod("GET");
            openInputStream = open.openInputStream();
            final byte[] buf = new byte[2048];
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads in 2048-byte chunks until read returns -1, so the whole body is held in memory
            // before onResponse is called.
            while (true) {
                final int read;
                if ((read = openInputStream.read(buf)) == -1) {
                    break;
                }
                byteArrayOutputStream.write(buf, 0, read);
                byteArrayOutputStream.flush();
            }
            this.callback.onResponse(new String(byteArrayOutputStream.toByteArray()));
        } catch (IOException e) {
            this.callback.onError();
        } catch (SecurityException e2) {
            this.callback.onError();
        } finally {
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (open != null) {
                try {
                    open.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
    }
}
