/*
 * Checks how the contact list lays out rows: group headers, status order, collapse, alphabetical
 * sort, hidden offline rows, and removal from a collapsed group. setUp builds the list from a
 * separate peer, desk, logged in as lee: for each of six contacts desk sends Add, the contact's
 * peer waits for the AReq, authorizes, and sets its status. Desk then signs lee off and the MIDlet
 * connects as lee. The tests run in name order and keep each other's settings: d leaves
 * alphabetical sort on, and e leaves offline rows hidden, so later expected rows depend on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import core.IMLoader;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10 and its rules: group headers "online / total", status order 1/5, 2/4, 3, 6, collapse/expand, alphabetical sort (record 14), hide offline (record 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest extends ServiceCase {
    /**
     * Kept so test b can bring it online and take it offline again.
     */
    static Peer val;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        Peer desk = new Peer();
        desk.login('I', "lee", "l");
        // Each entry is id, status token and group; the nick is the id with its first letter
        // uppercased, so zoe becomes Zoe.
        String[][] contacts = {{"zoe", "on", "Friends"}, {"wes", "na", "Friends"}, {"xia", "dnd", "Friends"},
                {"val", "off", "Friends"}, {"yan", "away", "Work"}, {"uma", "off", "Work"}};
        for (String[] c : contacts) {
            Peer p = new Peer();
            p.login('I', c[0], "p");
            desk.send("Add tr(I) id(" + c[0] + ") nick(" + c[0].toUpperCase().charAt(0) + c[0].substring(1) + ") lgn(lee) grpid(" + c[2] + ")");
            p.await("AReq tr\\(I\\) id\\(lee\\).*");
            // Authorizes lee and then sets the contact's starting status in one send.
            p.send("ARes tr(I) id(lee) auth(true) lgn(" + c[0] + ")", "ChS tr(I) lgn(" + c[0] + ") st(" + c[1] + ")");
            if (c[0].equals("val")) {
                val = p;
            }
        }
        // Desk sets lee's status to off before the MIDlet connects with the same account.
        desk.send("ChS tr(I) lgn(lee) st(off)");
        loginTrial();
        connect('I', "lee", "l");
        screen(SessionManager.class);
    }

    /**
     * Sets one checkbox on the settings page and saves. Group 0 item 0 hides offline rows (record
     * 2), group 1 picks sort (item 1 alphabetical, item 0 status order, record 14), group 2 item 0
     * shows groups, and group 3 item 0 is stored in record 22.
     */
    static void contactListSetting(int group, int index, boolean on) {
        press(Strings.get(Strings.MAIN_MENU));
        ((ChoiceGroup) settingsPage(Strings.alertsItem).get(group)).setSelectedIndex(index, on);
        saveSettings();
        press(Strings.get(29));
    }

    @Test
    public void a_groupsShowCountsAndRowsInStatusOrder() {
        // Status bytes are on 1, away 2, dnd 3, na 4, off 6. Friends counts zoe, wes and xia
        // online (3 of 4) and orders Zoe (1), Wes (4), Xia (3), Val (6); Work orders Yan (2)
        // before Uma (6).
        waitRows("the two groups", Arrays.asList("Friends (3 / 4 contacts)", "Zoe", "Wes", "Xia", "Val",
                "Work (1 / 2 contact)", "Yan", "Uma"));
    }

    @Test
    public void b_contactComingOnlineMovesToTheTop() throws Exception {
        val.login('I', "val", "p");
        // With val on status 1 it moves above Wes and Xia, and the count rises to 4 / 4.
        waitRows("Val online", Arrays.asList("Friends (4 / 4 contacts)", "Val", "Zoe", "Wes", "Xia",
                "Work (1 / 2 contact)", "Yan", "Uma"));
        val.send("ChS tr(I) lgn(val) st(off)");
        waitRows("Val offline", Arrays.asList("Friends (3 / 4 contacts)", "Zoe", "Wes", "Xia", "Val",
                "Work (1 / 2 contact)", "Yan", "Uma"));
    }

    @Test
    public void c_collapseHidesTheGroupAndExpandRestoresIt() {
        select("Friends (3 / 4 contacts)");
        press(Strings.get(Strings.COLLAPSE_GROUP));
        // Collapse keeps the header and its counts but hides its rows; Expand acts on the same
        // selected header.
        waitRows("Friends collapsed", Arrays.asList("Friends (3 / 4 contacts)", "Work (1 / 2 contact)", "Yan", "Uma"));
        press(Strings.get(Strings.EXPAND_GROUP));
        waitRows("Friends expanded", Arrays.asList("Friends (3 / 4 contacts)", "Zoe", "Wes", "Xia", "Val",
                "Work (1 / 2 contact)", "Yan", "Uma"));
    }

    @Test
    public void d_alphabeticalSortReordersEachGroup() {
        contactListSetting(1, 1, true);
        assertEquals(1, SettingsStore.readIntRecord(14));
        // Sorting applies within each group by nick while the headers stay in place.
        waitRows("alphabetical rows", Arrays.asList("Friends (3 / 4 contacts)", "Val", "Wes", "Xia", "Zoe",
                "Work (1 / 2 contact)", "Uma", "Yan"));
    }

    @Test
    public void e_hideOfflineDropsOfflineRows() {
        contactListSetting(0, 0, true);
        assertEquals(1, SettingsStore.readIntRecord(2));
        // Val and Uma vanish, but the headers still count them in their totals; the alphabetical
        // sort from d still holds.
        waitRows("online rows only", Arrays.asList("Friends (3 / 4 contacts)", "Wes", "Xia", "Zoe",
                "Work (1 / 2 contact)", "Yan"));
    }

    /** Job 21 while connected: each Save is stored, sort and groups reach the rows at once, avatars on tell the gate. */
    @Test
    public void f_interfaceSavesApplyAtOnce() {
        contactListSetting(2, 0, false);
        // Without groups the rows form one list, still alphabetical with offline rows hidden.
        waitRows("no groups, alphabetical", Arrays.asList("Wes", "Xia", "Yan", "Zoe"));
        contactListSetting(1, 0, true);
        assertEquals(0, SettingsStore.readIntRecord(14));
        // Status order on a flat list: Zoe (on), then Wes (na) and Yan (away), which share a rank,
        // then Xia (dnd).
        waitRows("no groups, status order", Arrays.asList("Zoe", "Wes", "Yan", "Xia"));
        contactListSetting(2, 0, true);
        waitRows("groups again", Arrays.asList("Friends (3 / 4 contacts)", "Zoe", "Wes", "Xia",
                "Work (1 / 2 contact)", "Yan"));
        contactListSetting(3, 0, false);
        assertEquals(0, SettingsStore.readIntRecord(22));
        // Marked after turning the option off, so the AvatarOpt sent at login cannot match and
        // only the one from turning it on counts.
        int m = mark();
        contactListSetting(3, 0, true);
        assertEquals(1, SettingsStore.readIntRecord(22));
        gateSaw(m, "< \\S+ AvatarOpt .*");
    }

    /** A contact deleted from a collapsed group leaves the group with its other members. */
    @Test
    public void g_deletingFromACollapsedGroupKeepsTheGroup() {
        select("Friends (3 / 4 contacts)");
        press(Strings.get(Strings.COLLAPSE_GROUP));
        // Removes through the session directly rather than the menu, while the group is collapsed.
        IMLoader.getSession().removeContact(IMLoader.getItemStore().getContact("Iwes"));
        waitUntil("Wes deleted", () -> IMLoader.getItemStore().getContact("Iwes") == null);
        press(Strings.get(Strings.EXPAND_GROUP));
        // After expanding, the header recounts to 2 / 3 and Val stays hidden because offline rows
        // are still off.
        waitRows("Friends without Wes", Arrays.asList("Friends (2 / 3 contacts)", "Zoe", "Xia", "Work (1 / 2 contact)", "Yan"));
    }
}
