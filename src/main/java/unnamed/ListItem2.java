/*
 * Models one list row: a title, an optional subtitle, a badge and an icon, plus an extended flag
 * that changes how the title is shown and how tall the row is. The owning ItemListScreen supplies
 * the layout mode and height that getItemHeight reads. Static helpers split text into words and
 * into runs of markup characters, taken from MarkupParser.markupPairs, and render each run through
 * MarkupParser.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ListItem2 {
	private boolean extended;
	private String title;
	private String subtitle;
	private Image icon;
	private Image badge;
	private ItemListScreen owner;
	
	public ListItem2(ItemListScreen owner, String title, String subtitle, 
			Image badge, Image icon) {
		this(owner, title, subtitle, badge, icon, false);
	}
	
	public ListItem2(ItemListScreen owner, String title, String subtitle, 
			Image badge, Image icon, boolean extended) {
		this.owner = owner;
		this.extended = false;
		this.title = title;
		this.subtitle = subtitle;
		this.badge = badge;
		this.icon = icon;
		this.extended = extended;
	}

	public ListItem2() {
	}

	/**
	 * Extended items show "title (subtitle)" when a subtitle exists, e.g. "Box (busy)", except for
	 * one fixed title, which is matched ignoring case and shown bare.
	 */
	public String getDisplayTitle() {
		if (extended && title.equalsIgnoreCase("Twitter"))
			return title;
		else if (extended && subtitle != null)
			return (title + " (" + subtitle + ")");
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A subtitle only appears on non-extended items, and only while
	 * SettingsList.isAvatarsEnabled() is true. Otherwise it gets no row of its own.
	 */
	public String getVisibleSubtitle() {
		if (!extended && SettingsList.isAvatarsEnabled())
			return subtitle;
		return null;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public Image getBadge() {
		return badge;
	}

	public void setBadge(Image badge) {
		this.badge = badge;
	}

	public boolean isExtended() {
		return extended;
	}

	/**
	 * Bit 2 is tested first, so a mode with bits 1 and 2 both set uses the icon-based height; that
	 * branch reads both badge and icon, so neither may be null.
	 */
	public int getItemHeight() {
		if ((owner.layoutMode & 0x02) != 0) {
			int iconHeight = Math.max(badge.getHeight(), icon.getHeight()) + 10;
			int itemHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
					Font.SIZE_SMALL).getHeight() + 5;
			itemHeight = Math.max(itemHeight, iconHeight);
			// Rows shorter than a tenth of the screen are stretched to it; e.g. with height 300, a
			// 28 px row becomes 30, while a 30 px row stays 30.
			if (itemHeight * 10 < owner.height)
				itemHeight = owner.height / 10;
			return itemHeight;
		} else if ((owner.layoutMode & 0x01) != 0) {
			if (extended) {
				// An extended item without a badge counts 5 px, so the font row usually wins.
				int iconHeight = (badge != null) ? badge.getHeight() : 5;
				int itemHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
					Font.SIZE_SMALL).getHeight() + 5;
				return Math.max(iconHeight, itemHeight);
			} else {
				// With avatars on, the height follows the default avatar plus 4 px, whatever this
				// item's icon is; otherwise the icon is read and must be non-null.
				if (SettingsList.isAvatarsEnabled())
					return ImageCache.getDefaultAvatar().getHeight() + 4;
				else
					return Math.max(icon.getHeight(), 
						Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
						.getHeight()) + 4;
			}
		} else {
			// One text row, so a 15 px font gives 20.
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
					.getHeight() + 5;
		}
	}
	
	private static boolean isMarkupChar(char c) {
		// Only the first character of each markupPairs entry counts as markup.
		for (int i = 0; i < MarkupParser.markupPairs.length; i++) {
			if (MarkupParser.markupPairs[i][0] == c)
				return true;
		}
		return false;
	}
	
	public static boolean containsMarkup(String str) {
		for (int i = 0; i < str.length(); i++)
			if (isMarkupChar(str.charAt(i)))
				return true;
		return false;
	}
	
	/**
	 * An empty string counts as all markup, since the loop never returns false.
	 */
	public static boolean isAllMarkup(String str) {
		for (int i = 0; i < str.length(); i++)
			if (!isMarkupChar(str.charAt(i)))
				return false;
		return true;
	}
	
	/**
	 * Collects runs of markup and of plain characters. A run is added when a character of the
	 * other kind starts the next run, and the last run at the end.
	 */
	private static String[] splitByMarkup(String str) {
		Vector v = new Vector();
		String temp = "";
		for (int i = 0; i < str.length(); i++)
			if (isMarkupChar(str.charAt(i))) { 
				// A markup character ends a plain run and starts a new one, while an empty or
				// all-markup run just grows; e.g. with * as markup, "ab*c" gives "ab", "*", "c".
				if (!temp.equals("") && !isAllMarkup(temp)) {
					v.addElement(temp);
					temp = "" + str.charAt(i);	
				} else
					temp += str.charAt(i);
			} else {
				if (!temp.equals("") && isAllMarkup(temp)) {
					v.addElement(temp);
					temp = "" + str.charAt(i);
				} else
					temp += str.charAt(i);
			}
		// The final run is always added, so an empty string yields one empty element.
		v.addElement(temp);
		String[] result = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			result[i] = (String)v.elementAt(i);
		return result;
	}
	
	/**
	 * Splits the text at spaces and line breaks and renders the markup
	 * found in each word.
	 * 
	 * @param text the text to be modified
	 * @return the text changed
	 */
	public static String formatText(final String text) {
		// Outer whitespace is trimmed first, and blank text gives an empty result.
		String trimmedText = text.trim();
		String[] words;
		if (trimmedText == null || trimmedText.length() == 0)
			words = new String[0];
		else {
			Vector w = new Vector();
			String[] delimiters = new String[] { " ", "\n" };
			// The added space ensures a delimiter after the last word, and the loop stops before
			// that space.
			final String padded = trimmedText + " ";
			for (int i = 0; i < padded.length() - 1;) {
				// If no delimiter follows position i, the word runs to the end of padded.
				int end = padded.length();
				int index = 0;
				// Takes the nearest space or newline at or after i; e.g. "a\nb c" finds the
				// newline at 1 before the space at 3, so the word is "a" and i moves to 2. Two
				// spaces in a row give an empty word.
				for (int d = 0; d < delimiters.length; d++)
					if (padded.indexOf(delimiters[d], i) > 0)
						if (padded.indexOf(delimiters[d], i) < end) {
							end = padded.indexOf(delimiters[d], i);
							index = d;
						}
				w.addElement(padded.substring(i, end));
				i = end + delimiters[index].length();
			}
			words = new String[w.size()];
			for (int i = 0; i < w.size(); i++)
				words[i] = w.elementAt(i).toString();
		}
		// A space follows every word; plain words are copied, all-markup words are rendered whole,
		// and mixed words are rendered one run at a time.
		String result = "";
		for (int i = 0; i < words.length; i++) {
			if (!containsMarkup(words[i]))
				result += words[i];
			else if (isAllMarkup(words[i])) {
				result += new MarkupParser(words[i], true).render();
			} else {
				String[] subwords = splitByMarkup(words[i]);
				for (int j = 0; j < subwords.length; j++) {
					result += new MarkupParser(subwords[j], true).render();
				}
			}
			result += " ";
		}
		return result;
	}
}
