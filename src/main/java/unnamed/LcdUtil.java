package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text system: the current font and Graphics, the languages and the texts of the current
 * language. Texts are drawn black with the device's MIDP font.
 */
final class LcdUtil {
	/** Char that wrapText callers break lines at; a \n in a text resource becomes this. */
	private static final char BREAK = '|';

	/** Texts 0 to 3, the same in every language: the language name and the language menu. */
	private static final String[] BUILTIN = { "English", "Select", "Back", "Language" };

	private static Font font;
	private static Graphics graphics;
	private static String[] languages;
	private static String[] texts;

	private LcdUtil() {
	}

	/**
	 * Needs nothing of the MIDlet: texts are drawn with the default font until setFont.
	 */
	public static void init(MonkeyApp app) {
		// Until setFont is called, the default font is used.
		font = Font.getDefaultFont();
	}

	/**
	 * The "/hdr" resource lists the language folders, one a line; returns their count.
	 */
	public static int readHeader(byte[] b) {
		Vector v = new Vector();
		// Bytes are decoded with the platform's default encoding. Lines may end in \n or \r\n, and
		// blank lines are dropped.
		String[] lines = lines(new String(b));
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() > 0)
				v.addElement(lines[i]);
		}
		languages = new String[v.size()];
		v.copyInto(languages);
		return languages.length;
	}

	/**
	 * The saved language if it is one of the header's, else -1 (none chosen yet).
	 */
	public static int resolveLanguage(int lang) {
		// A saved index at or past the language count gives -1.
		if (lang < languages.length)
			return lang;
		return -1;
	}

	public static String languagePath(int lang) {
		return languages[lang] + "/";
	}

	/**
	 * The glyph image and its metrics are not shipped, so every font is the device's small font.
	 */
	public static Object createFont(Image image, byte[] data) {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Loads the texts of a language from texts.txt in its folder: UTF-8, one text a line as
	 * id, tab, text.
	 */
	public static void setLanguage(int lang) {
		Vector ids = new Vector();
		Vector values = new Vector();
		int max = -1;
		try {
			InputStream is = LcdUtil.class.getResourceAsStream("/" + languagePath(lang) + "texts.txt");
			InputStreamReader r = new InputStreamReader(is, "UTF-8");
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = r.read(buf)) > 0;)
				sb.append(buf, 0, n);
			r.close();
			String[] lines = lines(sb.toString());
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				int tab = line.indexOf('\t');
				// A line needs a nonempty id before its tab; lines without a tab are skipped.
				if (tab > 0) {
					int id = Integer.parseInt(line.substring(0, tab));
					ids.addElement(new Integer(id));
					values.addElement(unescape(line.substring(tab + 1)));
					max = Math.max(max, id);
				}
			}
		} catch (IOException e) {
		}
		// The table is sized by the largest id. Ids that never appear stay null, which copyText
		// returns as empty. If no line is read, the table is empty, and a repeated id keeps its
		// last text.
		texts = new String[max + 1];
		for (int i = 0; i < ids.size(); i++)
			texts[((Integer) ids.elementAt(i)).intValue()] = (String) values.elementAt(i);
	}

	/**
	 * LcdUtil keeps no cache besides the text table, which setLanguage replaces.
	 */
	public static void clearCache(int cache) {
	}

	public static String[] getBuiltinStrings() {
		return BUILTIN;
	}

	/**
	 * Copies text id of the table into dst and returns dst; an id without a text gives an empty
	 * one.
	 */
	public static Icon copyText(String[] table, int id, Icon dst) {
		dst.setLength(0);
		// An out-of-range or missing id leaves dst empty rather than throwing.
		if (id >= 0 && id < table.length && table[id] != null)
			dst.appendString(table[id]);
		return dst;
	}

	public static Icon loadText(int id, Icon dst) {
		return copyText(texts, id, dst);
	}

	public static void setFont(Object f) {
		font = (Font) f;
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	public static int getFontHeight() {
		return font.getHeight();
	}

	public static int getLineHeight() {
		return font.getHeight();
	}

	public static int getSpacing() {
		return font.charWidth(' ');
	}

	public static int textWidth(Icon s) {
		return font.charsWidth(s.chars, 0, s.length);
	}

	/**
	 * Anchors as in Graphics; without TOP or BOTTOM the text is centred vertically on y.
	 */
	public static void drawText(Icon s, int x, int y, int anchor) {
		// Handled as a block of one line, so vertical anchoring matches drawWrappedText.
		drawLine(s.chars, 0, s.length, x, top(y, anchor, 1), anchor);
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces where it can and always at
	 * breakChar. breaks[0] gets the line count and breaks[1..] the start of each line; lines
	 * beyond the array are dropped.
	 */
	public static void wrapText(Icon s, short[] breaks, int width, short breakChar) {
		char[] c = s.chars;
		int len = s.length;
		int n = 0;
		int start = 0;
		// Wrapping stops when breaks is full, holding at most breaks.length - 1 lines.
		while (start < len && n < breaks.length - 1) {
			// Line starts are stored from index 1, since index 0 holds the count.
			breaks[++n] = (short) start;
			int end = start;
			int space = -1;
			int w = 0;
			while (end < len && c[end] != breakChar) {
				if (c[end] == ' ')
					space = end;
				w += font.charWidth(c[end]);
				// end > start puts at least one character on each line, even one wider than width,
				// so the loop always moves forward.
				if (w > width && end > start) {
					// Without a space in the line, the break falls at the character that
					// overflowed, which then starts the next line.
					if (space > start)
						end = space;
					break;
				}
				end++;
			}
			// A single break char or space is consumed here, so the next line does not start with
			// it.
			if (end < len && (c[end] == breakChar || c[end] == ' '))
				end++;
			start = end;
		}
		breaks[0] = (short) n;
	}

	/**
	 * Draws count lines of a wrapped text from line first (1-based, as breaks is indexed), one
	 * line height apart; the anchor places the block as drawText places one line.
	 */
	public static void drawWrappedText(Icon s, short[] breaks, int first, int count, int x, int y,
			int anchor) {
		int lines = breaks[0];
		int lineY = top(y, anchor, count);
		for (int k = first; k < first + count; k++) {
			int start = breaks[k];
			// The last line runs to the end of the text.
			int end = k < lines ? breaks[k + 1] : s.length;
			// Trailing spaces and break chars are trimmed so right and centred anchors line up.
			while (end > start && (s.chars[end - 1] == ' ' || s.chars[end - 1] == BREAK))
				end--;
			drawLine(s.chars, start, end - start, x, lineY, anchor);
			lineY += getLineHeight();
		}
	}

	private static int top(int y, int anchor, int lines) {
		int h = lines * getLineHeight();
		if ((anchor & Graphics.TOP) != 0)
			return y;
		if ((anchor & Graphics.BOTTOM) != 0)
			return y - h;
		// Centred: 3 lines of 12 px around y = 100 start at 100 - 18 = 82.
		return y - (h >> 1);
	}

	private static void drawLine(char[] c, int off, int len, int x, int top, int anchor) {
		Graphics g = graphics;
		int color = g.getColor();
		// The vertical anchor bits are dropped; top() has already turned them into a top edge.
		int hAnchor = anchor & (Graphics.HCENTER | Graphics.RIGHT);
		g.setFont(font);
		g.setColor(0);
		g.drawChars(c, off, len, x, top, (hAnchor != 0 ? hAnchor : Graphics.LEFT) | Graphics.TOP);
		// The caller's colour is restored; text itself is always drawn in black.
		g.setColor(color);
	}

	private static String[] lines(String s) {
		Vector v = new Vector();
		int start = 0;
		// The last line is taken even without a final \n. A text ending in \n yields one more,
		// empty line.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				int end = i;
				if (end > start && s.charAt(end - 1) == '\r')
					end--;
				v.addElement(s.substring(start, end));
				start = i + 1;
			}
		}
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	private static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only backslash followed by n is an escape; any other backslash is kept.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				sb.append(BREAK);
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
