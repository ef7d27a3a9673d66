package com.dradavio.hiphone.func;

/**
 * Search helper for Korean names: a search typed as initial consonants ("ㄱㅎ") finds the names
 * whose syllables start with them ("김현수"), as well as ordinary case-insensitive substrings.
 */
public class SoundSearcher {
	// first Hangul syllable (가) and last (힣)
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	// each initial consonant owns 21 vowels * 28 finals syllables
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;
	// the 19 initial consonants in syllable order, as compatibility jamo
	private static final String INITIAL_SOUNDS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	/**
	 * The initial consonant of a Hangul syllable, e.g. '김' gives 'ㄱ'. Any other char is given
	 * back as it is.
	 */
	public static char getInitialSound(char c) {
		if (c < HANGUL_BEGIN || c > HANGUL_END) {
			return c;
		}
		return INITIAL_SOUNDS.charAt((c - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL);
	}

	// true when c is one of the 19 initial consonants
	private static boolean isInitialSound(char c) {
		return INITIAL_SOUNDS.indexOf(c) >= 0;
	}

	/**
	 * True when search occurs in value. A search char that is an initial consonant also matches
	 * a syllable starting with it; other chars compare ignoring case. Null never matches.
	 */
	public static boolean matchString(String value, String search) {
		if (value == null || search == null) {
			return false;
		}
		int last = value.length() - search.length();
		for (int start = 0; start <= last; start++) {
			int i = 0;
			while (i < search.length() && matchChar(value.charAt(start + i), search.charAt(i))) {
				i++;
			}
			if (i == search.length()) {
				return true;
			}
		}
		return false;
	}

	// one char of the value against one char of the search
	private static boolean matchChar(char v, char s) {
		if (isInitialSound(s)) {
			// getInitialSound gives a lone consonant back as it is, so 'ㄱ' also matches 'ㄱ'
			return getInitialSound(v) == s;
		}
		// compared both ways, as String.equalsIgnoreCase does
		return Character.toLowerCase(v) == Character.toLowerCase(s)
				|| Character.toUpperCase(v) == Character.toUpperCase(s);
	}
}
