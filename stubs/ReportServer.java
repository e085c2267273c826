// A stand-in for the report server, for runs and tests on this machine. It listens on 127.0.0.1,
// keeps the body of each report POSTed to it (401 without an Authorization header) and answers
// a GET with the bodies kept so far, one a line. Run alone: java stubs/ReportServer.java PORT
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class ReportServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Thread thread;
    private final List<String> bodies = new ArrayList<>();
    private volatile String lastAuthorization;

    // Port 0 takes a free port; getPort() tells which
    public ReportServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "report-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]));
        System.out.println("report server listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized List<String> getBodies() {
        return new ArrayList<>(bodies);
    }

    public String getLastAuthorization() {
        return lastAuthorization;
    }

    // Returns once the server no longer listens
    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                handle(new BufferedInputStream(client.getInputStream()), client.getOutputStream());
            } catch (IOException e) {
                // a closed server socket ends the loop; a broken request is dropped
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String method = requestLine.split(" ")[0];
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // a line with no name, as a blank header name gives, can't be used and is skipped
        }
        if (method.equals("POST")) {
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String authorization = headers.get("authorization");
            if (authorization == null) {
                respond(out, 401, new byte[0]);
                return;
            }
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            synchronized (this) {
                lastAuthorization = authorization;
                bodies.add(new String(body, StandardCharsets.UTF_8));
            }
            respond(out, 200, new byte[0]);
        } else if (method.equals("GET")) {
            StringBuilder kept = new StringBuilder();
            for (String body : getBodies()) {
                kept.append(body).append('\n');
            }
            respond(out, 200, kept.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            respond(out, 405, new byte[0]);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void respond(OutputStream out, int status, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
