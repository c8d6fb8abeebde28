/*
 * Collects static string helpers for a MIDlet: an auth token built from a fixed-format challenge
 * string, a digits-only IMEI lookup, hand-rolled URL escaping and unescaping, date formatting,
 * smiley-aware text measuring and ellipsis truncation for LCDUI fonts, plus small conversions.
 * createAuthToken is the one multi-step path. getImei supplies the device number, computeDigest
 * hashes the challenge string through DigestCore, and toHex turns the digest into uppercase hex.
 * The other helpers stand alone and keep no shared state; each works only on its arguments and
 * returns a new value.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * A text utility class.
 */
public final class TextUtil {
	/**
	 * Indexed by a nibble value from 0 to 15; the uppercase letters make toHex output uppercase.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static String cachedString = null;

	/** A throwaway Hashtable. */
    static {
        new Hashtable();
    }
    
	/**
	 * Creates an auth token by hashing the first five characters of <tt>auth</tt>
	 * (only if it is longer than five) together with the IMEI.
	 * @param auth the full auth token
	 * @return the hex encoded digest
	 */
	public static String createAuthToken(final String auth) {
		// A device that has none of the probed properties gets the fixed fallback number, so a
		// token can always be built.
		String em1 = getImei(); 
		if(em1 == null) em1 = "123456789012345";
		
		String challenge = "$1";
		// An auth of five characters or fewer adds nothing; e.g. auth "abcdefg" contributes
		// "abcde", giving "$1abcde$2" + IMEI + "$3#".
		if(auth != null && auth.length() > 5) {
			challenge += auth.substring(0, 5);
		} 
		challenge += "$2";
		challenge += em1;
		challenge += "$3";
		challenge += "#";
		
		// getBytes uses the platform default encoding; the hex string is twice as long as the
		// digest.
		return toHex(computeDigest(challenge.getBytes()));
	}
	
    /**
     * Converts each nibble in <tt>b</tt> to the character defining the nibble value.
     */
    private static String toHex(final byte[] b) {
        StringBuffer sb = new StringBuffer(b.length);
        for(int i = 0; i < b.length; i++){
            // Each byte yields two characters, high nibble first: 0x3A becomes "3A" and -1 (0xFF)
            // becomes "FF"; the mask after the shift drops the sign-extended bits of negative
            // bytes.
            char c0 = HEX_DIGITS[(b[i] >> 4) & 0x0f];
            char c1 = HEX_DIGITS[b[i] & 0x0f];
            sb.append( "" + c0 + c1);
        }
        
        return sb.toString();
    }
    
    /**
     * Get the IMEI string from a whole bunch of vendor spesific properties.
     */
    public static String getImei() {
        // The first non-null property wins, so this probing order decides which vendor key is used
        // when several exist.
        String em1 = System.getProperty("phone.imei");        
        
        if(em1 == null) em1 = System.getProperty("com.nokia.mid.imei");
        
        if(em1 == null) em1 = System.getProperty("com.nokia.IMEI");
        
        if(em1 == null) em1 = System.getProperty("com.sonyericsson.imei");
        
        if(em1 == null) em1 = System.getProperty("com.samsung.imei");
        
        if(em1 == null) em1 = System.getProperty("com.siemens.IMEI");
        
        if(em1 == null) em1 = System.getProperty("IMEI");
        
        if(em1 == null) em1 = System.getProperty("com.motorola.IMEI");
        
        if(em1 == null) em1 = System.getProperty("com.fly.imei");

		if(em1 == null) return null;
		
		char[] num = { '0','1','2','3','4','5','6','7','8','9' };
		
		// Keeps only the ASCII digits, in order, e.g. "35-1234 56/7" becomes "351234567"; a value
		// with no digits yields an empty string, not null.
		StringBuffer imei = new StringBuffer();
		for(int i = 0; i < em1.length(); i++) {
			char c = em1.charAt(i);
			boolean acc = false;
			for(int j = 0; j < num.length; j++) {
				if(num[j] == c) {
					acc = true;
					break;
				}
			}
			if(acc) imei.append(c);
		}
		
		return imei.toString();
    }
    
