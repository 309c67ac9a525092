/*
 * Runs a singleton socket server. start opens a listening socket on a free port, and an accept
 * thread passes each connection to a thread of its own. There serve parses the request, resolve
 * maps the path to a file, and the file is streamed back with plain HTTP/1.1 headers. getServerUrl
 * builds the address clients use, so call it after start; before that its port is 0. start, stop,
 * isRunning and getServerUrl synchronize on the instance, while each serving thread touches only
 * its own socket.
 */
package it.ixnenex.tdownloader.server;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.download2.TransferUtils;

/**
 * Small HTTP server that serves the archive's files to a Cast receiver on the local network. A
 * request path is taken below the Amerigo folder; "?fromsdcard=true" picks the Amerigo folder on
 * the SD card instead of the one in the app storage. Byte ranges are honoured so the receiver can
 * seek.
 */
public class ServerController {

    private static ServerController instance;

    private final Context context;
    private ServerSocket serverSocket;

    private ServerController(Context context) {
        // The application context is kept so that the long-lived singleton holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static synchronized ServerController getInstance(Context context) {
        if (instance == null) {
            instance = new ServerController(context);
        }
        return instance;
    }

    /**
     * Starts listening on a free port. With restart, a running server is stopped first. Returns
     * whether the server is running afterwards.
     */
    public synchronized boolean start(boolean restart) {
        if (restart) {
            stop();
        }
        if (isRunning()) {
            return true;
        }
        try {
            // Port 0 asks the system for any free port; getServerUrl reads the chosen port back.
            serverSocket = new ServerSocket(0);
            // The loop watches this local copy, so after stop or a restart the old thread ends
            // when its own socket closes, whatever the field holds by then.
            final ServerSocket socket = serverSocket;
            Thread acceptThread = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(() -> serve(client)).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }, "ServerController");
            // A daemon thread, so the accept loop never keeps the process alive.
            acceptThread.setDaemon(true);
            acceptThread.start();
            return true;
        } catch (IOException e) {
            CrashReporter.logException(e);
            serverSocket = null;
            return false;
        }
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                CrashReporter.logException(e);
            }
            serverSocket = null;
        }
    }

    public synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public synchronized String getServerUrl() {
        // With no socket, the port part is 0.
        return "http://" + localAddress() + ":" + (serverSocket != null ? serverSocket.getLocalPort() : 0);
    }

    private static String localAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first non-loopback IPv4 address in interface order wins; IPv6 addresses
                    // are skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // When none is found, the loopback address is returned, which is reachable only from this
        // device.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private File resolve(String target) {
        Uri uri = Uri.parse(target);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // A leading Amerigo/ is dropped because root already ends in that folder.
        if (path.startsWith("Amerigo/")) {
            path = path.substring("Amerigo/".length());
        }
        for (String segment : path.split("/")) {
            // Any .. segment rejects the request, and serve answers it with 404.
            if ("..".equals(segment)) {
                return null;
            }
        }
        String root = "true".equalsIgnoreCase(uri.getQueryParameter("fromsdcard"))
                ? TransferUtils.getExternalAmerigoPath(context)
                : new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo").getAbsolutePath();
        File file = new File(root, path);
        // Plain files are addressed as their path plus "." and the extension.
        if (!file.isFile() && path.lastIndexOf('.') > 0) {
            // For example, video/clip.mp4 with no such file falls back to video/clip; the check
            // lastIndexOf > 0 leaves a name such as .nomedia untouched.
            file = new File(root, path.substring(0, path.lastIndexOf('.')));
        }
        return file;
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String requestLine = reader.readLine();
            // null means the client closed before sending anything.
            if (requestLine == null) {
                return;
            }
            String rangeStart = null;
            String header;
            // Headers end at the first empty line, and only Range is read.
            while ((header = reader.readLine()) != null && !header.isEmpty()) {
                if (header.toLowerCase().startsWith("range: bytes=")) {
                    // bytes=200-499 gives 200; the end after the dash is not used, so the body
                    // always runs to the end of the file. An empty start, as in bytes=-500, reads
                    // as 0 below.
                    rangeStart = header.substring("range: bytes=".length()).split("-")[0].trim();
                }
            }
            String[] parts = requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            // parts[1] is the request target, for example /Amerigo/a.mp4 in GET /Amerigo/a.mp4
            // HTTP/1.1.
            File file = parts.length > 1 ? resolve(parts[1]) : null;
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            long length = file.length();
            // A non-numeric start throws NumberFormatException; the catch logs it and the
            // connection closes without a response.
            long start = rangeStart == null || rangeStart.isEmpty() ? 0 : Long.parseLong(rangeStart);
            String status = rangeStart == null ? "200 OK" : "206 Partial Content";
            // For example, a 1000-byte file with Range bytes=200- gets 206, Content-Length 800 and
            // Content-Range bytes 200-999/1000.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status)
                    .append("\r\nAccept-Ranges: bytes\r\nContent-Length: ").append(length - start)
                    .append("\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n");
            if (rangeStart != null) {
                head.append("Content-Range: bytes ").append(start).append("-").append(length - 1).append("/").append(length).append("\r\n");
            }
            // The blank line closes the header block.
            out.write(head.append("\r\n").toString().getBytes());
            // A HEAD request gets the same headers without a body.
            if (!"HEAD".equals(parts[0])) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(start);
                    // Copies from start in 64 KB chunks until read reports the end of the file.
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            out.flush();
        } catch (Exception e) {
            // Any failure, including a client that disconnects mid-copy, is logged, and
            // try-with-resources still closes the socket.
            CrashReporter.logException(e);
        }
    }
}
