package planning.helper;

import java.util.Calendar;

/**
 * Time anchor of a scenario: its elements start relative to its start date and should end before
 * its end date. A planning task or a free top chrono.
 */
public interface IRvTopChrono
{
	public Calendar getStartDate();

	public Calendar getEndDate();
}
