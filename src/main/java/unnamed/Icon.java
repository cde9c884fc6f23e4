package unnamed;

/**
 * A mutable text: the characters of a text being built, formatted or drawn. Format patterns mark
 * argument k with the two characters %k (k = 0, 1 or 2).
 */
final class Icon {
	/**
	 * Only the first length characters count; the array may be longer.
	 */
	char[] chars;
	int length;

	public Icon() {
		this(16);
	}

	public Icon(int capacity) {
		chars = new char[capacity];
	}

	public Icon(String s) {
		length = s.length();
		chars = new char[length];
		s.getChars(0, length, chars, 0);
	}

	public final int length() {
		return length;
	}

	public final char charAt(int i) {
		return chars[i];
	}

	public final void setChar(int i, char c) {
		chars[i] = c;
	}

	/**
	 * Grows the buffer when needed; characters added by growing are set by the caller.
	 */
	public final void setLength(int n) {
		if (n > chars.length) {
			// The buffer at least doubles, so repeated appends stay cheap. Capacity 16 grown to 17
			// becomes 32.
			char[] c = new char[Math.max(n, chars.length << 1)];
			// Only the first length characters are copied. Shrinking keeps the old buffer.
			System.arraycopy(chars, 0, c, 0, length);
			chars = c;
		}
		length = n;
	}

	public final void append(Icon s) {
		int oldLength = length;
		setLength(oldLength + s.length);
		System.arraycopy(s.chars, 0, chars, oldLength, s.length);
	}

	public final void appendString(String s) {
		int oldLength = length;
		setLength(oldLength + s.length());
		s.getChars(0, s.length(), chars, oldLength);
	}

	public final Icon copy() {
		Icon s = new Icon(length);
		s.append(this);
		return s;
	}

	/**
	 * Returns a new text: this pattern with %0 replaced by s.
	 */
	public final Icon format(Icon s) {
		return formatArgs(new Icon[] { s });
	}

	public final Icon formatString(String s) {
		return format(new Icon(s));
	}

	/**
	 * Returns a new text: this pattern with each %k replaced by args[k]; a marker without an
	 * argument is kept as it is.
	 */
	public final Icon formatArgs(Icon[] args) {
		// The 16 spare characters are only a first guess; r grows as arguments are appended.
		Icon r = new Icon(length + 16);
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			// k is any following character minus '0'. Only 0 to args.length - 1 selects an
			// argument, and a '%' as the last character is copied as it is.
			int k = i + 1 < length ? chars[i + 1] - '0' : -1;
			if (c == '%' && k >= 0 && k < args.length && args[k] != null) {
				r.append(args[k]);
				// Skips the digit of the marker just replaced.
				i++;
			} else {
				r.setLength(r.length + 1);
				r.chars[r.length - 1] = c;
			}
		}
		return r;
	}

	public final String toString() {
		return new String(chars, 0, length);
	}
}
