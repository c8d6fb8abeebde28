package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 19: a contact with an avatar on the gate gets it fetched from /gate/get_avatar (run with -Dgate.avatar=80). */
public class AvatarTest extends ChatCase {
    @BeforeClass
    public static void setUp() throws Exception {
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        start("--avatar-file", "I:bob=" + png.getPath());
        Peer earlier = new Peer();
        earlier.login('I', "me", "pw");
        earlier.send("Add tr(I) id(bob) nick(Bob) lgn(me)");
    }

    @Test
    public void hashLeadsToTheImage() throws Exception {
        loginTrial();
        connect('I', "me", "pw");
        gateSaw("< \\S+ AvatarReq tr\\(I\\) id\\(bob\\) lgn\\(me\\)");
        gateSaw("< - get_avatar sid=\\w+&tr1=I&lgn1=me&id1=bob");
        waitUntil("Bob's picture", new Check() {
            public boolean ok() {
                return contact('I', "bob").getImage().getWidth() == 3;
            }
        });
    }
}
