/*
 * Measures elapsed time in two ways and logs or summarizes it. RvProfiler keeps an array of
 * wall-clock timestamps that tick fills in order. When used in try-with-resources, its close logs
 * each labelled gap between consecutive timestamps, provided total time reaches the trigger
 * threshold. Averager keeps a fixed-size ring of nanosecond durations and per-sample sizes, filled
 * either by start/end pairs on one thread or by startAsync handles, and stats summarizes them in
 * milliseconds per unit of size.
 */
package util.profiling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.IntStream;

import util.RvDebug;
import util.logging.Rvlog;

/**
 * Simple wall-clock profiler. Each tick records a timestamp; on close the
 * durations between ticks are logged when the total passes the threshold.
 */
public class RvProfiler implements AutoCloseable
{
	// A global flag that allows profiling outside development environments.
	private static boolean PROFILE_FORCED = false;

	public static void setProfilingEnabled(boolean enable)
	{
		// Only Averager.make reads this flag; RvProfiler.close checks PROFILE alone.
		PROFILE_FORCED = enable;
	}

	private final static boolean PROFILE_IN_ECLIPSE = true;
	/**
	 * Evaluated once at class initialization, so later environment changes are not seen.
	 */
	private static final boolean PROFILE = RvDebug.isDevelopmentEnvironment();

	private final String   m_name;
	private long           m_startTime;
	private int            m_currentSample;
	final long[]           m_samples;
	final String[]         m_sampleNames;
	private long           m_minTime = 0;
	private long           m_millis;

	public RvProfiler(final String name, final int numSamples)
	{
		m_name = name;
		// create the data array
		m_samples = new long[numSamples];
		// The clock starts at construction, so the first tick's gap is measured from here unless
		// restart is called again.
		restart();
		// create the label array
		m_sampleNames = new String[numSamples];
		// Slots that are never named explicitly keep the default labels "0", "1", "2" and so on.
		Arrays.setAll(m_sampleNames, Integer::toString);
	}

	public void triggerWhen(final long duration)
	{
		m_minTime = duration;
	}

	private static List<Long> createList()
	{
		return Collections.synchronizedList(new ArrayList<Long>());
	}

	private RvProfiler(final String name, final String... sampleNames)
	{
		// Supplied names replace the numeric defaults, one per slot, so the slot count equals the
		// number of names.
		this(name, sampleNames.length);
		for (int i = 0; i < sampleNames.length; ++i)
			// gather the sample names into an indexed array
			m_sampleNames[i] = sampleNames[i];
	}

	public void restart()
	{
		m_startTime = System.currentTimeMillis();
		m_currentSample = 0;
	}

	public void tick(final String tickName)
	{
		// Ticks after the array is full are dropped silently, and so is their label.
		if (m_currentSample < m_samples.length)
		{
			m_sampleNames[m_currentSample] = tickName;
			tick();
		}
	}

	public void tick()
	{
		if (m_currentSample < m_samples.length)
		{
			long millis = System.currentTimeMillis();
			m_samples[m_currentSample++] = millis;
		}
	}

	private boolean passesThreshold()
	{
		// With the default threshold of 0, every close that runs logs its report.
		if (m_millis >= m_minTime)
			return true;
		return false;
	}

	@Override
	public void close()
	{
		if (!PROFILE)
			return;

		// Total elapsed time is measured from the last restart, not from the last tick.
		m_millis = System.currentTimeMillis() - m_startTime;

		if (passesThreshold())
		{

			StringBuilder sb = new StringBuilder(m_name);
			// Each gap runs from the previous timestamp, so a start at 1000 with ticks at 1010 and
			// 1025 reports 10 and then 15.
			long tally = m_startTime;
			for (int i = 0; i < m_sampleNames.length; i++)
			{
				String string = m_sampleNames[i];
				sb.append('\n');
				sb.append(string);
				sb.append(" : ");
				long t = m_samples[i];
				sb.append(Rvlog.durationBetweenMilli(tally, t));
				tally = t;
			}
			sb.append("\ntotal : ");
			sb.append(Rvlog.durationMilli(m_millis));

			Rvlog.logger.debug(sb.toString());
		}
	}

	@FunctionalInterface
	public static interface Sample extends AutoCloseable
	{
		@Override
		void close();
	}

	private static final class NullSample implements Sample
	{
		@Override
		public void close()
		{
		}
	}

