/*
 * Shows one contact's chat on a MIDP Canvas as a vertical list of pre-wrapped text lines, with
 * inline smiley images, a header carrying the nick and status, transport and optional avatar
 * icons, and a proportional scroll marker. addMessage formats each message, then wraps it into the
 * lines vector using nextChunk and smileyAwareWidth, and moves topLine up once the vector outgrows
 * the screen. paint walks the vector downward from topLine and then draws the header over whatever
 * scrolled beneath it. Key and pointer handlers shift topLine, drive the popup and ControlHub, and
 * route actions to commandAction, while showNotify and hideNotify start and stop a one-second
 * CursorBlinkTask timer and toggle shown.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas extends Canvas implements CommandListener {
  private Contact contact = null;
  /**
   * Y coordinate where the first stored line is drawn; it starts just below the header and is
   * lowered as lines are added or the user scrolls down, so it goes negative in long chats.
   */
  private int topLine;
  /**
   * Advanced line by line during paint, so afterwards it holds the y just below the last drawn
   * line, which keyPressed uses to tell whether content remains below the screen.
   */
  private int cursorY;
  private int canvasHeight;
  private int canvasWidth;
  /**
   * Each element is one already-wrapped display line: the first line of a message starts with "<"
   * (nick) or "[" (system), and continuation lines start with neither.
   */
  private Vector lines;
  private Font font;
  protected int lineHeight;
  private Command sendCommand;
  private Command menuCommand;
  private Command backCommand;
  private Command settingsCommand;
  private Command optionsCommand;
  private Command refreshCommand;
  private Command favoriteCommand;
  private Command unfavoriteCommand;
  /**
   * Width charged for every smiley code by smileyAwareWidth, so wrapping reserves room for the
   * image rather than the characters.
   */
  private int smileyWidth = 0;
  private boolean shown = false;
  private Timer blinkTimer = null;
  private int pressX;
  private int pressY;
  /**
   * Bit flags built by the pointer handlers: 1 press with no drag yet, 2 left swipe, 4 drag down,
   * 8 right swipe, 16 almost no movement, 32 drag up.
   */
  private byte pointerState;
  private int headerHeight;
  /**
   * Index of the first line whose bottom lies below y 0, recomputed by every paint and used only
   * to place the scroll marker.
   */
  private int firstVisibleIndex;
  /**
   * While non-null, the popup takes a band at the bottom of the screen, which paint, keyPressed
   * and pointerReleased all subtract.
   */
  private SiteOpener popup = null;

  public ChatCanvas(final Contact contact) {
    IMLoader.isTrialMode();

    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Line height is the taller of the font and the smiley image, with one extra pixel for the
    // image; for example a 12 px font with a 15 px smiley gives 16, while a 14 px font with a 13
    // px smiley gives 14.
    lineHeight = font.getHeight() < ImageCache.getCachedImage("smiley_amused").getHeight()?ImageCache.getCachedImage("smiley_amused").getHeight() + 1:font.getHeight();

    // Header height is the avatar height when avatars are enabled and the font height otherwise,
    // plus the ControlHub arrow image and one pixel.
    headerHeight = SettingsList.isAvatarsEnabled()?ImageCache.getDefaultAvatar().getHeight() + ControlHub.getInstance().leftImage.getHeight() + 1:font.getHeight() + ControlHub.getInstance().leftImage.getHeight() + 1;

    topLine = headerHeight + 1;
    cursorY = 0;

    // Screen size is read once here and cached, so every later layout uses the size at
    // construction time.
    canvasHeight = getHeight();
    canvasWidth = getWidth();

    smileyWidth = ImageCache.getCachedImage("smiley_amused").getWidth() ;

    lines = new Vector();
    this.contact = contact;

    sendCommand = new Command(Strings.get(Strings.SEND), Command.SCREEN, 10);
    menuCommand = new Command(Strings.get(Strings.MENU), IMLoader.rightSoftKey, 20);
    backCommand = new Command(Strings.get(Strings.BACK), Command.SCREEN, 50);
    settingsCommand = new Command(Strings.get(Strings.SETTINGS), Command.SCREEN, 40);
    optionsCommand = new Command(Strings.get(Strings.OPTIONS), Command.SCREEN, 30);

    addCommand(sendCommand);
    addCommand(menuCommand);
    addCommand(backCommand);
    addCommand(settingsCommand);
    addCommand(optionsCommand);
    // The three extra commands are created only for contacts where isTwitter() is true, so for
    // other contacts these fields stay null and never match in commandAction.
    if (contact.isTwitter()) {
      // 219-221: "Update Timeline", "Mark as favorite", "Unmark as favorite"
      refreshCommand = new Command(Strings.get(219), Command.SCREEN, 60);
      favoriteCommand = new Command(Strings.get(220), Command.SCREEN, 61);
      unfavoriteCommand = new Command(Strings.get(221), Command.SCREEN, 62);
      addCommand(refreshCommand);
      addCommand(favoriteCommand);
      addCommand(unfavoriteCommand);
    }
    setCommandListener(this);
  }

  public final void paint(final Graphics graphics) {
    graphics.setColor(0x00FFFFFF);

    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    graphics.setFont(font);

    // Every paint lays the text out again starting from topLine, so scrolling only needs to change
    // topLine and call repaint.
    cursorY = topLine;

    try {
      // once set, stays set for the following lines
      int lineContainsSmiley = 0;
      final String ownNick = Strings.get(Strings.OWN_NICK);
      int i = 0;
      int size = lines.size();
      firstVisibleIndex = 0;
      for (; i < size; i++) {
        int lineX = 5;
        int lineIsSystemMessage = 0;
        int lineHasNick = 0;
        int ownMessage = 0;

        String text = (String)lines.elementAt(i);

        if (text.startsWith("[")) {
          lineIsSystemMessage = 1;
        }
        else if (text.startsWith("<")) {
          lineHasNick = 1;
        }

        // Marks the line as the user's own when it starts with "<" + own nick + ">" and is longer
        // than that prefix; for own nick "me" the prefix is "<me>", so the text must exceed 4
        // characters.
        if (ownNick.length() + 2 < text.length() && text.substring(0, ownNick.length() + 2).equals("<" + ownNick + ">")) {
          ownMessage = 1;
        }

        if (lineIsSystemMessage != 0) {
          graphics.setColor(0x00CBCB8F);
          graphics.drawString(text, 5, cursorY, 20);
          cursorY += lineHeight;
        }
        else {
          // The nick is drawn in three pieces: a black "<", the nick in blue for own messages or
          // red otherwise, then ">:" in black, with lineX advanced by each piece's width.
          if (lineHasNick != 0) {
            final String before = ">:";
            graphics.setColor(0);
            graphics.drawChar('<', 5, cursorY, 20);
            lineX += font.charWidth('<');
            if (ownMessage != 0) {
              graphics.setColor(0x003C54F5);
            }
            else {
              graphics.setColor(0x00FF0000);
            }
            int index;
            // With no ">:" present, the nick runs from index 1 up to the last character.
            if ((index = text.indexOf(">:")) < 0) {
              index = text.length() - 1;
            }
            final String nick = text.substring(1, index);
            graphics.drawString(nick, lineX, cursorY, 20);
            lineX += font.charsWidth(nick.toCharArray(), 0, nick.length());
            graphics.setColor(0);
            graphics.drawString(before, lineX, cursorY, 20);
            lineX += font.charsWidth(before.toCharArray(), 0, before.length());
            // The body keeps the space after ">:"; for "<bob>: hi" the index is 4, the nick is
            // "bob" and the text becomes " hi". The text is replaced only when something follows
            // the colon.
            if (index + 2 < text.length()) {
              text = text.substring(index + 2);
            }
          }

          // Text without smileys is drawn in a single call, while smiley text is drawn in pieces
          // by the loop below; lines ending more than one line height above the screen are
          // skipped.
          if (hasSmiley(text) || cursorY < 0 - lineHeight) {
          }
          else {
            graphics.drawString(text, lineX, cursorY, 20);
          }

          String line = text;

          // Each pass finds the earliest ':' or ';', which exists because hasSmiley matched. If a
          // known code starts there, the prefix and the image are drawn and the code is consumed.
          // Otherwise text up to and including the delimiter is drawn. Once no smiley remains, the
          // rest is drawn and the loop ends. For "a :) b", "a " is drawn, then the amused image,
          // then " b".
          while (hasSmiley(line)) {

            lineContainsSmiley = 1;

            Image image = null;
            int begin = 0;

            begin = line.indexOf(":");
            if (begin < 0) {
              begin = line.length();
            }
            int semicolonIndex;
            if ((semicolonIndex = line.indexOf(";")) < 0) {
              semicolonIndex = line.length();
            }

            // Takes whichever delimiter comes first; a missing one was set to the line length so
            // it can never win.
            begin = Math.min(begin, semicolonIndex);

            int smileyLength = 0;
            final String rest = line.substring(begin);

            if (rest.startsWith(":)")) {
              image = ImageCache.getCachedImage("smiley_amused");
              smileyLength = 2;
            }
            else if (rest.startsWith(":-)")) {
              image = ImageCache.getCachedImage("smiley_amused");
              smileyLength = 3;
            }
            else if (rest.startsWith(":(")) {
              image = ImageCache.getCachedImage("smiley_sad");
              smileyLength = 2;
            }
            else if (rest.startsWith(":-(")) {
              image = ImageCache.getCachedImage("smiley_sad");
              smileyLength = 3;
            }
            else if (rest.startsWith(":$")) {
              image = ImageCache.getCachedImage("smiley_ablush");
              smileyLength = 2;
            }
            else if (rest.startsWith(":-$")) {
              image = ImageCache.getCachedImage("smiley_ablush");
              smileyLength = 3;
            }
            else if (rest.startsWith(":@")) {
              image = ImageCache.getCachedImage("smiley_wicked");
              smileyLength = 2;
            }
            else if (rest.startsWith(":D")) {
              image = ImageCache.getCachedImage("smiley_laughing");
              smileyLength = 2;
            }
            else if (rest.startsWith(":-D")) {
              image = ImageCache.getCachedImage("smiley_laughing");
              smileyLength = 3;
            }
            else if (rest.startsWith(":P") || rest.startsWith(":p")) {
              image = ImageCache.getCachedImage("smiley_tongueout");
              smileyLength = 2;
            }
            else if (rest.startsWith(":-P") || rest.startsWith(":-p")) {
              image = ImageCache.getCachedImage("smiley_tongueout");
              smileyLength = 3;
            }
            else if (rest.startsWith(":O") || rest.startsWith(":o")) {
              image = ImageCache.getCachedImage("smiley_surprised");
              smileyLength = 2;
            }
            else if (rest.startsWith(":-O") || rest.startsWith(":-o")) {
              image = ImageCache.getCachedImage("smiley_surprised");
              smileyLength = 3;
            }
            else if (rest.startsWith(":'(")) {
              image = ImageCache.getCachedImage("smiley_crying");
              smileyLength = 3;
            }
            else if (rest.startsWith(";)")) {
              image = ImageCache.getCachedImage("smiley_wink");
              smileyLength = 2;
            }
            else if (rest.startsWith(";-)")) {
              image = ImageCache.getCachedImage("smiley_wink");
              smileyLength = 3;
            }
            if (image != null) {
              final String prefix = line.substring(0, begin);
              graphics.drawString(prefix, lineX, cursorY, 20);
              lineX += font.charsWidth(prefix.toCharArray(), 0, prefix.length());
              graphics.drawImage(image, lineX, cursorY, 20);
              lineX += image.getWidth();
              line = line.substring(begin + smileyLength);
            }
            else {
              // Handles a delimiter that starts no code; for "12:30 :)" it draws "12:" and goes on
              // with "30 :)".
              graphics.drawString(line.substring(0, begin + 1), lineX, cursorY, 20);
              lineX += font.charsWidth(line.toCharArray(), 0, begin + 1);
              line = line.substring(begin + 1);
            }
            if (!hasSmiley(line)) {
              graphics.drawString(line, lineX, cursorY, 20);
              lineX += font.charsWidth(line.toCharArray(), 0, line.length());
              line = "";
            }
          }
          // Lines after the first smiley line advance by the smiley height plus one, which equals
          // lineHeight whenever the smiley is taller than the font.
          if(lineContainsSmiley != 0)
          {
            cursorY += ImageCache.getCachedImage("smiley_amused").getHeight() + 1;
          }
          else {
            cursorY += lineHeight;
          }


          // Records the first line whose following y is positive, meaning part of it lies below
          // the top edge.
          if (cursorY > 0 && firstVisibleIndex == 0) {
            firstVisibleIndex = i;
          }
        }
      }
    }
    catch (Exception e) {
    }
    /////////////////////////////////////// Header and incoming messages icon ///////
    graphics.setColor(0x00FFFFFF);
    // Clears the header band so that chat lines scrolled up under it are hidden before the header
    // is drawn.
    graphics.fillRect(0, 0, canvasWidth, headerHeight + 2);

    int statusIconX = 1;
    int iconHeightHalf;
    int headerHeightUpdated;
    final Image transportIcon = ImageCache.getTransportIcon(contact.getTransport());
    final Image statusIcon = ImageCache.getStatusIcon(contact.getStatus());
    final int statusIconWidth = statusIcon.getWidth();

    if (SettingsList.isAvatarsEnabled()) {
      final Image avatar = contact.getImage();
      graphics.drawImage(avatar, 1, 0, 20);
      statusIconX += avatar.getWidth();
      iconHeightHalf = avatar.getHeight() / 2;
      // Doubling the half height rounds odd icon heights down by one pixel.
      headerHeightUpdated = iconHeightHalf << 1;
    }
    else {
      iconHeightHalf = Math.max(transportIcon.getHeight(), statusIcon.getHeight()) / 2;
      headerHeightUpdated = iconHeightHalf << 1;
    }

    graphics.setColor(0);

    // Anchor 6 is VCENTER|LEFT, so both icons are centred vertically on iconHeightHalf, and the
    // transport icon sits against the right edge.
    graphics.drawImage(transportIcon, canvasWidth - transportIcon.getWidth(), iconHeightHalf, 6);
    graphics.drawImage(statusIcon, statusIconX, iconHeightHalf, 6);
    final int nickX = statusIconX + statusIconWidth;
    final Font boldHeaderFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    graphics.setFont(boldHeaderFont);

    // The bold nick is truncated to fit between the status icon and the transport icon, and is
    // centred vertically on the same midline.
    graphics.drawString(TextUtil.truncateWithEllipsis(boldHeaderFont, contact.getNick(), canvasWidth - transportIcon.getWidth() - nickX), nickX, iconHeightHalf - graphics.getFont().getHeight() / 2, 20);
    // When ControlHub is visible, its two arrow images and a connecting line are drawn below the
    // icons, and the header grows by the arrow height; otherwise a plain divider is drawn.
    if (ControlHub.getInstance().isVisible()) {
      graphics.drawImage(ControlHub.getInstance().leftImage, 1, headerHeightUpdated + 1, 20);
      graphics.drawImage(ControlHub.getInstance().rightImage, canvasWidth - 5, headerHeightUpdated + 1, 20);

      graphics.drawLine(7, headerHeightUpdated + ControlHub.getInstance().leftImage.getHeight() / 2 + 1, canvasWidth - 8, headerHeightUpdated + ControlHub.getInstance().leftImage.getHeight() / 2 + 1);

      headerHeightUpdated += ControlHub.getInstance().leftImage.getHeight();
    }
    else {
      graphics.drawLine(1, headerHeightUpdated + 1, canvasWidth - 1, headerHeightUpdated + 1);
    }
    IMLoader.isTrialMode();
    if (shown && ControlHub.getInstance().hasUnread()) {
      // Anchor 24 is TOP|RIGHT, which pins the unread icon to the top-right corner; it appears
      // only while the canvas is shown.
      graphics.drawImage(ImageCache.getUnreadIcon(), canvasWidth - 2, 1, 24);
    }
    int scrollStep = 0;
    int chatAreaHeight = canvasHeight - headerHeightUpdated;

    if (popup != null) {
      chatAreaHeight -= popup.getHeight();
    }

    // Visible lines are estimated from the bold header font height, not from lineHeight.
    int linesVisible = chatAreaHeight / boldHeaderFont.getHeight();

    if (lines == null || lines.size() < linesVisible) {
      return ;
    }
    // scrollStep counts how many quarters of the vector lie before the middle visible line (0 to
    // 3), and each step moves the marker down a further third of a screen.
    if (firstVisibleIndex + linesVisible / 2 > lines.size() / 4) {
      scrollStep = 1;
    }
    if (firstVisibleIndex + linesVisible / 2 > lines.size() / 2) {
      scrollStep = 2;
    }
    if (firstVisibleIndex + linesVisible / 2 > lines.size() * 3 / 4) {
      scrollStep = 3;
    }

    // Example: with chatAreaHeight 200 and 10 visible lines, 40 lines and firstVisibleIndex 20
    // give 25 > 20, so step 2, and thumbY = 200*(20+20/3)/40 = 200*26/40 = 130.
    int thumbY = chatAreaHeight * (firstVisibleIndex + scrollStep * linesVisible / 3) / lines.size();
    int thumbHeight;
    // The thumb is four times the per-line height with a minimum of 4 px, so (198/40)<<2 = 16 in
    // the example; a thumb taller than half the area means no marker is drawn.
    if ((thumbHeight = ((chatAreaHeight - 2) / lines.size()) << 2) < 4) {
      thumbHeight = 4;
    }
    else if (thumbHeight > chatAreaHeight / 2) {
      return ;
    }

    // Once the last line is visible, the thumb is pinned to the bottom of the track.
    if (firstVisibleIndex + linesVisible >= lines.size()) {
      thumbY = chatAreaHeight - thumbHeight;
    }
    graphics.setColor(0);
    int trackBottom = canvasHeight - 2;
    if (popup != null) {
      trackBottom -= popup.getHeight();
    }
    // The track runs from just below the header to 2 px above the bottom edge or the popup, and
    // the thumb is a 2 px wide rectangle beside it.
    graphics.drawLine(2, headerHeightUpdated + 2, 2, trackBottom);
    graphics.drawRect(1, headerHeightUpdated + 2 + thumbY, 2, thumbHeight);

  }

  protected final void showNotify() {
    // Opening the chat clears this contact's pending state in the sync manager.
    if(IMLoader.getSyncManager().hasPending(contact))
    {
      IMLoader.getSyncManager().clearPending(contact);
    }
    shown = true;
    blinkTimer = new Timer();
    // The blink task first runs after 1000 ms and then every 1000 ms until hideNotify cancels the
    // timer.
    blinkTimer.schedule(new CursorBlinkTask(this), 1000L, 1000L);
  }

  protected final void hideNotify() {
    shown = false;
    // The try absorbs a null timer when hideNotify arrives without an earlier showNotify.
    try {
      blinkTimer.cancel();
      blinkTimer = null;
    }
    catch (Exception ex) {
    }
  }

  public final void addMessage(final byte type, final String s) {
    addMessage(type, s, null);
  }

  /**
   * A null nick defaults to the user's own nick for type 2 and to the contact's nick otherwise.
   * Type 3 produces "[nick]: body" and all other types "<nick>: body", the forms paint recognises.
   */
  public final void addMessage(final byte type, String s, String nick) {
    final int maxWidth = canvasWidth - 5;
    if (nick == null) {
      nick = ((type == 2) ? Strings.get(Strings.OWN_NICK) : contact.getNick());
    }
    s = s.trim();
    s = s.replace('\t', ' ');
    final String text = s;
    if (text != null) {
      final StringBuffer formatted = new StringBuffer();
      final String separator = "\n";
      // A trailing newline guarantees the last segment is found; for "a\nb", "a" and "b" are each
      // passed through ListItem2.formatText and rejoined with newlines. The earlier trim keeps a
      // newline from sitting at index 0, where the > 0 test would miss it.
      String substring = new StringBuffer().append(text).append(separator).toString();
      int length;
      for (int i = 0; i < substring.length() - 1; i = length + separator.length()) {
        length = substring.length();
        int newlineIndex;
        if ((newlineIndex = substring.indexOf(separator, i)) > 0) {
          length = newlineIndex;
        }
        formatted.append(ListItem2.formatText(substring.substring(i, length)));
        formatted.append("\n");
      }
      s = formatted.toString().trim();
    }
    String body = s;
    String message;
    if (type == 3) {
      message = new StringBuffer().append("[").append(nick).append("]: ").append(body).toString();
    }
    else {
      message = new StringBuffer().append("<").append(nick).append(">: ").append(body).toString();
    }

    String line = "";
    int offset = 0;

    // The outer loop emits one display line per pass, and the inner loop keeps appending chunks
    // while more than 17 px of width remain.
    while (offset < message.length()) {
      int remainingWidth = maxWidth;

      while (remainingWidth > 17 && offset < message.length()) {
        String substring = nextChunk(message.substring(offset, message.length()), remainingWidth);

        offset += substring.length();

        // For the transport equal to MessengerManager.myspaceCode, a chunk that is exactly one of
        // these starred words plus a space is swapped for the matching emoticon text, so paint
        // draws an image; the width is then charged for the replaced text.
        if (contact.getTransport() == MessengerManager.myspaceCode.charValue()) {
          if (substring.equals("*HAPPY* ")) {
            substring = ":) ";
          }
          else if (substring.equals("*BIGSMILE* ")) {
            substring = ":D ";
          }
          else if (substring.equals("*DEVIL* ") || substring.equals("*GROWL* ") ||
              substring.equals("*MAD* ")) {
            substring = ":@ ";
          }
          else if (substring.equals("*SIDEFROWN* ")) {
            substring = ":\'( ";
          }
          else if (substring.equals("*UPSET* ") || substring.equals("*WARRIED* ")) {
            substring = ":( ";
          }
          else if (substring.equals("*SCARED* ")) {
            substring = ":-O ";
          }
          else if (substring.equals("*MESSED* ") || substring.equals("*TONGUE* ")) {
            substring = ":-P ";
          }
          else if (substring.equals("*PIRATE* ") || substring.equals("*WINK* ")) {
            substring = ";) ";
          }
          else if (substring.equals("*FRAZZLED* ") || substring.equals("*GOOGLES* ") || substring.equals("*SMIRK* ")) {
            substring = ":$ ";
          }
        }

        line = new StringBuffer().append(line).append(substring).toString();

        if (!hasSmiley(substring)) {
          remainingWidth -= font.stringWidth(substring);
        }
        else {
          remainingWidth -= smileyAwareWidth(substring, font);
        }

        // A chunk ending in a newline, or an empty chunk from nextChunk meaning the next word does
        // not fit, ends the current display line.
        if (substring.endsWith("\n") || substring.equals("")) {
          break;
        }
      }

      lines.addElement(line);

      // Once the vector holds more lines than the screen fits minus two, each new line lifts
      // topLine by one lineHeight so the newest text stays in view; with height 320 and lineHeight
      // 16 this starts at the 19th line.
      if (lines.size() > canvasHeight / lineHeight - 2) {
        topLine -= lineHeight;
      }
      line = "";
    }
    repaint();
  }

  /**
   * Returns the next piece of s up to and including the earliest space, newline, comma, period,
   * '?', '!' or parenthesis (ASCII 32, 10, 44, 46, 63, 33, 40, 41). The appended space ensures a
   * break always exists. For "hello world" it returns "hello " when that fits.
   */
  private String nextChunk(final String s, final int maxWidth) {
    String chunk = "";
    int fullWidth = canvasWidth - 5;

    final String padded = new StringBuffer().append(s).append(' ').toString();
    int breakIndex = 0;
    if (padded.indexOf(32) > 0 && padded.indexOf(32) != -1) {
      breakIndex = padded.indexOf(32);
    }
    if (padded.indexOf(10) < breakIndex && padded.indexOf(10) != -1) {
      breakIndex = padded.indexOf(10);
    }
    if (padded.indexOf(44) < breakIndex && padded.indexOf(44) != -1) {
      breakIndex = padded.indexOf(44);
    }
    if (padded.indexOf(46) < breakIndex && padded.indexOf(46) != -1) {
      breakIndex = padded.indexOf(46);
    }
    if (padded.indexOf(63) < breakIndex && padded.indexOf(63) != -1) {
      breakIndex = padded.indexOf(63);
    }
    if (padded.indexOf(33) < breakIndex && padded.indexOf(33) != -1) {
      breakIndex = padded.indexOf(33);
    }
    if (padded.indexOf(40) < breakIndex && padded.indexOf(40) != -1) {
      breakIndex = padded.indexOf(40);
    }
    if (padded.indexOf(41) < breakIndex && padded.indexOf(41) != -1) {
      breakIndex = padded.indexOf(41);
    }

    // A word too wide for the remaining space returns "" on a partly filled line, so the caller
    // wraps. On an empty line it is cut one character at a time until the next character would
    // reach maxWidth, and this cut piece never includes the break character.
    if (smileyAwareWidth(padded.substring(0, breakIndex), font) > maxWidth) {
      if (maxWidth != fullWidth) {
        return "";
      }
      for (int i = 0; i < padded.substring(0, breakIndex).length(); ++i) {
        if (smileyAwareWidth(new StringBuffer().append(chunk).append(padded.substring(0, breakIndex).charAt(i)).toString(), font) >= maxWidth) {
          break;
        }
        chunk = new StringBuffer().append(chunk).append(padded.substring(0, breakIndex).charAt(i)).toString();
      }
    }
    else {
      chunk = padded.substring(0, breakIndex + 1);
    }
    return chunk;
  }

  /**
   * Plain substring test over a fixed list of codes; paint and addMessage use it to pick the
   * piecewise smiley drawing and width paths.
   */
  private static boolean hasSmiley(final String s) {
    return s.indexOf(":)") != -1 || s.indexOf(":@") != -1 || s.indexOf(":$") != -1 ||
        s.indexOf(":-$") != -1 || s.indexOf(":-)") != -1 ||
        s.indexOf(":(") != -1 || s.indexOf(":\'(") != -1 ||
        s.indexOf(":-(") != -1 || s.indexOf(";)") != -1 ||
        s.indexOf(";-)") != -1 || s.indexOf(":-D") != -1 ||
        s.indexOf(":D") != -1 || s.indexOf(":P") != -1 ||
        s.indexOf(":-P") != -1 || s.indexOf(":p") != -1 ||
        s.indexOf(":o") != -1 || s.indexOf(":-o") != -1 || s.indexOf(":-O") != -1;
  }

  /**
   * Sums character widths but charges smileyWidth for each recognised two- or three-character code
   * and skips its remaining characters, so ":-)" counts as one smiley. The two padding spaces let
   * the lookahead at i+1 and i+2 read past the end of s.
   */
  private int smileyAwareWidth(final String s, final Font font) {
    int width = 0;
    int smileyFound = 0;
    final StringBuffer sb = new StringBuffer(s).append("  ");
    try {
      for (int i = 0; i < s.length(); ++i) {
        smileyFound = 0;
        if (sb.charAt(i) == ':' || sb.charAt(i) == ';') {
          if (sb.charAt(i + 1) == ')' || sb.charAt(i + 1) == '(' || sb.charAt(i + 1) == '$' ||
              sb.charAt(i + 1) == '@') {
            width += smileyWidth;
            ++i;
            smileyFound = 1;
          }
          else if (sb.charAt(i + 1) == '\'') {
            if (sb.charAt(i + 2) == '(') {
              width += smileyWidth;
              i += 2;
              smileyFound = 1;
            }
          }
          else if (sb.charAt(i + 1) == '-') {
            if (sb.charAt(i + 2) == ')' || sb.charAt(i + 2) == '(' ||
                sb.charAt(i + 2) == 'P' || sb.charAt(i + 2) == 'D' ||
                sb.charAt(i + 2) == 'o' || sb.charAt(i + 2) == 'O') {
              width += smileyWidth;
              i += 2;
              smileyFound = 1;
            }
          }
        }
        else if (sb.charAt(i) == ';') {
          if (sb.charAt(i + 1) == ')') {
            width += smileyWidth;
            ++i;
            smileyFound = 1;
          }
          else if (sb.charAt(i + 1) == '-') {
            if (sb.charAt(i + 2) == ')') {
              width += smileyWidth;
              i += 2;
              smileyFound = 1;
            }
          }
        }
        if (smileyFound == 0) {
          width += font.charWidth(sb.charAt(i));
        }
      }
    }
    catch (IndexOutOfBoundsException e) {
    }
    return width;
  }

  public final void keyPressed(final int keyCode) {
    // On platforms whose name starts with "SE", key code -11 triggers the menu command.
    if (IMLoader.getInstance().platformName != null &&
        IMLoader.getInstance().platformName.startsWith("SE") && keyCode == -11) {
      commandAction(menuCommand, this);
    }
    // Down scrolls only while the last line from the previous paint ends below the visible bottom;
    // once everything is shown, the press enables the popup instead.
    if (getGameAction(keyCode) == DOWN || keyCode == -39) {
      final int visibleBottom = canvasHeight - ((popup != null) ? popup.getHeight() : 0);

      if (cursorY <= visibleBottom) {
        if (popup != null) {
          popup.setEnabled(true);
          repaint();
        }
        return;
      }
      topLine -= lineHeight;
      repaint();
    }
    else if (getGameAction(keyCode) != UP && keyCode != -38) {
      // Fire opens the popup URL when the popup is enabled, and otherwise starts sending.
      if (getGameAction(keyCode) == FIRE) {
        if (popup != null && popup.isEnabled()) {
          popup.openUrl();
        }
        else {
          commandAction(sendCommand, this);
        }
      }
      else if (getGameAction(keyCode) == LEFT) {
        ControlHub.getInstance().moveLeft();
      }
      else if (getGameAction(keyCode) == RIGHT) {
        ControlHub.getInstance().moveRight();
      }
    }
    else {
      // Up disables the popup and scrolls back only while topLine is below 10, so the first line
      // cannot be pushed far below the header.
      if (popup != null) {
        popup.setEnabled(false);
        repaint();
      }
      if (topLine < 10) {
        topLine += lineHeight;
        repaint();
      }
    }
  }

  public final void keyRepeated(final int keyCode) {
    // Held keys act as repeated presses, which gives continuous scrolling.
    keyPressed(keyCode);
  }

  public final void commandAction(final Command command, final Displayable displayable) {
    if (command == sendCommand) {
      // Sending starts an Uploader only when the contact's transport is connected; otherwise a
      // 3-second info alert is shown over this canvas.
      if (IMLoader.getSession().isConnected(contact.getTransport())) {
        new Uploader(this, contact).start();
      }
      else {
        IMLoader.showAlertNow(Strings.get(Strings.ALERT_TITLE), Strings.get(117), null, AlertType.INFO, 3000, this);
      }
    }
    else if (command == menuCommand) {
      IMLoader.getMainView().reloadAll();
      SessionManager.getInstance().show();
    }
    else if (command == backCommand) {
      ActiveChatsScreen.getInstance().show(this);
    }
    else if (command == settingsCommand) {
      IMLoader.show(new HistoryForm(contact));
    }
    else if (command == optionsCommand) {
      // Options moves ControlHub right when it is visible, or opens the session screen, and in
      // both cases selects this contact.
      if (ControlHub.getInstance().isVisible()) {
        ControlHub.getInstance().moveRight();
      }
      else {
        SessionManager.getInstance().show();
      }
      ControlHub.getInstance().select(contact);
    }
    else if (command == refreshCommand) {
      IMLoader.getSession().sendTwitterRefresh();
    }
    else if ((command == favoriteCommand || command == unfavoriteCommand) && ControlHub.getInstance().getLastMessageId(contact) != null) {
      IMLoader.getSession().sendTwitterFavorite(command == favoriteCommand, ControlHub.getInstance().getLastMessageId(contact));
    }
  }

  protected final void pointerDragged(final int x, final int y) {
    // Each drag event resets the flags, so any drag clears the tap flag set by pointerPressed.
    pointerState = 0;
    final int dx = x - pressX;
    final int dy = y - pressY;

    // Each 20 px of vertical drag sends one DOWN or UP key press and moves the reference point, so
    // the next step needs another 20 px.
    if (dy > 20) {
      pointerState |= 4;
      keyPressed(getKeyCode(DOWN));
      pressY = y;
    }
    else if (dy < -20) {
      pointerState |= 32;
      keyPressed(getKeyCode(UP));
      pressY = y;
    }

    // More than 30 px of horizontal movement counts as a swipe, which pointerReleased turns into
    // RIGHT or LEFT.
    if (dx > 30) {
      pointerState |= 8;
    }
    else if (dx < -30) {
      pointerState |= 2;
    }
    else if (Math.abs(dx) < 5 && Math.abs(dy) < 5) {
      this.pointerState |= 16;
    }
  }

  protected final void pointerPressed(final int pressX, final int pressY) {
    this.pressX = pressX;
    this.pressY = pressY;
    pointerState = 1;
  }

  protected final void pointerReleased(final int x, final int y) {
    // A plain tap in the top band between 25 and 2 px from the main view's right edge calls
    // purgeStaleEntries. A tap inside the popup band opens its URL, and any other tap sends.
    if (pointerState == 1) {
      if (y < lineHeight) {
        if ((x
            >= IMLoader.getMainView().getWidth() - 25)
            && (x <= IMLoader.getMainView().getWidth() - 2)) {
          ItemListScreen.purgeStaleEntries();
        }
      }
      else {
        if (popup != null) {
          if (y > canvasHeight - popup.getHeight()) {
            popup.openUrl();
            return;
          }
        }
        commandAction(sendCommand, this);
      }
    }
    else if ((pointerState & 8) == 8 || (pointerState & 2) == 2) {
      if ((pointerState & 8) == 8) {
        keyPressed(getKeyCode(RIGHT));
      }
      else if ((pointerState & 2) == 2) {
        keyPressed(getKeyCode(LEFT));
      }
    }
  }

  public static void clearNotifications()
  {

  }

  public static void resetNotifications()
  {

  }

  static int widthOf(final ChatCanvas chatCanvas) {
    return chatCanvas.canvasWidth;
  }

  /**
   * Assigns the shown flag and returns the value that was stored.
   */
  static boolean setShown(ChatCanvas chatCanvas, boolean value) {
    return chatCanvas.shown = value;
  }

  static boolean isShown(ChatCanvas chatCanvas) {

    return chatCanvas.shown;
  }
}