    /**
     * Create a new string from <tt>s</tt> by removing all characters specified in <tt>chars</tt>.
     * @throws NullPointerException if <tt>s</tt> is null.
     */
    public static String removeChars(final String s, final char[] chars) {
        StringBuffer sb = new StringBuffer();
        
        boolean accepted;
        char c;
        // Every occurrence is removed, not just the first: removeChars("a-b-c", {'-'}) gives
        // "abc", and an empty chars array returns a copy of s.
        for(int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            
            accepted = true;
            for(int j =0; j < chars.length; j++) {
                if(chars[j] == c) accepted = false;
            }
            
            if(accepted) sb.append(c);
        }
        
        return sb.toString();
    }
    
    /**
     * Feeds all of b to a DigestCore in one update call and returns whatever digest() produces;
     * exceptions are caught here, so callers never see one.
     */
    private static byte[] computeDigest(final byte[] b) {
        byte[] dgst = new byte[16];

        try {
            DigestCore md5;
            md5 = new DigestCore();
            md5.update(b, b.length);
            dgst = md5.digest();
        }catch (Exception e) {
        }

        return dgst;
    }
 
    /**
     * Replace each occurence of <tt>k</tt> found in <tt>oldString</tt> with <tt>v</tt>.
     */
    public static String replaceAll(final String oldString, final String k, final String v) {
        StringBuffer buffer = new StringBuffer();
        int lastIndex = 0;
        int index = 0;

        // Scans left to right and resumes after each replaced match, so matches never overlap and
        // v is never rescanned: replaceAll("aaa", "aa", "b") gives "ba".
        while ((index = oldString.indexOf(k, index)) >= 0) {
            buffer.append(oldString.substring(lastIndex, index));
            buffer.append(v);

            index += k.length();
            lastIndex = index;
        }

        // Appends the tail after the last match, or the whole string when k never occurs.
        buffer.append(oldString.substring(lastIndex));

        return buffer.toString();
	}

    /**
     * Returns the string given with special characters encoded.
     */
    public static String urlEncode(String data) {
       if (data == null) return "";

       // '%' comes first so that the '%' signs inserted for later characters are not encoded a
       // second time.
       char INVALIDCHARS[] = {
          '%', '+', ' ', '{', '}', '|',
          '\\', '^', '~', '[', ']', '`',
          '#', '<', '>', '/', '?', ':',
          '@', '&', ';', '"', '=', '\n',
          '\r'
       };

       for (int i = 0; i < INVALIDCHARS.length; i++){
           String charString = new Character(INVALIDCHARS[i]).toString();

           // Integer.toHexString gives lowercase hex without padding, so '\n' becomes "a" and is
           // padded to "%0a", while ' ' becomes "%20".
           String h = Integer.toHexString(INVALIDCHARS[i]);
           if (h.length() < 2) h = "0" + h;
           int p = 0;

           // Each pass replaces one occurrence and restarts the search just after the inserted
           // '%'; e.g. for "a b" with p=0 the space is found at 1, p becomes 2, data becomes
           // "a%20b", and the next search from 2 finds nothing.
           while (data.indexOf(charString,p) != -1) {
               p = data.indexOf(charString,p) + 1;
               data = data.substring(0,p-1) + "%" +h+data.substring(p);
            }
        }

        return data;
    }
    
   
    /**
     * Decodes by splitting at the next '%', copying the text before it and reading the two
     * following characters as a hex code in either case; "a%20b" builds ret "a " and then appends
     * the remaining "b". Each '%' needs two characters after it or substring throws, and a non-hex
     * pair makes parseInt throw NumberFormatException. '+' stays '+'.
     */
    public static String urlDecode(String urlString) {
       String ret = "";

       int i = urlString.indexOf('%');
       // Input without any '%' is returned as the same instance.
       if (i == -1) return urlString;

       while (i != -1) {
          ret = ret + urlString.substring(0,i);
          String temp = urlString.substring(i+1,i+3);

          switch (Integer.parseInt(temp, 16)){
             case ' ':
             ret+=' ';
             break;

             case '\n':
             ret+='\n';
             break;

             case '\r':
             ret+='\r';
             break;

             case '!':
             ret+='!';
             break;

             case '"':
             ret+='"';
             break;

             case '#':
             ret+='#';
             break;

             case '$':
             ret+='$';
             break;

             case '%':
             ret+='%';
             break;

             case '&':
             ret+='&';
             break;

             case '\'':
             ret+='\'';
             break;

             case '(':
             ret+='(';
             break;

             case ')':
             ret+=')';
             break;

             case '*':
             ret+='*';
             break;

             case '+':
             ret+='+';
             break;

             case ',':
             ret+=',';
             break;

             case '-':
             ret+='-';
             break;

             case '.':
             ret+='.';
             break;

             case '/':
             ret+='/';
             break;

             case ':':
             ret+=':';
             break;

             case ';':
             ret+=';';
             break;

             case '<':
             ret+='<';
             break;

             case '=':
             ret+='=';
             break;

             case '>':
             ret+='>';
             break;

             case '?':
             ret+='?';
             break;

             case '@':
             ret+='@';
             break;

             case '[':
             ret+='[';
             break;

             case '\\':
             ret+='\\';
             break;

             case ']':
             ret+=']';
             break;

             case '^':
             ret+='^';
             break;

             case '_':
             ret+='_';
             break;

             case '`':
             ret+='`';
             break;

             case '{':
             ret+='{';
             break;

             case '|':
             ret+='|';
             break;

             case '}':
             ret+='}';
             break;

             case '~':
             ret+='~';
             break;

             default:
             ret+=(char)Integer.parseInt(temp, 16);
             break;

          }
          // Drops the consumed prefix and escape so that the next indexOf searches only
          // unprocessed text.
          urlString = urlString.substring(i+3);
          i = urlString.indexOf('%');
      }

      return ret+urlString;
   }