	public static class Averager
	{
		/**
		 * @formatter:off Usage:
		 *  Averager avg = Averager.make("name", 255, true);
		 *  try (Sample sample = avg.start())
		 *  { // your code }
		 *  avg.stats();
		 * @formatter:on
		 */
		private final String  m_name;
		private final long[]  m_samples;
		private final long[]  m_sampleSizes;
		private final int     m_sampleLength;
		private int           m_tail = 0;
		private int           m_head = 0;
		/**
		 * -1 marks that no synchronous sample is open; start rejects a second open sample while
		 * this is set.
		 */
		private long          m_tick = -1;

		/**
		 * One shared closer that calls end through dynamic dispatch, so the null instance's closer
		 * runs its empty end.
		 */
		protected final Sample m_closer = this::end;

		private final class DelayedSample implements Sample
		{
			final long start;
			final int index;

			DelayedSample(final int index)
			{
				this.index = index;
				start = System.nanoTime();
			}

			@Override
			public void close()
			{
				m_samples[index] = System.nanoTime() - start;
			}

		}

		private Averager(final String name, final int numSamples)
		{
			m_samples = new long[numSamples];
			m_sampleSizes = new long[numSamples];
			m_sampleLength = numSamples;
			m_name = name;
		}

		public String name()
		{
			return m_name;
		}

		public boolean isModulo(final int samples)
		{
			if ((m_head % samples) == 0)
				return true;
			return false;
		}

		public final Sample start()
		{
			return start(1);
		}

		public Sample start(final long size)
		{
			if (m_tick != -1)
				throw new IllegalStateException("a sampler was not closed.");

			m_tick = System.nanoTime();
			// The size goes into the slot that end will fill with the duration, because both use
			// head modulo length.
			m_sampleSizes[m_head % m_samples.length] = size;
			// Subtracting the length from both counters keeps their difference and each slot index
			// unchanged, and stops them from growing without bound.
			if (m_tail > m_sampleLength)
			{
				// roll over the values
				m_tail -= m_sampleLength;
				m_head -= m_sampleLength;
			}
			return m_closer;
		}

		public void end()
		{
			long sample = System.nanoTime() - m_tick;
			m_samples[m_head % m_samples.length] = sample;
			++m_head;
			// The tail starts advancing only once the ring has filled, which drops the oldest
			// entry.
			if (m_head >= m_sampleLength)
				++m_tail;

			m_tick = -1;
		}

		public void clear()
		{
			m_head = 0; // reset the pointer
			m_tail = 0;
		}

		public DoubleSummaryStatistics stats()
		{
			// Pending async slots (-1) and zero sizes are skipped; for example, 3,000,000 ns with
			// size 2 gives 1.5 ms.
			return IntStream.range(0, m_head - m_tail)
							.filter(i -> m_samples[i] != -1)
							.filter(i -> m_sampleSizes[i] != 0)
							.mapToDouble((i) -> (m_samples[i] / (1e6 * m_sampleSizes[i])))
							.summaryStatistics();
		}

		public static Averager make(final String s, final int numSamples, final boolean active)
		{
			if (active && (PROFILE || PROFILE_FORCED) && numSamples > 0)
				return new Averager(s, numSamples);

			// The shared null instance has zero-length arrays, so its overrides never index them.
			return NullAvg;
		}


		private static Averager NullAvg = new Averager("null", 0) {
			@Override
			public Sample start(final long size)
			{
				return m_closer;
			}

			@Override
			public void end()
			{
			}

			@Override
			public Sample startAsync(final long size)
			{
				return new NullSample();
			}
		};

		public final Sample startAsync()
		{
			return startAsync(1);
		}

		public Sample startAsync(final long size)
		{
			int index;
			// The lock covers only reserving the slot; the duration is written later, when the
			// returned sample closes.
			synchronized (m_samples)
			{
				index = m_head % m_sampleLength;
				++m_head;
				if (m_tail > m_sampleLength)
				{
					// roll over the values
					m_tail -= m_sampleLength;
					m_head -= m_sampleLength;
				}
				if (m_head >= m_sampleLength)
					++m_tail;
			}
			// -1 marks the slot as in progress so stats ignores it until DelayedSample.close
			// overwrites it.
			m_samples[index] = -1;
			m_sampleSizes[index] = size;
			return new DelayedSample(index);
		}
	}


}
