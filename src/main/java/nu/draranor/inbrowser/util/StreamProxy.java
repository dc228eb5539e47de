/*
 * Relays HTTP on the loopback interface: init binds a server socket on a free port, start runs the
 * accept loop on a new thread, and each client is handed to relay on a thread of its own. relay
 * reads the request line and Range header, fetches the target through the proxy, and writes status
 * line, headers and body back before closing. The volatile isRunning flag, set by start and
 * cleared by stop, ends both the accept loop and body copies in progress; init must run before
 * start and getPort.
 */
package nu.draranor.inbrowser.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A local HTTP relay on 127.0.0.1. A request for http://127.0.0.1:port/ORIGINAL_URL is fetched
 * through the Tor HTTP proxy on 127.0.0.1:8118, and its status line, headers and body are streamed
 * back to the client.
 */
public class StreamProxy implements Runnable {

    private static final String TAG = "StreamProxy";
    private ServerSocket serverSocket;
    private Thread thread;
    /**
     * Written by stop and read by the accept and relay threads.
     */
    private volatile boolean isRunning;

    public void init() {
        try {
            // Port 0 lets the system choose; getPort reads the chosen one back.
            serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "Unable to open the relay socket", e);
        }
    }

    public void start() {
        isRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        isRunning = false;
        try {
            // Closing makes a blocked accept throw, so the loop rechecks isRunning and ends.
            serverSocket.close();
        } catch (Exception e) {
            // Already closed
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                final Socket client = serverSocket.accept();
                // Each client gets its own thread, since a player may open several range requests.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        relay(client);
                    }
                }).start();
            } catch (IOException e) {
                // The socket was closed by stop(), or the accept failed
            }
        }
    }

    private void relay(Socket client) {
        HttpURLConnection connection = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String url = parts[1].substring(1);

            String range = null;
            String line;
            // Headers end at the first empty line; only Range is kept and sent on, e.g. "Range:
            // bytes=100-" gives "bytes=100-".
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }

            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8118));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            // This call sends the request; its status, such as 206 for a range, is passed on as it
            // is.
            int code = connection.getResponseCode();

            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(code).append(" ").append(connection.getResponseMessage()).append("\r\n");
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                String name = header.getKey();
                // The null key is the status line; the body is sent unchunked and the connection
                // is closed after it.
                if (name == null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection")) {
                    continue;
                }
                for (String value : header.getValue()) {
                    head.append(name).append(": ").append(value).append("\r\n");
                }
            }
            // Every response is closed after its body, so the client reads until end of stream.
            head.append("Connection: close\r\n\r\n");

            OutputStream out = client.getOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));

            // From 400 up getInputStream throws, so the body comes from the error stream, which
            // can be null.
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body != null) {
                byte[] buffer = new byte[8192];
                int read;
                // isRunning is checked between 8 KB chunks, so stop ends long transfers.
                while (isRunning && (read = body.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                body.close();
            }
            out.flush();
        } catch (Exception e) {
            Log.d(TAG, "Relay ended: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                client.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
