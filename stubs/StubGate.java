/*
 * StubGate: a stand-in for the vendor's IM gateway and for its licence server. The README start and the
 * tests run it in place of the real gate. It is not part of the MIDlet. It is one file and uses only the
 * Java 17 standard library. It keeps all state in memory, binds 127.0.0.1 only, and serves:
 *   - the line protocol over HTTP POST (any path, e.g. /gate/register, /gate/login, /gate/im,
 *     ?id=SID&isSimpleFormat=true). The lines of a body are handled in order and the reply goes out
 *     at once (200, text/plain; charset=utf-8, Content-Length). It holds the lines queued for that
 *     session, and the commands are dispatched by name, not by path;
 *   - the same lines over a TCP socket (UTF-8, one line per "\n"). Each line is handled as it comes, and
 *     events for a socket session are pushed as they arise;
 *   - the avatar download POST /gate/get_avatar (multipart/mixed; boundary=AVATARPART).
 *
 * Run:  java stubs/StubGate.java [--http 18080] [--socket 18081] [--avatar 80] [--expire 300]
 *         [--redirect-to P[,Q]] [--version X --update-url U] [--avatar-file T:login=path.png ...]
 *   --http/--socket/--avatar  ports (0 = off). The client always fetches avatars from port 80.
 *   --expire SECS      end a session after that much silence (default 300); its next line gets Err code(1).
 *   --redirect-to P[,Q] answer the first `Id inst(N)` of each install with `Rdr ip(127.0.0.1) port(..)`:
 *                      P for HTTP clients, Q (default P+1) for socket clients (another StubGate).
 *   --version X --update-url U [--update-notes N]  after `Id` send `UpdAvail ulevel(2) uversion(X) uurl(U)
 *                      [unotes(N)]` when X is newer
 *                      than the client's cversion.
 *   --avatar-file T:login=file.png  the avatar image of account `login` on network T (repeatable).
 *
 * Log (stdout, flushed per line): `< SID line` received, `> SID line` sent, `# text` for notes.
 * SID is `-` before a session exists. Avatar requests log `< - get_avatar <body>`, and each part sent
 * logs `> SID avatar T:id hash size`. The first line is `# ready http H socket S avatar A`.
 *
 * Decisions the client must share: values are %XX-escaped for % ( ) and
 * control chars, and every received value is percent-decoded. The status tokens are
 * on/away/dnd/na/inv/off. pwd = hex(password XOR sid).
 * Licence keys (AskGateOpt with a non-empty lckey, and every UpdRg) always get Err code(22).
 * Messages from senders outside the recipient's list are dropped when the recipient's session sent
 * Mode ignoreNonCLMsg(true). For F/W, a Login without the tokens this gate issued gets Goto + Params +
 * Fail code(4), and the next Login must carry them in extOpts. On network W every account follows every
 * other. An Add may carry grpid(G), the group another client of the account files the contact under.
 * A tweet reaches FriendsTimeline as `text(author: text)` with extOpts(twMsgId=N).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;

public class StubGate {
    static final Object LOCK = new Object();
    static final String[] TIMELINES = {"FriendsTimeline", "Replies", "DirectMessages", "Favorites"};
    static PrintStream out;
    static int httpPort = 18080, socketPort = 18081, avatarPort = 80, rdrHttp, rdrSock, expireSecs = 300;
    static String newVersion, updateNotes, updateUrl = "http://127.0.0.1/update";
    static int instCounter, msgCounter;
    static long tweetCounter;
    static final Set<String> installs = new HashSet<>(), redirected = new HashSet<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, byte[]> avatars = new HashMap<>();
    static final Map<Long, Tweet> tweets = new HashMap<>();
    static final Random rnd = new Random();

    /** One received line: `Name attr(value) ...`; raw values are kept, get() percent-decodes. */
    static class Line {
        String name, text;
        Map<String, String> raw = new HashMap<>();
        Line(String s) {
            text = s;
            int sp = s.indexOf(' ');
            name = sp < 0 ? s : s.substring(0, sp);
            int i = sp < 0 ? s.length() : sp;
            while (i < s.length()) {
                int k = i;
                while (k < s.length() && Character.isLetter(s.charAt(k))) k++;
                if (k > i && k < s.length() && s.charAt(k) == '(') {
                    int e = s.indexOf(')', k);
                    if (e < 0) e = s.length();
                    raw.put(s.substring(i, k).toLowerCase(), s.substring(k + 1, e));
                    i = e + 1;
                } else i = k + 1;
            }
        }
        String get(String k) { String v = raw.get(k.toLowerCase()); return v == null ? null : unesc(v); }
        String get(String k, String d) { String v = get(k); return v == null ? d : v; }
        Map<String, String> ext() { return form(raw.get("extopts")); }
    }

    /** One HTTP request or one socket connection. */
    static class Conn {
        Session session;
        List<String> direct = new ArrayList<>();
        Writer sock;
        Socket socket;
        boolean errSent;
        void reply(String l) { if (session != null) session.send(l); else if (sock != null) write("-", l); else direct.add(l); }
        synchronized void write(String who, String l) {
            log("> " + who + " " + l);
            try { sock.write(l + "\n"); sock.flush(); } catch (IOException e) { log("# socket write failed: " + e); }
        }
    }

    static class Session {
        String sid, inst, cversion = "";
        Conn sock;
        boolean ignoreNonCL;
        long seen = System.currentTimeMillis();
        List<String> queue = new ArrayList<>();
        Map<Character, Account> accts = new HashMap<>();
        void send(String l) { if (sock != null) sock.write(sid, l); else queue.add(l); }
    }

    static class Contact { String nick, grp; boolean auth; }

    static class Tweet { long id, time; String author, text; }

    static class Account {
        char tr;
        String lgn, pwd, status = "off", psm = "", token, secret;
        Session session;
        Map<String, Contact> contacts = new LinkedHashMap<>();
        List<String[]> pending = new ArrayList<>();          // {line, sender id or null}
        Map<String, List<Long>> timelines = new HashMap<>();
        List<Long> timeline(String n) { return timelines.computeIfAbsent(n, x -> new ArrayList<>()); }
    }

    // ---- helpers ----
    static void log(String s) { synchronized (out) { out.println(s); out.flush(); } }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '%' || c == '(' || c == ')' || c < 0x20) b.append('%').append(String.format("%02X", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** %XX (either case) to bytes, decoded as UTF-8; a '%' without two hex digits stays literal. */
    static String unesc(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** k=v&k=v, each value percent-decoded after splitting. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String p : s.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(p.substring(0, e), unesc(p.substring(e + 1)));
        }
        return m;
    }

    static String rndStr(int n) {
        String a = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(rnd.nextInt(a.length())));
        return b.toString();
    }

    static String normStatus(String s, String dflt) {
        if (s == null || s.isEmpty()) return dflt;
        String[] t = {"on", "away", "dnd", "na", "inv", "off"};
        for (int i = 0; i < 6; i++) if (s.equalsIgnoreCase(t[i]) || s.equals("" + (i + 1))) return t[i];
        return "off";
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    static int num(String s) { try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; } }

    static String md5(byte[] d) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(d)) b.append(String.format("%02x", x));
        return b.toString();
    }

    static String key(char tr, String lgn) { return tr + ":" + lgn; }

    static Account account(char tr, String lgn) {
        return accounts.computeIfAbsent(key(tr, lgn), k -> { Account a = new Account(); a.tr = tr; a.lgn = lgn; return a; });
    }

    static char tr(Line m) { String t = m.get("tr", "?"); return t.isEmpty() ? '?' : t.charAt(0); }

    // ---- presence ----
    /** Status of contact id as the watcher sees it: off unless authorised and online; invisible shows off. */
    static String seen(Account w, String id) {
        Contact ct = w.contacts.get(id);
        Account t = accounts.get(key(w.tr, id));
        if (ct == null || !ct.auth || t == null || t.session == null || t.status.equals("inv")) return "off";
        return t.status;
    }

    static String stLine(Account w, String id) {
        String st = seen(w, id);
        Account t = accounts.get(key(w.tr, id));
        return "St tr(" + w.tr + ") id(" + esc(id) + ") st(" + st + ")"
                + (!st.equals("off") && !t.psm.isEmpty() ? " psm(" + esc(t.psm) + ")" : "");
    }

    static void notifyWatchers(Account a) {
        for (Account w : accounts.values())
            if (w != a && w.tr == a.tr && w.session != null && w.contacts.containsKey(a.lgn)) w.session.send(stLine(w, a.lgn));
    }

    static void logout(Account a) {
        if (a.session != null) a.session.accts.remove(a.tr, a);
        a.session = null;
        a.status = "off";
        notifyWatchers(a);
    }

    static void deliver(Account b, String line, String from) {
        if (b.session == null) { b.pending.add(new String[]{line, from}); return; }
        if (from != null && b.session.ignoreNonCL && !b.contacts.containsKey(from)) { log("# dropped (ignoreNonCLMsg): " + line); return; }
        b.session.send(line);
    }

    static void endSession(Session s, boolean closeSock, String why) {
        if (sessions.remove(s.sid) == null) return;
        log("# session " + s.sid + " ended: " + why);
        for (Account a : new ArrayList<>(s.accts.values())) logout(a);
        if (closeSock && s.sock != null) try { s.sock.socket.close(); } catch (IOException e) { }
    }

    // ---- network W: timelines ----
    static String tweetLine(Account r, String tl, Tweet t) {
        return "Msg tr(W) id(" + tl + ") lgn(" + esc(r.lgn) + ") text(" + esc(t.author + ": " + t.text) + ") time(" + t.time
                + ") msgId(g" + (++msgCounter) + ") extOpts(twMsgId=" + t.id + ")";
    }

    static void toTimeline(Account r, String tl, Tweet t, boolean push) {
        r.timeline(tl).add(t.id);
        if (push) deliver(r, tweetLine(r, tl, t), null);
    }

    static void tweet(Account a, Line m) {
        Tweet t = new Tweet();
        t.id = ++tweetCounter; t.time = System.currentTimeMillis(); t.author = a.lgn; t.text = m.get("text", "");
        tweets.put(t.id, t);
        String to = m.get("id", "");
        if (to.startsWith("@") && to.length() > 1) toTimeline(account('W', to.substring(1)), "Replies", t, true);
        else if (to.isEmpty() || to.equals(a.lgn)) {
            for (Account f : new ArrayList<>(accounts.values())) if (f.tr == 'W') toTimeline(f, "FriendsTimeline", t, f != a);
        } else {
            if (t.text.startsWith("d " + to + " ")) t.text = t.text.substring(3 + to.length());
            toTimeline(account('W', to), "DirectMessages", t, true);
        }
    }

    // ---- commands ----
    static void handle(Conn c, Line m, boolean batchHasLogin) {
        String n = m.name;
        if (n.equalsIgnoreCase("AskGateOpt")) {
            if (m.get("lckey", "").isEmpty()) {
                String inst = "" + (httpPort * 1000 + (++instCounter));
                installs.add(inst);
                c.reply("Id inst(" + inst + ")");
            } else c.reply("Err code(22) desc(This licence key is not valid.)");
            return;
        }
        if (n.equalsIgnoreCase("UpdRg")) { c.reply("Err code(22) desc(This licence key is not valid.)"); return; }
        if (n.equalsIgnoreCase("Id")) { doId(c, m); return; }
        Session s = c.session;
        if (s == null || sessions.get(s.sid) != s) {
            c.session = null;
            boolean quiet = (n.equalsIgnoreCase("ChS") && "off".equals(normStatus(m.get("st"), "off"))) || n.equalsIgnoreCase("MsgAck");
            if (!quiet && !batchHasLogin && !c.errSent) { c.errSent = true; c.reply("Err code(1) desc(Session unknown or expired)"); }
            return;
        }
        s.seen = System.currentTimeMillis();
        char tr = tr(m);
        Account a = s.accts.get(tr);
        if (n.equalsIgnoreCase("Login")) doLogin(c, s, m, tr);
        else if (n.equalsIgnoreCase("Mode")) { if (m.get("ignoreNonCLMsg") != null) s.ignoreNonCL = "true".equalsIgnoreCase(m.get("ignoreNonCLMsg")); }
        else if (a == null && !n.equalsIgnoreCase("Tw")) {
            if (n.equalsIgnoreCase("Msg") && m.get("msgId") != null) c.reply("MsgAck msgId(" + esc(m.get("msgId")) + ")");
            if (!n.matches("(?i)Nop|AvatarOpt|Feature|MsgAck|ChS")) log("# ignored, no account on " + tr + " in this session");
        } else if (n.equalsIgnoreCase("ChS")) {
            String st = normStatus(m.get("st"), "on");
            if (st.equals("off")) logout(a);
            else { a.status = st; if (m.get("psm") != null) a.psm = m.get("psm"); notifyWatchers(a); }
        } else if (n.equalsIgnoreCase("Msg")) {
            if (m.get("msgId") != null) c.reply("MsgAck msgId(" + esc(m.get("msgId")) + ")");
            if (tr == 'W') { tweet(a, m); return; }
            Account b = account(tr, m.get("id", ""));
            deliver(b, "Msg tr(" + tr + ") id(" + esc(a.lgn) + ") lgn(" + esc(b.lgn) + ") text(" + esc(m.get("text", ""))
                    + ") time(" + System.currentTimeMillis() + ") msgId(g" + (++msgCounter) + ")", a.lgn);
        } else if (n.equalsIgnoreCase("Add")) {
            String id = m.get("id", "");
            if (id.isEmpty()) return;
            Contact ct = a.contacts.computeIfAbsent(id, x -> new Contact());
            String nick = m.get("nick", "");
            ct.nick = nick.isEmpty() ? id : nick;
            if (m.get("grpid") != null) ct.grp = m.get("grpid");
            c.reply(cleLine(a, id, ct, false));
            c.reply(stLine(a, id));
            if (avatars.containsKey(key(tr, id))) c.reply(avatarHash(a, id));
            if (!ct.auth) {
                Account b = account(tr, id);
                deliver(b, "AReq tr(" + tr + ") id(" + esc(a.lgn) + ") lgn(" + esc(b.lgn) + ") msg(" + esc(a.lgn + " would like to add you to the contact list.") + ")", null);
            }
        } else if (n.equalsIgnoreCase("ARes")) {
            Account r = accounts.get(key(tr, m.get("id", "")));
            Contact ct = r == null ? null : r.contacts.get(a.lgn);
            if (ct == null) return;
            ct.auth = "true".equalsIgnoreCase(m.get("auth"));
            if (r.session != null) r.session.send(stLine(r, a.lgn));
        } else if (n.equalsIgnoreCase("Rem")) {
            String id = m.get("id", "");
            a.contacts.remove(id);
            c.reply("Rem tr(" + tr + ") id(" + esc(id) + ")");
        } else if (n.equalsIgnoreCase("AvatarReq")) {
            String id = m.get("id", "");
            byte[] img = avatars.get(key(tr, id));
            if (img != null) c.reply("AvatarReady tr(" + tr + ") id(" + esc(id) + ") lgn(" + esc(m.get("lgn", "")) + ") size(" + img.length + ")");
            else c.reply("AvatarHash tr(" + tr + ") id(" + esc(id) + ") hash() lgn(" + esc(m.get("lgn", "")) + ")");
        } else if (n.equalsIgnoreCase("Tw")) {
            a = s.accts.get('W');
            if (a == null) return;
            String act = m.get("action", "");
            if (act.equalsIgnoreCase("refresh")) {
                for (String tl : TIMELINES) for (Long id : a.timeline(tl)) c.reply(tweetLine(a, tl, tweets.get(id)));
            } else {
                Long id;
                try { id = Long.valueOf(m.ext().get("twMsgId")); } catch (Exception e) { return; }
                if (!tweets.containsKey(id)) return;
                List<Long> fav = a.timeline("Favorites");
                if (act.equalsIgnoreCase("setFavoriteMsg") && !fav.contains(id)) toTimeline(a, "Favorites", tweets.get(id), true);
                else if (act.equalsIgnoreCase("unsetFavoriteMsg")) fav.remove(id);
            }
        }
        // Nop, AvatarOpt, Feature, MsgAck and unknown commands: accepted; the reply carries the queue.
    }

    static void doId(Conn c, Line m) {
        String inst = m.get("inst", "");
        if (!installs.contains(inst)) { c.reply("Err code(30) desc(Unknown installation)"); return; }
        if (rdrHttp > 0 && redirected.add(inst)) { c.reply("Rdr ip(127.0.0.1) port(" + (c.sock != null ? rdrSock : rdrHttp) + ")"); return; }
        for (Session o : new ArrayList<>(sessions.values()))
            if (o.inst.equals(inst) || (c.sock != null && o.sock == c)) endSession(o, o.sock != c, "new login of install " + inst);
        Session s = new Session();
        s.sid = rndStr(12);
        s.inst = inst;
        s.cversion = m.get("cversion", "");
        if (c.sock != null) s.sock = c;
        sessions.put(s.sid, s);
        c.session = s;
        c.errSent = false;
        s.send("Id sid(" + s.sid + ")");
        s.send("Transp end(true)");
        if (newVersion != null && newer(newVersion, s.cversion))
            s.send("UpdAvail ulevel(2) uversion(" + esc(newVersion) + ") uurl(" + esc(updateUrl) + ")"
                    + (updateNotes == null ? "" : " unotes(" + esc(updateNotes) + ")"));
    }

    static String cleLine(Account a, String id, Contact ct, boolean end) {
        return "Cle tr(" + a.tr + ") id(" + esc(id) + ") nick(" + esc(ct.nick) + ")" + (ct.grp != null ? " grpid(" + esc(ct.grp) + ")" : "") + (end ? " end(true)" : "");
    }

    static String avatarHash(Account a, String id) {
        try { return "AvatarHash tr(" + a.tr + ") id(" + esc(id) + ") hash(" + md5(avatars.get(key(a.tr, id))) + ") lgn(" + esc(a.lgn) + ")"; }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    static void doLogin(Conn c, Session s, Line m, char tr) {
        String lgn = m.get("lgn", "");
        if (lgn.isEmpty()) { c.reply("Fail tr(" + tr + ") code(2) rsn(No login given)"); return; }
        Account a = account(tr, lgn);
        if (tr == 'F' || tr == 'W') {
            Map<String, String> x = m.ext();
            boolean ok = a.token != null && (tr == 'W' ? a.token.equals(x.get("accessToken")) && a.secret.equals(x.get("accessTokenSecret"))
                    : a.token.equals(x.get("sessionKey")));
            if (!ok) {
                a.token = rndStr(16);
                a.secret = rndStr(24);
                c.reply("Goto tr(" + tr + ") url(http%3A//127.0.0.1:" + httpPort + "/gate/oauth?tr=" + tr + ")");
                c.reply(tr == 'W' ? "Params tr(W) accessToken(" + a.token + ") accessTokenSecret(" + a.secret + ")" : "Params tr(F) sessionKey(" + a.token + ")");
                c.reply("Fail tr(" + tr + ") code(4) rsn(Sign-in needed)");
                return;
            }
        } else {
            String hex = m.get("pwd", ""), pw = "";
            try {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i + 1 < hex.length(); i += 2)
                    b.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16) ^ s.sid.charAt((i / 2) % s.sid.length())));
                pw = b.toString();
            } catch (NumberFormatException e) { pw = hex; }
            if (a.pwd == null) a.pwd = pw;
            else if (!a.pwd.equals(pw)) { c.reply("Fail tr(" + tr + ") code(2) rsn(Wrong password)"); return; }
        }
        if (a.session != null && a.session != s) {
            a.session.send("Fail tr(" + tr + ") code(48) rsn(Signed in from another place)");
            a.session.accts.remove(tr);
        }
        Account old = s.accts.get(tr);
        if (old != null && old != a) logout(old);
        a.session = s;
        s.accts.put(tr, a);
        a.status = normStatus(m.get("st"), "on");
        if (a.status.equals("off")) a.status = "on";
        if (m.get("psm") != null) a.psm = m.get("psm");
        // the list: Twitter timelines first, then added contacts
        List<String> ids = new ArrayList<>();
        Map<String, Contact> list = new LinkedHashMap<>();
        if (tr == 'W') for (String tl : TIMELINES) { Contact t = new Contact(); t.nick = tl; t.grp = "Twitter"; list.put(tl, t); }
        list.putAll(a.contacts);
        StringBuilder h = new StringBuilder();
        for (Map.Entry<String, Contact> e : list.entrySet()) h.append(e.getKey()).append('\t').append(e.getValue().nick).append('\t').append(e.getValue().grp).append('\n');
        String hash = Integer.toHexString(h.toString().hashCode());
        c.reply("Auth tr(" + tr + ") st(" + a.status + ") clehash(" + hash + ")");
        if (!hash.equals(m.get("clehash"))) {
            int i = 0;
            for (Map.Entry<String, Contact> e : list.entrySet()) c.reply(cleLine(a, e.getKey(), e.getValue(), ++i == list.size()));
        }
        for (String id : list.keySet())
            c.reply(a.contacts.containsKey(id) ? stLine(a, id) : "St tr(W) id(" + id + ") st(on)");
        for (String id : a.contacts.keySet()) if (avatars.containsKey(key(tr, id))) c.reply(avatarHash(a, id));
        List<String[]> p = new ArrayList<>(a.pending);
        a.pending.clear();
        for (String[] x : p) deliver(a, x[0], x[1]);
        notifyWatchers(a);
    }

    // ---- transports ----
    static void httpGate(HttpExchange ex) throws IOException {
        byte[] resp;
        String type = "text/plain; charset=utf-8";
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            log("# " + ex.getRequestMethod() + " " + ex.getRequestURI());
            resp = ("StubGate: " + ex.getRequestURI().getPath() + " done (stand-in page).\n").getBytes(StandardCharsets.UTF_8);
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String sid = form(ex.getRequestURI().getRawQuery()).get("id");
            List<String> outl = new ArrayList<>();
            synchronized (LOCK) {
                Conn c = new Conn();
                c.session = sid == null ? null : sessions.get(sid);
                if (c.session != null) c.session.seen = System.currentTimeMillis();
                List<Line> lines = new ArrayList<>();
                boolean hasLogin = false;
                for (String l : body.split("\n")) {
                    l = l.trim();
                    if (l.isEmpty()) continue;
                    Line m = new Line(l);
                    lines.add(m);
                    hasLogin |= m.name.matches("(?i)AskGateOpt|UpdRg|Id");
                }
                log("# POST " + ex.getRequestURI());
                for (Line m : lines) {
                    log("< " + (c.session == null ? "-" : c.session.sid) + " " + m.text);
                    handle(c, m, hasLogin);
                }
                for (String l : c.direct) { log("> - " + l); outl.add(l); }
                if (c.session != null && sessions.get(c.session.sid) == c.session) {
                    for (String l : c.session.queue) { log("> " + c.session.sid + " " + l); outl.add(l); }
                    c.session.queue.clear();
                }
            }
            resp = String.join("\n", outl).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, resp.length == 0 ? -1 : resp.length);
        if (resp.length > 0) ex.getResponseBody().write(resp);
        ex.close();
    }

    static void httpAvatar(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        synchronized (LOCK) {
            log("< - get_avatar " + body);
            Map<String, String> f = form(body);
            Session s = sessions.get(f.get("sid"));
            if (s == null) log("# get_avatar: unknown sid, empty reply");
            for (int i = 1; s != null && f.containsKey("tr" + i); i++) {
                String tr = f.get("tr" + i), id = f.get("id" + i);
                byte[] img = avatars.get(tr + ":" + id);
                if (img == null) continue;
                try {
                    String hash = md5(img);
                    b.write(("--AVATARPART\r\nX-Tr: " + tr + "\r\nX-Id: " + id + "\r\nX-Hash: " + hash + "\r\nContent-Length: " + img.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    b.write(img);
                    b.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    log("> " + s.sid + " avatar " + tr + ":" + id + " " + hash + " " + img.length);
                } catch (Exception e) { throw new IOException(e); }
            }
            b.write("--AVATARPART--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=AVATARPART");
        ex.sendResponseHeaders(200, b.size());
        ex.getResponseBody().write(b.toByteArray());
        ex.close();
    }

    static void socketConn(Socket so) {
        Conn c = new Conn();
        c.socket = so;
        try {
            c.sock = new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader r = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
            log("# socket open " + so.getRemoteSocketAddress());
            String l;
            while ((l = r.readLine()) != null) {
                l = l.trim();
                if (l.isEmpty()) continue;
                synchronized (LOCK) {
                    log("< " + (c.session == null ? "-" : c.session.sid) + " " + l);
                    handle(c, new Line(l), false);
                }
            }
        } catch (IOException e) {
            log("# socket error: " + e);
        } finally {
            synchronized (LOCK) {
                log("# socket closed " + so.getRemoteSocketAddress());
                if (c.session != null && c.session.sock == c) endSession(c.session, false, "socket closed");
            }
            try { so.close(); } catch (IOException e) { }
        }
    }

    public static void main(String[] args) throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String o = args[i], v = args[i + 1];
            switch (o) {
                case "--http": httpPort = Integer.parseInt(v); break;
                case "--socket": socketPort = Integer.parseInt(v); break;
                case "--avatar": avatarPort = Integer.parseInt(v); break;
                case "--expire": expireSecs = Integer.parseInt(v); break;
                case "--version": newVersion = v; break;
                case "--update-url": updateUrl = v; break;
                case "--update-notes": updateNotes = v; break;
                case "--redirect-to": {
                    String[] p = v.split(",");
                    rdrHttp = Integer.parseInt(p[0]);
                    rdrSock = p.length > 1 ? Integer.parseInt(p[1]) : rdrHttp + 1;
                    break;
                }
                case "--avatar-file": {
                    int e = v.indexOf('=');
                    avatars.put(v.substring(0, e), Files.readAllBytes(Paths.get(v.substring(e + 1))));
                    break;
                }
                default: System.err.println("unknown option " + o); System.exit(2);
            }
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        if (httpPort > 0) {
            HttpServer h = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
            h.createContext("/", ex -> { try { httpGate(ex); } catch (Exception e) { log("# http error: " + e); ex.close(); } });
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        if (avatarPort > 0) {
            HttpServer h = HttpServer.create(new InetSocketAddress(lo, avatarPort), 50);
            h.createContext("/", ex -> { try { httpAvatar(ex); } catch (Exception e) { log("# avatar error: " + e); ex.close(); } });
            h.setExecutor(Executors.newCachedThreadPool());
            h.start();
        }
        if (socketPort > 0) {
            ServerSocket ss = new ServerSocket(socketPort, 50, lo);
            Thread t = new Thread(() -> {
                while (true) {
                    try { Socket so = ss.accept(); new Thread(() -> socketConn(so)).start(); }
                    catch (IOException e) { log("# accept error: " + e); }
                }
            });
            t.start();
        }
        Thread exp = new Thread(() -> {
            while (true) {
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                synchronized (LOCK) {
                    long now = System.currentTimeMillis();
                    for (Session s : new ArrayList<>(sessions.values()))
                        if (now - s.seen > expireSecs * 1000L) endSession(s, false, "expired");
                }
            }
        });
        exp.setDaemon(true);
        exp.start();
        log("# ready http " + httpPort + " socket " + socketPort + " avatar " + avatarPort);
    }
}
