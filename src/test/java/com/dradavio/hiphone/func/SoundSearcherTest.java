/*
 * Checks SoundSearcher's two static helpers. getInitialSound maps a Hangul syllable to its leading
 * consonant and returns any other character unchanged. matchString accepts a query that matches
 * one contiguous run of the target, where a bare consonant matches a syllable's initial and Latin
 * letters match case-insensitively.
 */
package com.dradavio.hiphone.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSearcherTest {

	@Test
	public void initialConsonantsMatchSyllablesAndOtherCharsIgnoreCase() {
		assertEquals('ㄱ', SoundSearcher.getInitialSound('가'));
		assertEquals('ㄲ', SoundSearcher.getInitialSound('까'));
		assertEquals('ㅎ', SoundSearcher.getInitialSound('힣'));
		assertEquals('A', SoundSearcher.getInitialSound('A'));
		assertEquals('ㄱ', SoundSearcher.getInitialSound('ㄱ'));

		assertTrue(SoundSearcher.matchString("김현수", "ㄱㅎ"));
		assertTrue(SoundSearcher.matchString("김현수", "ㅎㅅ"));
		assertTrue(SoundSearcher.matchString("김현수", "김ㅎ"));
		assertTrue(SoundSearcher.matchString("김현수", "현수"));
		// ㄱ then ㅅ fails because the characters must be adjacent in the target: ㄱ is followed by
		// ㅎ, not ㅅ.
		assertFalse(SoundSearcher.matchString("김현수", "ㄱㅅ"));
		assertFalse(SoundSearcher.matchString("김현수", "ㄴ"));
		assertFalse(SoundSearcher.matchString("김현수", "ㄱㅎㅅㄱ"));

		assertTrue(SoundSearcher.matchString("xAbc", "ab"));
		assertTrue(SoundSearcher.matchString("alice", "LIC"));
		// All three letters occur in order but not side by side, so there is no match.
		assertFalse(SoundSearcher.matchString("alice", "ace"));
		assertFalse(SoundSearcher.matchString(null, "a"));
	}
}
