/*
 * Pins DlgAlert's static validators on JTextFields: whole numbers within inclusive bounds, string
 * length bounds, and hex strings made of digit pairs.
 */
package iotservice.ui;

import static org.junit.Assert.*;

import javax.swing.JTextField;

import org.junit.Test;

public class DlgAlertTest {

	@Test
	public void numberMustBeWholeAndInRange() {
		assertTrue(DlgAlert.textCheckNumber(new JTextField("65535"), 0, 65535));
		// The upper bound is inclusive: 65535 passes and 65536 fails. Empty and fractional text
		// also fail.
		assertFalse(DlgAlert.textCheckNumber(new JTextField("65536"), 0, 65535));
		assertFalse(DlgAlert.textCheckNumber(new JTextField(""), 0, 65535));
		assertFalse(DlgAlert.textCheckNumber(new JTextField("1.5"), 0, 65535));
	}

	@Test
	public void stringLengthInRange() {
		assertTrue(DlgAlert.textCheckString(new JTextField(""), 0, 29));
		// Empty text is accepted only when the minimum length is 0.
		assertFalse(DlgAlert.textCheckString(new JTextField(""), 1, 99));
	}

	@Test
	public void hexStringIsPairsOfHexDigitsOrEmpty() {
		assertTrue(DlgAlert.textIsHexString(new JTextField("0a1B")));
		assertFalse(DlgAlert.textIsHexString(new JTextField("0a1")));
		assertFalse(DlgAlert.textIsHexString(new JTextField("")));
		// textIsHexString rejects empty text, but textCheckHexString accepts it when the minimum
		// is 0.
		assertTrue(DlgAlert.textCheckHexString(new JTextField(""), 0, 40));
		assertFalse(DlgAlert.textCheckHexString(new JTextField("hello"), 0, 40));
		// "0A0A" fails a maximum of 3, so the limit counts characters (4), not decoded bytes (2).
		assertFalse(DlgAlert.textCheckHexString(new JTextField("0A0A"), 0, 3));
	}
}
