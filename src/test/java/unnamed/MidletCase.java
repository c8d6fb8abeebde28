package unnamed;

import core.IMLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.LcduiAccess;

import org.junit.AfterClass;
import org.microemu.app.Headless;

/**
 * Test harness: the stand-in gate from stubs/ as a process on 127.0.0.1, the MIDlet in MicroEmulator
 * (headless, in-memory record store) in this JVM, and the user's hands on the current screen.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts one MIDlet.
 */
public abstract class MidletCase {
    static final long WAIT = 20000;
    /** The gate's HTTP port; its socket port is the next one. Another value lets two runs share the machine. */
    static final int PORT = Integer.getInteger("gate.port", 18080).intValue();
    /** The record store: "memory", or "file" under user.home for a test that starts the MIDlet again. */
    static String rms = "memory";
    static Process gate;
    static final List<String> gateLog = new ArrayList<String>();

    static void startGate(String... extra) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("stubs/StubGate.java");
        for (String s : new String[] {"--http", "" + PORT, "--socket", "" + (PORT + 1), "--avatar", System.getProperty("gate.avatar", "80")}) {
            cmd.add(s);
        }
        for (String s : extra) {
            cmd.add(s);
        }
        gate = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(gate.getInputStream(), "UTF-8"));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        synchronized (gateLog) {
                            gateLog.add(line);
                            gateLog.notifyAll();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        gateSaw("# ready.*");
    }

    /** Starts the gate and the MIDlet with a fresh record store. */
    static void start(String... gateArgs) throws Exception {
        startGate(gateArgs);
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/im.jad")), "UTF-8");
        File copy = new File("target/test-" + PORT + ".jad");
        Files.write(copy.toPath(), jad.replace("18080", "" + PORT).replace("18081", "" + (PORT + 1)).getBytes("UTF-8"));
        launch(copy.getPath());
    }

    /** Starts the MIDlet in MicroEmulator with that descriptor, and waits for its first screen. */
    static void launch(String jad) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--propertiesjad", jad, "core.IMLoader"});
        waitUntil("the MIDlet's first screen", new Check() {
            public boolean ok() {
                return IMLoader.getInstance() != null && current() != null;
            }
        });
    }

    @AfterClass
    public static void stopGate() {
        if (gate != null) {
            gate.destroy();
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(current()));
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static Displayable current() {
        IMLoader midlet = IMLoader.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getName() + " '" + d.getTitle() + "' " + LcduiAccess.labels(d);
    }

    /** Waits until the current screen is of that class, and returns it. */
    static <T> T screen(final Class<T> type) {
        waitUntil(type.getName(), new Check() {
            public boolean ok() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    /** Waits until the current screen has a command with that label, then chooses it. */
    static void press(final String label) {
        waitUntil("a command '" + label + "'", new Check() {
            public boolean ok() {
                return LcduiAccess.labels(current()).contains(label);
            }
        });
        LcduiAccess.press(current(), label);
    }

    /** The number of gate log lines so far: a mark for gateSaw. */
    static int mark() {
        synchronized (gateLog) {
            return gateLog.size();
        }
    }

    /** Waits for a gate log line matching the pattern, and returns it. */
    static String gateSaw(String regex) {
        return gateSaw(0, regex);
    }

    static String gateSaw(int from, String regex) {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + WAIT;
        synchronized (gateLog) {
            while (true) {
                for (int i = from; i < gateLog.size(); i++) {
                    if (p.matcher(gateLog.get(i)).matches()) {
                        return gateLog.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("the gate never logged " + regex + "; it logged:\n" + String.join("\n", gateLog.subList(from, gateLog.size())));
                }
                try {
                    gateLog.wait(left);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    static boolean gateLogged(int from, String regex) {
        Pattern p = Pattern.compile(regex);
        synchronized (gateLog) {
            for (int i = from; i < gateLog.size(); i++) {
                if (p.matcher(gateLog.get(i)).matches()) {
                    return true;
                }
            }
        }
        return false;
    }
}
