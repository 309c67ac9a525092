/*
 * Writes a ten-byte file under the storage directory and fetches it over HTTP from the app's local
 * server, on the port taken from the server's reported URL. One request asks for a byte range and
 * checks the partial-content status, the Content-Range header and the body; another names a
 * missing file and expects 404. The server is stopped in finally, so it shuts down even when a
 * check fails.
 */
package it.ixnenex.tdownloader.server;

import android.net.Uri;

import it.ixnenex.tdownloader.StorageLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Archive files reach the Cast receiver through the local server, with byte ranges. */
@RunWith(RobolectricTestRunner.class)
public class ServerControllerTest {

    @Test
    public void servesAnArchiveFileFromTheRequestedByteAndAnswers404ForAMissingOne() throws Exception {
        File music = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo/Music");
        // An existing folder is accepted, so storage left by earlier runs does not fail the test.
        assertTrue(music.mkdirs() || music.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(music, "track.mp3"))) {
            out.write("0123456789".getBytes());
        }

        ServerController server = ServerController.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(server.start(false));
        try {
            // The port is read from getServerUrl rather than fixed.
            int port = Uri.parse(server.getServerUrl()).getPort();
            // The request path mirrors Amerigo/Music under the storage directory, and the query
            // parameter is sent as it is.
            HttpURLConnection range = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/Amerigo/Music/track.mp3?fromsdcard=false").openConnection();
            // bytes=4- asks for offset 4 to the end. Of the ten bytes 0 to 9 that is 4 to 9, six
            // bytes, so the header reads bytes 4-9/10 and the body is 456789.
            range.setRequestProperty("Range", "bytes=4-");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 4-9/10", range.getHeaderField("Content-Range"));
            try (InputStream in = range.getInputStream()) {
                // The 16-byte buffer is larger than the six expected bytes, and a single read is
                // taken as the whole body.
                byte[] body = new byte[16];
                int n = in.read(body);
                assertEquals("456789", new String(body, 0, n));
            }

            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/Amerigo/Music/none.mp3?fromsdcard=false").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            server.stop();
        }
        // After stop, isRunning reports false.
        assertTrue(!server.isRunning());
    }
}
