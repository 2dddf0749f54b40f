/*
 * Checks how DBStrHelper builds SQL text: a pair of column and value lists for an insert, and a
 * single set clause for an update.
 */
package common;

import static org.junit.Assert.*;

import org.junit.Test;

public class DBStrHelperTest {

	@Test
	public void insertListsLeaveNullsOutAndScaleDoubles() {
		String[] list={"",""};
		DBStrHelper.addKV(list,"mac","ACCF'01");
		DBStrHelper.addKV(list,"description",(String)null);
		DBStrHelper.addKV(list,"online",Integer.valueOf(1));
		DBStrHelper.addKV(list,"latitude",Double.valueOf(31.2345678),6);
		DBStrHelper.addKV(list,"longitude",(Double)null,6);
		// Null values add neither column nor value, the quote in the MAC is doubled, and
		// 31.2345678 is rounded to six places as 31.234568.
		assertEquals("mac,online,latitude",list[0]);
		assertEquals("'ACCF''01',1,31.234568",list[1]);
	}

	@Test
	public void setClauseLeavesNullsOut() {
		String sets="";
		sets=DBStrHelper.addFeild(sets,"userKey","u1");
		sets=DBStrHelper.addFeild(sets,"online",(Integer)null);
		sets=DBStrHelper.addFeild(sets,"wanPort",8080);
		sets=DBStrHelper.addFeild(sets,"longitude",Double.valueOf(120.5),2);
		assertEquals("userKey='u1',wanPort=8080,longitude=120.50",sets);
	}
}
