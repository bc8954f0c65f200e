/*
 * Drives the app from typed commands so that a person or script can use it without a device. A
 * daemon thread copies standard input into a queue. The test thread takes one line at a time,
 * splits it into words and hands it to AppHarness or Stub. While no line is waiting, the test
 * thread keeps settling the app so that delayed work still runs. A failing command prints ERROR
 * and the loop goes on. Only "quit", or the end of input, stops the app and the stub and ends the
 * method.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: starts stubs/ and the app, then reads typed lines from standard
 * input, each standing in for a tap or a page script, and prints what the app does. Not a test:
 * the start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppHost {
    private static final String HELP = "commands: open PAGE | call METHOD [ARGS...] | back | stop | start | restart"
            + " | grant | fix LAT LNG [SPEED BEARING] | download PERCENT (100 done, -1 failed) | wait MS"
            + " | stub stop | stub start [OPTIONS] | quit";

    @Test
    public void run() throws Exception {
        // Makes AppHarness print each app line as it is recorded, so output appears while commands
        // run.
        AppHarness.echo = true;
        // The stub's port and start options come from system properties, with 8098 and no options
        // when they are unset.
        int port = Integer.parseInt(System.getProperty("mo.stub.port", "8098"));
        String options = System.getProperty("mo.stub.args", "").trim();
        Stub stub = new Stub(port);
        // With STUB=off the stub is not started, but the app's settings still point at its port.
        // Options are split on runs of spaces.
        if (!"off".equals(System.getenv("STUB"))) stub.start(options.isEmpty() ? new String[0] : options.split(" +"));
        System.out.println("stub on " + stub.url("/") + "; remote on http://127.0.0.1:8099/ once switched on");
        AppHarness harness = AppHarness.start(stub.settings());
        System.out.println(HELP);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // Reading happens on its own thread because readLine blocks. This leaves the test thread
        // free to run the main looper.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (Exception ignored) {
            }
            // End of input, or a read error, queues "quit", so the app and the stub are shut down
            // as if it had been typed.
            input.add("quit");
        }, "stdin");
        // As a daemon, a reader still blocked on input does not keep the JVM alive after run
        // returns.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = input.poll(100, TimeUnit.MILLISECONDS);
            // If nothing arrives within 100 ms, the app is settled and polling resumes. Timers and
            // worker results then reach the page between commands.
            if (line == null) {
                harness.settle();
                continue;
            }
            List<String> words = words(line);
            // Blank lines and lines starting with # are skipped without being echoed.
            if (words.isEmpty() || words.get(0).startsWith("#")) continue;
            System.out.println("> " + line);
            String command = words.get(0);
            List<String> args = words.subList(1, words.size());
            try {
                switch (command) {
                    // A missing argument throws IndexOutOfBoundsException. The catch below reports
                    // it as ERROR.
                    case "open": harness.open(args.get(0)); break;
                    case "call":
                        Object result = harness.call(args.get(0), args.subList(1, args.size()).toArray(new String[0]));
                        if (result != null) System.out.println("RETURN " + result);
                        break;
                    case "back": harness.back(); break;
                    case "stop": harness.stop(); break;
                    // "start" brings the stopped activity back. "restart" kills and relaunches it
                    // as a new process.
                    case "start": harness.restart(); break;
                    case "restart": harness.kill(); harness.launch(); break;
                    case "grant": harness.grantLocation(); break;
                    case "fix":
                        // Left-out speed and bearing become -1, which fix does not set on the
                        // location.
                        harness.fix(Double.parseDouble(args.get(0)), Double.parseDouble(args.get(1)),
                                args.size() > 2 ? Float.parseFloat(args.get(2)) : -1, args.size() > 3 ? Float.parseFloat(args.get(3)) : -1);
                        break;
                    case "download": harness.download(Integer.parseInt(args.get(0))); break;
                    case "wait": harness.advance(Long.parseLong(args.get(0))); break;
                    case "stub":
                        // The stub is stopped first in both cases. "stub start" therefore restarts
                        // it on the same port with the new options.
                        stub.stop();
                        if (args.get(0).equals("start")) stub.start(args.subList(1, args.size()).toArray(new String[0]));
                        System.out.println("stub " + args.get(0));
                        break;
                    case "quit":
                        harness.kill();
                        stub.stop();
                        return;
                    default: System.out.println(HELP);
                }
            } catch (Exception e) {
                // A bridge method that throws reaches here wrapped by reflection, so the cause is
                // printed when there is one.
                System.out.println("ERROR " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    /** Splits a line into words; "double quotes" keep spaces. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        // Group 1 is the text inside quotes and group 2 is a run of non-spaces. For example, call
        // play radio "Jazz FM" x gives call, play, radio, Jazz FM, x.
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (matcher.find()) words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        return words;
    }
}
