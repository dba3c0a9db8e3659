// Working replacement for the news and score feed sites, which can't be reached here: a local
// HTTP proxy. The JVM's http.proxyHost/https.proxyHost point the app's fixed feed addresses at it;
// it answers each request with the RSS file named after the requested host (feeds.bbci.co.uk.xml
// for http://feeds.bbci.co.uk/...) from the folder it is given, 404 where there is none, and it
// refuses CONNECT, so an https feed fails as an unreachable one does.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

public class FeedSites implements Runnable {
    private final ServerSocket socket;
    private final File folder;

    /** folder may be null: then every feed answers 404. */
    public FeedSites(File folder) throws IOException {
        this.folder = folder;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "feed-sites");
        thread.setDaemon(true);
        thread.start();
    }

    public void useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                // The client went away; serve the next one.
            }
        }
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        OutputStream out = client.getOutputStream();
        if (request[0].equals("CONNECT") || request.length < 2) {
            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        File feed = folder == null ? null : new File(folder, URI.create(request[1]).getHost() + ".xml");
        if (feed == null || !feed.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        byte[] body = Files.readAllBytes(feed.toPath());
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
    }
}
