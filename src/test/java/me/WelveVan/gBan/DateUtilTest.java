/*
 * Checks DateUtil.parseDateDiff against the system clock: amounts added forward or taken back,
 * calendar months and years, zero amounts giving 0, and text that must throw.
 */
package me.WelveVan.gBan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DateUtilTest
{
	/**
	 * The clock is read before and after the call, so the parser's own "now" lies between the two
	 * readings. The checks parsed - before >= expected and parsed - after <= expected therefore
	 * hold for any run time.
	 */
	private static void assertFromNow(long expected, String time, boolean future) throws Exception
	{
		long before = System.currentTimeMillis();
		long parsed = DateUtil.parseDateDiff(time, future);
		assertTrue(time + " gave " + (parsed - before), parsed - before >= expected && parsed - System.currentTimeMillis() <= expected);
	}

	@Test
	public void amountsAddUpForwardOrBack() throws Exception
	{
		// 2w3d4h is 14*24 + 3*24 + 4 = 412 h. That gives 412*60 + 5 = 24725 min, which is
		// 1,483,500,000 ms, plus 6000 ms for 6s.
		assertFromNow(((2 * 7 * 24 + 3 * 24 + 4) * 60 + 5) * 60000L + 6000, "2w3d4h5m6s", true);
		assertFromNow(-90 * 60000L, "1h30m", false);
	}

	@Test
	public void monthsAndYearsAreNotMinutes() throws Exception
	{
		// A calendar month is 28 to 31 days. The clock is read after the call, so the difference
		// falls just short and whole-day division can give 27.
		long days = (DateUtil.parseDateDiff("1mo", true) - System.currentTimeMillis()) / 86400000L;
		assertTrue(days + " days", days >= 27 && days <= 31);
		assertFromNow(60000, "1m", true);
		long years = (DateUtil.parseDateDiff("1y", true) - System.currentTimeMillis()) / 86400000L;
		assertTrue(years + " days", years >= 364 && years <= 366);
	}

	@Test
	public void noTimeGivesZero() throws Exception
	{
		assertEquals(0, DateUtil.parseDateDiff("0m", true));
		assertEquals(0, DateUtil.parseDateDiff("0d0h", false));
	}

	@Test
	public void textThatIsNotAmountsWithUnitsThrows()
	{
		// These are a bare word, a number with no unit, an unknown unit, a unit with no number, a
		// space between amounts, and "5mm", where the last "m" has no number.
		for (String time : new String[] { "soon", "10", "5x", "m", "1h 2m", "5mm" })
			try
			{
				DateUtil.parseDateDiff(time, true);
				fail(time + " was taken");
			}
			catch (Exception e)
			{
			}
	}
}
