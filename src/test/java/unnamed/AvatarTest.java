package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 19: a contact with an avatar on the gate gets it fetched from /gate/get_avatar (run with -Dgate.avatar=80),
 * and again after the MIDlet starts anew on the same record store.
 */
public class AvatarTest extends ChatCase {
    static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        rms = "file";
        start("--avatar-file", "I:bob=" + png.getPath());
        Peer earlier = new Peer();
        earlier.login('I', "me", "pw");
        earlier.send("Add tr(I) id(bob) nick(Bob) lgn(me)");
    }

    @Test
    public void hashLeadsToTheImageAfterARestartToo() throws Exception {
        loginTrial();
        configure('I', "me", "pw", true);
        pick('I');
        press(Strings.get(30));
        gateSaw("< - get_avatar sid=\\w+&tr1=I&lgn1=me&id1=bob");
        waitUntil("Bob's picture", () -> contact('I', "bob").getImage().getWidth() == 3);

        press(Strings.get(Strings.MAIN_MENU));
        press(Strings.get(Strings.EXIT));
        int m = mark();
        Process again = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                AvatarTest.class.getName(), "target/test-" + PORT + ".jad").inheritIO().start();
        again.waitFor(WAIT * 2, TimeUnit.MILLISECONDS);
        gateSaw(m, "< - get_avatar sid=\\w+&tr1=I&lgn1=me&id1=bob");
        assertEquals("the restarted MIDlet's exit code", 0, again.exitValue());
    }

    /** The MIDlet started again, in a JVM of its own: exits with 0 once Bob's picture (list row, chat header) is back. */
    public static void main(String[] args) {
        int code = 1;
        try {
            rms = "file";
            launch(args[0]);
            press(Strings.get(Strings.closeLabel));
            waitUntil("Bob's picture", () -> contact('I', "bob").getImage().getWidth() == 3);
            code = 0;
        } finally {
            System.exit(code);
        }
    }
}
