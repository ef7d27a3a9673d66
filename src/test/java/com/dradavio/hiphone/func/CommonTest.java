/*
 * Pins down Common's number, balance and text conversions with worked inputs.
 */
package com.dradavio.hiphone.func;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the conversions the jobs rest on: numbers for the engine and the SMS server, balances, SMS text
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	Common c = new Common();

	@Test
	public void numbersBecomeInternationalWithoutPrefixOrDashes() {
		// call() trims spaces, drops a leading + or 00 and the dashes, and turns a leading 0 into
		// 82. A number such as +1-555-123-4567, which has no leading 0, keeps its country code.
		assertEquals("821012345678", c.call("010-1234-5678"));
		assertEquals("821012345678", c.call("+82-10-1234-5678"));
		assertEquals("821012345678", c.call("0082-10-1234-5678"));
		assertEquals("8225550100", c.call(" 02-555-0100 "));
		assertEquals("15551234567", c.call("+1-555-123-4567"));
		// SendSms's steps one by one
		assertEquals("82-10-1", c.removePrefix("+82-10-1"));
		assertEquals("8210", c.removePrefix("008210"));
		// A single leading 0 is not a prefix, so it stays for zeroToKorea to replace; a number
		// already starting with 82 is left alone.
		assertEquals("010", c.removePrefix("010"));
		assertEquals("01012345678", c.removeDash("010-1234-5678"));
		assertEquals("821012345678", c.zeroToKorea("01012345678"));
		assertEquals("821012345678", c.zeroToKorea("821012345678"));
	}

	@Test
	public void balanceGetsThousandsSeparators() {
		assertEquals("12,500", c.adjBalanceFormat("12500"));
		assertEquals("1,234,567", c.adjBalanceFormat("1234567"));
		// Below 1,000 there is no separator.
		assertEquals("500", c.adjBalanceFormat("500"));
		assertEquals("0", c.adjBalanceFormat("0"));
	}

	@Test
	public void textIsEncodedAsFourHexDigitsPerUtf16Unit() {
		assertEquals("d55c0061", c.encodeUniCode("한a"));
		assertEquals("00410020002800310029", c.encodeUniCode("A (1)"));
		// A surrogate pair gives two four-digit groups, one per UTF-16 unit, and an empty string
		// gives an empty result.
		assertEquals("d83dde00", c.encodeUniCode("\ud83d\ude00"));
		assertEquals("", c.encodeUniCode(""));
	}
}
