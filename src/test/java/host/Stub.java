/*
 * Starts the stub server as a child java process on loopback and waits until it reports that it is
 * listening. It also builds the three server addresses the app reads from its settings. stop ends
 * the process and may be called again.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs stubs/StubServer.java on loopback and gives the app's server settings that point at it. */
public final class Stub {
    public final int port;
    private Process process;

    public Stub(int port) {
        this.port = port;
    }

    /**
     * Port 0 lets the system choose a free port. The socket is closed before returning so that the
     * stub can bind it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public Stub start(String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "stubs/StubServer.java", "--port", String.valueOf(port)));
        command.addAll(Arrays.asList(options));
        // Standard error is discarded. Only the first line of standard output is read, as the
        // readiness signal.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the stub prints. If the process exits first, line is null and start
        // throws.
        String line = out.readLine();
        if (line == null || !line.startsWith("stub listening")) throw new IOException("stub did not start: " + line);
        return this;
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting for the process to exit frees the port before a later start binds it again.
            // Clearing the field makes a second stop do nothing.
            process.waitFor();
            process = null;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public Map<String, String> settings() {
        return Map.of("weather_url", url("/v1/forecast"), "update_url", url("/update.json"), "diag_url", url("/diag"));
    }
}
