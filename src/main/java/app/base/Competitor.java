/*
 * Holds one competitor's identity plus optional season, episode, points and finished state, read
 * from and written to a pipe-separated line. parse turns such a line into an instance, serialize
 * writes all seven fields in the order parse reads them, and describe builds a short label from
 * whichever optional values are set; -1 marks season and episode as unset.
 */
package app.base;

import app.util.NumberFormatter;
import app.util.StringUtils;

public class Competitor
{
	public final String name;
	public final String code;
	public final String organization;
	public boolean hidden;

	public int season = -1;
	public double episode = -1d;

	public boolean finished = false;
	public double points = -1d;
	public String notes;
	public int rank = 0;

	public Competitor(String name, String code, String organization)
	{
		this.name = name;
		this.code = code;
		this.organization = organization;
	}

	/**
	 * Returns null for blank input and for exactly two fields; a single field becomes both name
	 * and code with a fixed organization string. Because String.split drops trailing empty
	 * strings, "a|b|" yields two fields and so returns null.
	 */
	public static Competitor parse(String str)
	{
		if(StringUtils.isBlank(str))
			return null;

		String[] fields = str.split("\\|");
		if(fields.length == 1)
			return new Competitor(fields[0], fields[0], "amg lab comm");

		if(fields.length > 2)
		{
			Competitor competitor = new Competitor(fields[0], fields[1], fields[2]);

			if(fields.length > 3)
				competitor.season = NumberFormatter.parseIntOrDefault(fields[3], -1);

			if(fields.length > 4)
				competitor.points = NumberFormatter.parseDoubleOrDefault(fields[4], 0d);

			if(fields.length > 5)
				competitor.finished = Boolean.parseBoolean(fields[5]);

			if(fields.length > 6)
				competitor.episode = NumberFormatter.parseDoubleOrDefault(fields[6], -1d);

			return competitor;
		}

		return null;
	}

	public String describe()
	{
		String str = "";
		// Season and episode are written together; a space only goes before the points part
		String separator = "";

		if(season != -1)
		{
			str += "S" + season;
			separator = " ";
		}

		if(episode != -1d)
		{
			str += "E" + NumberFormatter.formatTwoDecimals(episode);
			separator = " ";
		}

		if(points > -1d)
			str += separator + "P" + NumberFormatter.formatOneDecimal(points);

		return str;
	}

	public String serialize()
	{
		return name + "|" + code + "|" + organization + "|" + season + "|" + NumberFormatter.formatOneDecimal(points)
			   + "|" + finished + "|" + NumberFormatter.formatTwoDecimals(episode);
	}
}
