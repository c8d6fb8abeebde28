package unnamed;

/**
 * Renders one run of chat text for ListItem2.formatText: each markup character of the run (the
 * first column of markupPairs) is replaced by its partner (the second column). Characters not in
 * the table are kept, so plain runs come back unchanged. The table is empty: the markup set is
 * not known, and formatText then only re-joins the words.
 */
final class MarkupParser {
    static char[][] markupPairs = new char[0][2];

    private final String text;
    private final boolean replace;

    MarkupParser(String text, boolean replace) {
        this.text = text;
        this.replace = replace;
    }

    final String render() {
        if (!replace) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (int j = 0; j < markupPairs.length; j++) {
                if (markupPairs[j][0] == c) {
                    c = markupPairs[j][1];
                    break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
