/*
 * Holds the German interface text as one static array of strings, returned whole by a single
 * accessor. Entries follow the order of the English table in EnglishStrings, so the same index
 * reaches matching text in either one: position 0 is "Fehler" for "Error" and position 12
 * "Fortsetzen" for "Continue". Entries with {%1}, such as "Verbinden mit {%1}...", keep the
 * one-value slot the English text uses. The last six entries are the same English sentences as at
 * the end of EnglishStrings, so those messages read the same in both languages.
 */
package unnamed;

/**
 * Declared final, so it cannot be extended; like the English table it has only static members and
 * is reached through the class name.
 */
public final class GermanStrings {
	/**
	 * Index positions line up with EnglishStrings: entry 16 is empty here as there, and later
	 * empty entries hold their slots in the same way, so removing or inserting one would move
	 * every following message to a different index and out of step with its English partner.
	 * Duplicate texts are allowed because position, not text, identifies an entry, e.g. "Verlauf
	 * löschen" and "Kontakt hinzufügen" each appear twice, and "Senden", "Zurück" and
	 * "Einstellungen" repeat too.
	 */
	private static String [] messages = {
		"Fehler", "Warnung", "Information", "Online", "Abwesend", "Nicht stören", "N/V", "Unsichtbar", "Offline", "Abbrechen", "Ja", "Beenden",
		"Fortsetzen",
		"Kontaktliste", "Services", "Dialog öffnen", "", "Details", "Zurück", "Senden", "Kontakte",
		"Dialog löschen", "Vorherige", "Neue Nachricht von {%1}", "Keine Nachrichten. Es sind keine ungelesenen Nachrichten von diesem Nutzer vorhanden.",
		"Systemmitteilung", "Von: ", "mes #{%1}",
		"Service-Liste", "Kontakte", "Verbinden", "Trennen", "Status", "Konfigurieren", "Alle verbinden", "Alle trennen", "Einstellungen", "Über",
		"Hilfe", "\n Grund: ", "Verbindung zu {%1} fehlgeschlagen ", "Alle Anwendungen sind bereits verbunden. ",
		"Verbindung zu allen konfigurierten Services… ", "Die Verbindung zu allen Services wird getrennt. ",
		"Sie sind bereits mit der Anwendung verbunden. ", "", "Verbinden mit {%1}...", "{%1} Einstellungen",
		"Speichern", "Anmelden: ", "Passwort: ", "Codierung: ", "Neu verbinden, um neuen Login zu verwenden.",
		"Einstellungen", "Server Abfragerate (min): ", "Nur Online Modus: ", "Aktiviert", "Einstellungen gespeichert.",
		" HINWEIS: Die TCP/IP Verbindung erfordert eine Datentarif mit vollständigem Interzugriff.",
		" IM+ jetzt neu starten.", "\n HINWEIS: Die Anwendung läuft optimal mit TCP/IP, aber Ihr Telefon oder Provider muss dies unterstützen.", "Die Einstellung \"Verbindungstyp\" wurde deaktiviert, weil Ihr Telefon Socket nicht unterstützt. ", "Verbindungstyp (Neustart erforderlich) ",
		"", "Senden",
		"Zurück", "Nachricht ohne Inhalt kann nicht versendet werden", "Nachricht an Offline MSN Nutzer kann nicht gesendet werden",
		"Registrierung", "Registrieren", "Bitte registrieren Sie sich mit dem Lizenzcode. Um einen uneingeschränkte Lizenz zu kaufen, besuchen Sie bitte \n",
		"Das Lizenzfeld darf nicht leer sein, bitte geben Sie die Lizenz ein.",
		"Verbindung zum Server kann nicht hergestellt werden. Noch einmal versuchen?",
		"Unbekannter kritischer Fehler", "Sie können die Vollversion mit allen Funktionen auf www.messenger-vendor.example kaufen\n",
		"Benutzerdetails", "Nickname: ", "ID: ", "Service: ", "Status: ", "Status ändern", "Ändern",
		"Ungültiger Befehlsname: ",
		"Nicht unterstützter Parameter: ",
		"Parameter nicht festgel.: paramName=",
		"Registrierung,\nbitte warten… ",
		"Einloggen im Server,\nbitte warten… ",
		"Ungültige Session ID",
		"Verbindung zum Server fehlgeschlagen, erneut verbinden… ",
		"Verbindung vom Server wird getrennt",
		"Beschreibung der Anwendung", "Kurzbeschreibung", "Verwendung der Tasten",
		"Einfache Kommunikation mit AOL, ICQ, MSN, Yahoo!, Google Talk, MySpace und Jabber",
		"IM+ unterstützt  AOL, ICQ, MSN, Yahoo!, Google Talk, MySpace und Jabber.\nDie Anwendung erfordert eine GPRS Verbindung.\nTechnischer Support: http://www.vendor.example/en/support/immidp_support_form.php",
		"Alle IM+ Features können über das Hauptmenü erreicht werden und den gekennzeichneten Softkeys ", "",
		"oder wählen Sie \"Testen\" für den Demo-Modus.", "Bitte lesen Sie sorgfältig die EULA (End User License Agreement), unter:  http://eula.vendor.example/",
		"Tastatur gesperrt.", "Taste \"#\" drücken und gedrückt halten", "um die Tastatur zu entsperren.",
		"", "Tastenblock blockieren", "Verbinden… ", "",
		"Nachricht an Offline AOL Nutzer kann nicht gesendet werden", "Sie", "Bestätigung", "{%1} aus der Kontaktliste löschen?",
		"Nein", "Kontakt löschen", "Kontakt hinzufügen", "Benutzer hinzufügen",
		"Kontakt hinzufügen", "Kontaktliste wird abgerufen, bitte warten… ",
		"Kontakte können nicht hinzugefügt werden. Bitte zuerst mit dem Service verbinden.",
		"Mit dem Service verbinden.", "Testen",
		"IM+ Theme", "Verlauf", "Maximale Verlaufsgröße (Nachrichten): ",
		"Der Verlauf für diesen Benutzer wird gelöscht. Fortsetzen? ",
		"Verlauf löschen", "Sound abspielen: ", "Warnmeldung: ", "Netzwerk", "Benachrichtigung",
		"Verlauf löschen", "Der Verlauf ist leer", "Wenn eine neue Nachricht vorhanden ist: ",
		"Benutzeroberfläche.", "Neue Nachricht", "Den Benutzer {%1} zur Kontaktliste hinzufügen? ", "Kontakte sortieren ", "nach Status",
		"alphabetisch", "Vibration: ", "Sprache", "Englisch", "Chinesisch vereinfacht", "Chinesisch traditionell ",
		"Legen Sie das Zeitintervall fest, in dem Abfragen an den IM+ Server (Abfragerate) gesendet werden, um die Verbindungskosten zu steuern (für den Verbindungstyp http) ",
		"IM+ hat keinen Zugriff auf die Netzwerkverbindung. Bitte bestätigen Sie den Zugriff von IM+ auf das Netzwerk. ",
		"Registrierung erfolgreich! ", "Die Autorisierung ist fehlgeschlagen, bitte prüfen Sie Ihren Login und das Passwort. ", "Nicht definiert",
		"Gruppe: ", "Reduzieren", "Erweitern ", "Standard", "Wald", "Himmel", "Mitternacht",
		"Keines", "Neue Nachrichten! ", "Keine neuen Nachrichten.",
		"Verfassen", "Dialog mit ", "Wenn der Benutzer online geht ", "Aktion: ", "Nichts machen",
		"Sound abspielen", "Vibrieren", "Gruppen anzeigen", "IM+ Support",
		"Bitte wählen Sie den Service aus, mit dem Sie sich verbinden möchten und wählen \"Konfigurieren\" aus dem Programmmenü aus. ",
		"Sie sind bei {%1} auf einem anderen Gerät eingeloggt.", "Messaging ist nicht zulässig.",
		"Der Kontakt ist offline.", "Sie befinden sich im Modus 'unsichtbar'.", "Bitte geben Sie die korrekte ID ein. ",
		"Statusnachricht: ", "Von IM+ auf dem Mobilgerät", "Emoticons",
		"Darf Sie der Benutzer {%1} zu seiner Kontaktliste hinzufügen? ", "Dialog schließen", "Einstellungen speichern?",
		"Der Lizenzcode wurde falsch eingegeben.  Der Lizenzcode besteht aus 15 Zeichen, Buchstaben und Ziffern, ohne Leerzeichen oder Sonderzeichen. 0 bedeutet Null (kein Großbuchstabe\"O\") 1 bedeutet Eins (kein Großbuchstabe\"L\").",
		"Aktive Chats", "Vorlage einfügen", "Host", "Port", "SMS senden", "SMS+", "Telefonnummer:", "Text:",
		"SMS senden", "Guthaben prüfen", "Guthaben hinzufügen", "Hinzufügen", "Online kaufen", "Preis prüfen",
		"SMS+ Info", "Gutscheinnummer:", "Bitte geben Sie Ihre Gutscheinnummer ein: Für den Kauf eines Gutscheins, besuchen Sie www.messenger-vendor.example",
		"Bitte geben Sie Ihre Gutscheinnummer ein: Um einen Gutschein zu kaufen, besuchen Sie bitte www.messenger-vendor.example oder wählen Sie 'Online kaufen' aus",
		"Guthaben: ", "Preis für Telefonnummer ", "E-Mail", "Anrufen",
		"Willkommen! Wir wünschen Ihnen viel Spaß mit unserem Produkt! Für die Registrierung benötigen Sie einen Lizenzcode. Wenn Sie noch keine Lizenz haben, dann wählen Sie bitte \"Testen\" oder \"Online kaufen\"",
		"- gehe zu www.messenger-vendor.example ODER\n", "- wählen Sie \"Online kaufen\" Aus dem Menü des Mobiltelefons aus",
		"Online kaufen", "Benutzerinformationen löschen",
		"Damit löschen Sie alle persönlichen Informationen in dieser Anwendung. Dazu gehören der Benutzername, Passwort, E-Mail Adressen, Telefonnummer etc. Der Lizenzschlüssel wird NICHT entfernt. Möchten Sie fortfahren?",
		"Die Benutzerinformationen wurden erfolgreich gelöscht", "Erweitert",
		"Nachrichten von Benutzer zulassen, die nicht auf Ihrer Kontaktliste sind:", "Maximale Länge der Nachricht: {%1} Zeichen",
		"Diese Nachrichten sehen Sie in ", "Eine leere Direktnachricht kann nicht versendet werden", "Avatare anzeigen",
		"Auto-Verbinden beim Start",
		"{%1} Autorisierungsanfrage ", "Direktnachricht schreiben", "Antworten", "Retweet schreiben", "Timeline aktualisieren", "Als Favorit markieren", "Markierung als Favorit aufheben", "URL öffnen",
		"Sie haben eine Autorisierungsanfrage vom Benutzer: ",
		"Den Benutzer {%1} zur Kontaktliste hinzufügen? ",
		"The username or password is incorrect",
		"Account is locked or suspended. Please login from website: https://login.yahoo.com/",
		"Security lock requiring the use of a CAPTCHA. Please login from website: https://login.yahoo.com/",
		"The account has been deactivated by Yahoo!. Please login from website: https://login.yahoo.com/",
		"The username does not exist",
		"The account is locked due to too many login attempts. Please try again later."
	};

	/**
	 * Returns the array held by the field itself rather than a copy; callers read a message by its
	 * index, so getMessages()[12] yields "Fortsetzen" here where the English table yields
	 * "Continue", and getMessages()[9] yields "Abbrechen" for "Cancel".
	 */
	public static String[] getMessages() {
		// Any index past the last entry throws ArrayIndexOutOfBoundsException at the caller's
		// lookup, and an empty entry such as position 16 comes back as "" rather than null.
		return messages;
	}
}
