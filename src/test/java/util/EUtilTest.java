/*
 * Pins EUtil helpers: strCrc16 on the usual nine-digit check string from two start values, a timed
 * Semaphore lock whose unlock never adds a second permit, and lenient text-to-number conversion.
 */
package util;

import static org.junit.Assert.*;

import java.util.concurrent.Semaphore;

import org.junit.Test;

public class EUtilTest {

	@Test
	public void crc16IsTheModbusVariant() {
		byte[] b="123456789".getBytes();
		assertEquals(0x4B37,EUtil.strCrc16(0xffff,b,b.length));
		assertEquals(0xBB3D,EUtil.strCrc16(0,b,b.length));
	}

	@Test
	public void semaphoreLockTimesOutAndStaysBinary() {
		Semaphore sem=new Semaphore(1);
		assertTrue(EUtil.lock(sem,10));
		// The only permit is taken, so the second lock waits its 10 and fails. A second unlock
		// returns false and still leaves exactly one permit.
		assertFalse(EUtil.lock(sem,10));
		assertTrue(EUtil.unlock(sem));
		assertFalse(EUtil.unlock(sem));
		assertEquals(1,sem.availablePermits());
	}

	@Test
	public void numbersFromBadTextGiveNullOrZero() {
		// strToInt gives null for text that is not a number. strToi gives 0 for null and trims the
		// spaces around " 12 ".
		assertNull(EUtil.strToInt(" x"));
		assertEquals(0,EUtil.strToi(null));
		assertEquals(12,EUtil.strToi(" 12 "));
	}
}