    /**
     * Format <tt>millis</tt> as a string, ie. e.g. "6/01 15:25"
     */
    public static String formatDateTime(final long millis) {
    	Date date = new Date(millis);
    	// Calendar.getInstance uses the default time zone, so the same millis can format
    	// differently on devices set to different zones.
    	Calendar cal = Calendar.getInstance();
    	
    	cal.setTime(date);
    	
    	StringBuffer sb = new StringBuffer();
    	// MONTH is zero-based, hence the +1; month and hour are not zero-padded while day and
    	// minute are, so 9:05 on 3 June gives "6/03 9:05".
    	sb.append(cal.get(Calendar.MONTH) + 1);
    	sb.append('/');
    	int value = cal.get(Calendar.DAY_OF_MONTH); 
    	if(value < 10) sb.append(0);
    	sb.append(value);

    	sb.append(' ');

    	sb.append(cal.get(Calendar.HOUR_OF_DAY));
    	sb.append(':');
    	value = cal.get(Calendar.MINUTE);
    	if(value < 10) sb.append(0);
    	sb.append(value);
    	
    	return sb.toString();
    }
    
    /**
     * Calculate the display size of <tt>s</tt>.
     */
    public static int measureTextWithSmileys(final String s, final Font f) {
        StringBuffer text = new StringBuffer(s).append("  ");
        // Every recognised smiley counts as the width of this one image, whichever smiley it is.
        int smileySpace = ImageCache.getCachedImage("smiley_amused").getWidth();
        int w = 0;
        boolean characterUsed = false;

        try {
            for (int i = 0; i < s.length(); i++) {
                characterUsed = false;
                
                // Lookahead at i+1 and i+2 past the end of s reads the two padding spaces, so
                // a trailing ':', ';' or ":-" is measured as plain characters.
                if (text.charAt(i) == ':' || text.charAt(i) == ';') {

                    //Smiley with 2 characters
                    if (text.charAt(i + 1) == ')' || text.charAt(i + 1) == '(' || text.charAt(i + 1) == '$' || text.charAt(i + 1) == '@') {
                        w += smileySpace;
                        characterUsed = true;
                        i++;
                    } else if (text.charAt(i + 1) == '\'') { //Smiley with 3 characters

                        if (text.charAt(i + 2) == '(') {
                            w += smileySpace;
                            characterUsed = true;
                            i += 2;
                        }
                    } else if (text.charAt(i + 1) == '-') {  //Smiley with 3 characters

                        if (text.charAt(i + 2) == ')' || text.charAt(i + 2) == '(' || text.charAt(i + 2) == 'P' || text.charAt(i + 2) == 'D' || text.charAt(i + 2) == 'o' || text.charAt(i + 2) == 'O') {
                            w += smileySpace;
                            characterUsed = true;
                            // Skips the smiley's remaining characters; with the loop's own i++ the
                            // next character examined is the one after the smiley, e.g. ":-)a"
                            // measures one smiley plus the width of 'a'.
                            i += 2;
                        }
                    }

                } else if (text.charAt(i) == ';') {

                    if (text.charAt(i + 1) == ')') {
                        w += smileySpace;
                        characterUsed = true;
                        i++;
                    } else if (text.charAt(i + 1) == '-' && text.charAt(i + 2) == ')') {
                        w += smileySpace;
                        characterUsed = true;
                        i += 2;
                    }
                }

                // Characters not consumed by a smiley add their own font width.
                if (characterUsed == false) {
                    w += f.charWidth(text.charAt(i));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            //don't really need to take any action here
        }
        return w;
    }
    
    public static boolean containsSmiley(String text) {
    	
    	// True if any one listed sequence occurs anywhere; dashed and undashed forms are both
    	// listed because, for example, ":-)" does not contain ":)".
    	if( text.indexOf(":)") == -1 && 
    		text.indexOf(":@") == -1 && 
    		text.indexOf(":$") == -1 &&
    		text.indexOf(":-)") == -1 &&
    		text.indexOf(":(") == -1 &&
    		text.indexOf(":'(") == -1 &&
    		text.indexOf(":-(") == -1 && 
    		text.indexOf(";)") == -1 &&
    		text.indexOf(";-)") == -1 &&
    		text.indexOf(":-D") == -1 &&
    		text.indexOf(":D") == -1 && 
    		text.indexOf(":P") == -1 && 
    		text.indexOf(":-P") == -1 && 
    		text.indexOf(":-o") == -1 &&
			text.indexOf(":-O") == -1
    	) {
    		return false;
    	}
    	return true;
    }
    
    public static int getAvatarSize() {
    	int dispWidth = IMLoader.getMainView().getWidth();
    	
    	// Displays at least 300 wide allow 45, all others 34.
    	if( dispWidth >= 300) return 45; 
    	
        return 34;
    }

    public static String getAppVersion() {
        // Reads the MIDlet-Version attribute through the IMLoader singleton.
        return IMLoader.getInstance().getProperty("MIDlet-Version");
    }
    
    /**
     * Chop off characters at the end of <tt>text</tt> and append "..." so that it fits into maxWidth.
     * The input string is assumed to be a single line.
     */
    public static String truncateWithEllipsis(final Font f, final String text, final int maxWidth) {
        // Reserves room for one '*' plus three '.' widths; the '*' part leaves slack beyond the
        // "..." that is appended at the end.
        final int ellipsisWidth = f.charWidth('*') + 3*f.charWidth('.');
        String temp = text;
        
        // Removes one character per pass until the prefix fits the reduced width, e.g. with
        // maxWidth 60 and an ellipsis width of 15 the prefix must measure at most 45.
        while(f.stringWidth(temp) > maxWidth - ellipsisWidth) {
            temp = temp.substring(0, temp.length() - 1);
        }
        
        final int tempLen = temp.length();
        // Text that already fits is returned unchanged without "..."; only a shortened prefix gets
        // the suffix.
        if(tempLen != text.length()) {
            temp = text.substring(0, tempLen) + "...";
        }
        
        return temp;
    }
    
    public static byte[] copyToBytes(final String s)
    {
    	// Null and empty input both give null rather than an empty array.
    	if(s == null || s.length() == 0) return null;
    		
		// Bytes use the platform default encoding; a byte-by-byte copy moves them into the output
		// stream, whose contents are returned.
		final ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes());
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int c = is.read(); c != -1; c = is.read()) os.write(c);
		final byte[] data = os.toByteArray();
		try
		{
			os.close();
		}catch (IOException e){
		}
		
		return data;
    }
}
