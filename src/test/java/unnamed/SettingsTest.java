/*
 * Exercises each Settings page through the UI, then checks the numbered records SettingsStore
 * holds and the Mode lines the gate logs. Tests run in name order and share the one MIDlet and
 * gate session that setUp starts, so each test sees what the earlier ones saved. For example,
 * job20General's 10-minute poll rate is why later Mode lines expect pltime(600), and job26Language
 * leaves German labels that the last test has to undo. page() reaches the wanted page from
 * whatever screen the previous test left showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.LcduiAccess;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20-26: the Settings pages from MainScreen "Settings", their bounds, records and gate lines. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends ServiceCase {
    /**
     * Logs in as trial and waits for the first Mode line, so the mark() taken in each test counts
     * only Mode lines sent after that point.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        loginTrial();
        screen(MainScreen.class);
        gateSaw("< \\S+ Mode .*");
    }

    /**
     * entry is a position in SettingsList, not a string id as in ServiceCase.settingsPage. An open
     * detail form is backed out of first, so a test can start where the previous one stopped.
     */
    static Form page(int entry) {
        if (current() == SettingsList.getInstance().getDetailForm()) {
            press(Strings.get(Strings.backLabel));
        }
        waitUntil("a menu", () -> current() instanceof SettingsList || current() instanceof MainScreen);
        if (current() instanceof MainScreen) {
            press(Strings.get(Strings.SETTINGS));
        }
        LcduiAccess.select(screen(SettingsList.class), entry);
        return SettingsList.getInstance().getDetailForm();
    }

    /**
     * Returns the first item whose label equals label exactly. Labels come from Strings, so they
     * change with the language record.
     */
    static Item item(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    static Item item(Form f, int labelId) {
        return item(f, Strings.get(labelId));
    }

    /**
     * Each Save here must answer with an Alert. Its text is read after OK is pressed, from the
     * same Alert object.
     */
    static String save(String label) {
        press(label);
        Alert alert = screen(Alert.class);
        LcduiAccess.press(alert, "OK");
        return alert.getString();
    }

    /** Job 20: poll rate 25 is clamped to 10 with the notice; HTTP chosen; records 1 and 7; new Mode pltime. */
    @Test
    public void job20General() {
        Form f = page(0);
        // Opening General for the first time shows the first-run alert before the form can be
        // used.
        Alert first = screen(Alert.class);
        assertEquals(Strings.get(Strings.firstRunMessage), first.getString());
        LcduiAccess.press(first, "OK");
        TextField rate = (TextField) item(f, Strings.pollRateLabel);
        // 25 is over the bound, so the page clamps it to 10 and says so in the save alert.
        rate.setString("25");
        ((ChoiceGroup) item(f, Strings.connectionLabel)).setSelectedIndex(1, true);
        int m = mark();
        String msg = save(Strings.get(Strings.saveLabel));
        assertTrue(msg, msg.contains("Polling rate is set to 10 min.") && msg.contains(Strings.get(Strings.restartNotice)));
        assertEquals("10", rate.getString());
        assertEquals(10, SettingsStore.readIntRecord(1));
        assertEquals(0, SettingsStore.readIntRecord(7));
        assertEquals(1, SettingsStore.readIntRecord(10));
        // pltime is in seconds: 10 min × 60 = 600.
        gateSaw(m, "< \\S+ Mode ignoreNonCLMsg\\(false\\) pltime\\(600\\) msgAck\\(true\\)");
    }

    /** Job 20's rule: Save restarts polling but keeps each service's poll status, so ICQ at 2 keeps it when AIM drops to 1. */
    @Test
    public void job20SaveKeepsPollStatuses() throws Exception {
        // ICQ is set to 2 before the save and AIM to 1 after it.
        StatusManager.getInstance().setProtocolStatus('I', 2);
        page(3);
        save(Strings.get(Strings.saveLabel));
        StatusManager.getInstance().setProtocolStatus(MessengerManager.aimCode.charValue(), 1);
        // status is private, so it is read by reflection. A value of 2 after AIM's 1 shows that
        // the later, lower status did not replace ICQ's.
        Field status = StatusManager.class.getDeclaredField("status");
        status.setAccessible(true);
        assertEquals(2, status.getInt(StatusManager.getInstance()));
    }

    /** Job 21: contact-list display: hide offline, alphabetical sort, no groups go to records 2, 14, 17. */
    @Test
    public void job21ContactList() {
        Form f = page(1);
        ((ChoiceGroup) item(f, Strings.onlineOnlyLabel)).setSelectedIndex(0, true);
        ((ChoiceGroup) item(f, Strings.sortLabel)).setSelectedIndex(1, true);
        ((ChoiceGroup) item(f, Strings.groupsLabel)).setSelectedIndex(0, false);
        save(Strings.get(Strings.saveLabel));
        assertEquals(1, SettingsStore.readIntRecord(2));
        assertEquals(1, SettingsStore.readIntRecord(14));
        assertEquals(0, SettingsStore.readIntRecord(17));
    }

    /** Job 22: appearance and sound boxes, skin, volume and online action go to records 13, 15, 12, 20, 16. */
    @Test
    public void job22Appearance() {
        Form f = page(2);
        ((ChoiceGroup) item(f, Strings.soundLabel)).setSelectedIndex(0, false);
        ((ChoiceGroup) item(f, Strings.alertLabel)).setSelectedIndex(0, false);
        ((ChoiceGroup) item(f, Strings.skinLabel)).setSelectedIndex(2, true);
        ((Gauge) item(f, "Volume:")).setValue(7);
        ((ChoiceGroup) item(f, Strings.onlineActionLabel)).setSelectedIndex(2, true);
        save(Strings.get(Strings.saveLabel));
        assertEquals(0, SettingsStore.readIntRecord(13));
        assertEquals(0, SettingsStore.readIntRecord(15));
        assertEquals(2, SettingsStore.readIntRecord(12));
        // The gauge value is stored times ten, so 7 becomes 70.
        assertEquals(70, SettingsStore.readIntRecord(20));
        assertEquals(2, SettingsStore.readIntRecord(16));
    }

    /** Job 23: history size 500 is stored as 300; the page shows it again and Save keeps it. */
    @Test
    public void job23HistorySize() {
        ((TextField) item(page(3), Strings.historySizeLabel)).setString("500");
        save(Strings.get(Strings.saveLabel));
        // 500 is over the bound and is stored as 300. Reopening page 3 and saving again checks
        // that the clamped value survives a round trip.
        assertEquals(300, SettingsStore.readIntRecord(11));
        assertEquals("300", ((TextField) item(page(3), Strings.historySizeLabel)).getString());
        save(Strings.get(Strings.saveLabel));
        assertEquals(300, SettingsStore.readIntRecord(11));
    }

    /** Job 24: turning off messages from non-contacts writes record 21 and tells the gate. */
    @Test
    public void job24NonContacts() {
        ChoiceGroup allow = (ChoiceGroup) item(page(4), Strings.allowNonContactsLabel);
        // Allowing non-contacts is the default, so the box starts checked.
        assertTrue(allow.isSelected(0));
        allow.setSelectedIndex(0, false);
        int m = mark();
        save(Strings.get(Strings.saveLabel));
        assertEquals(0, SettingsStore.readIntRecord(21));
        // pltime(600) still carries job20General's 10 minutes because the tests share state.
        gateSaw(m, "< \\S+ Mode ignoreNonCLMsg\\(true\\) pltime\\(600\\) msgAck\\(true\\)");
    }

    /** Job 25: the wipe logs the connected ICQ account off by its login, deletes its store, keeps the licence. */
    @Test
    public void job25Wipe() throws Exception {
        connect('I', "555", "pw");
        online('I');
        // The install id in record 3 is read before the wipe so it can be compared after it.
        String inst = SettingsStore.readRecordString(3);
        page(5);
        int m = mark();
        // The wipe page is confirmed with OK, not Save.
        String msg = save(Strings.get(Strings.okLabel));
        assertEquals(Strings.get(Strings.resetDone), msg);
        gateSaw(m, "< \\S+ ChS tr\\(I\\) lgn\\(555\\) st\\(off\\)");
        // The ICQ account's own record store must be gone after the wipe.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("im_tr_settingsI"));
        assertTrue(inst.length() > 0);
        assertEquals(inst, SettingsStore.readRecordString(3));
        assertEquals(1, SettingsStore.readIntRecord(6));
    }

    /** Job 26: choosing Deutsch stores code 6 with the restart notice; Strings.init() then reads German. */
    @Test
    public void job26Language() {
        ((ChoiceGroup) item(page(6), Strings.languageLabel)).setSelectedIndex(4, true);
        // Choice index 4 is stored as code 6, so list positions and record codes differ.
        String msg = save(Strings.get(Strings.saveLabel));
        assertTrue(msg, msg.contains(Strings.get(Strings.restartNotice)));
        assertEquals(6, SettingsStore.readIntRecord(5));
        // Strings.init() rereads record 5, so the table switches without a restart.
        Strings.init();
        assertEquals("Einstellungen", Strings.get(Strings.settingsTitle));
    }

    /** A Save whose records cannot be written reports an error, not a confirmation. */
    @Test
    public void jobsSaveFailureIsReported() throws Exception {
        // Runs last by name. It sets record 5 back to 0 and reloads Strings first, because
        // job26Language left the labels in German and press() finds commands by their English
        // labels.
        SettingsStore.writeIntRecord(0, 5);
        Strings.init();
        page(3);
        // Deleting the store while the page is open makes the Save's record writes fail.
        RecordStore.deleteRecordStore("ImMIDPSettings");
        press(Strings.get(Strings.saveLabel));
        assertEquals(AlertType.ERROR, screen(Alert.class).getType());
    }
}
