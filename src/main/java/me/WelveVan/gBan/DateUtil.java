package me.WelveVan.gBan;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil
{

	private static final List<String> units = Arrays.asList("y", "mo", "w", "d", "h", "m", "s");

	private static final int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

	private static final Pattern amount = Pattern.compile("(\\d+)(mo|y|w|d|h|m|s)");

	/**
	 * Reads amounts with units such as "30m", "1d12h" or "2mo" and returns now plus them (less them when
	 * future is false) in epoch milliseconds, or 0 when they add up to no time. Any other text throws.
	 */
	public static long parseDateDiff(String time, boolean future) throws Exception
	{
		if(!time.matches("(" + amount.pattern() + ")+"))
			throw new Exception("Unit or time not valid: " + time);

		Calendar c = new GregorianCalendar();
		long now = c.getTimeInMillis();
		Matcher matcher = amount.matcher(time);
		while (matcher.find())
			c.add(fields[units.indexOf(matcher.group(2))], (future ? 1 : -1) * Integer.parseInt(matcher.group(1)));

		return c.getTimeInMillis() == now ? 0 : c.getTimeInMillis();
	}
}
