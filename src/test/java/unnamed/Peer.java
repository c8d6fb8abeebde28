package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The second client of the tests: another user on the same stand-in gate, speaking its line
 * protocol over HTTP as the MIDlet's GateClient does (register, Id, then lines to /im).
 */
final class Peer {
    private String sid = "";
    /** Every line the gate has sent this peer so far. */
    final List<String> received = new ArrayList<String>();

    /** Registers a trial install and logs in to the gate. */
    Peer() throws Exception {
        String inst = new Message(send("/register", "AskGateOpt lckey() br(MAINFULL-TRIAL)").get(0)).getInst();
        for (String line : send("/login", "Id inst(" + inst + ") prtcl(320)")) {
            Message m = new Message(line);
            if (m.getString("sid") != null) {
                sid = m.getString("sid");
            }
        }
    }

    /** Logs an account in: Login with the password XOR the session id, as the MIDlet sends it. */
    List<String> login(char tr, String login, String password) throws Exception {
        return send("/im", "Login tr(" + tr + ") enc(Cp1252) lgn(" + login + ") pwd("
                + Message.encodeHex(Message.xorCipher(password, sid)) + ")");
    }

    List<String> send(String... lines) throws Exception {
        return send("/im", String.join("\n", lines));
    }

    /** Polls until a received line matches, and returns it. */
    String await(String regex) throws Exception {
        long end = System.currentTimeMillis() + MidletCase.WAIT;
        while (System.currentTimeMillis() < end) {
            for (String line : received) {
                if (line.matches(regex)) {
                    return line;
                }
            }
            send("/im", "Nop");
            Thread.sleep(200);
        }
        throw new AssertionError("the peer never got " + regex + "; it got " + received);
    }

    private synchronized List<String> send(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MidletCase.PORT + "/gate" + path
                + "?" + (sid.length() > 0 ? "id=" + sid + "&" : "") + "isSimpleFormat=true").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            bytes.write(b);
        }
        in.close();
        List<String> lines = new ArrayList<String>();
        for (String line : new String(bytes.toByteArray(), "UTF-8").split("\n")) {
            if (line.trim().length() > 0) {
                lines.add(line.trim());
            }
        }
        received.addAll(lines);
        return lines;
    }
}
