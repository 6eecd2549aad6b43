/*
 * Wraps one primitive in a plain field that callers read with get and change with set or
 * arithmetic, so a lambda or callee can update a value its caller reads afterwards. None of the
 * methods lock and no field is volatile.
 */
package util;

/**
 * Mutable holders of a primitive value, for results set from lambdas or passed by reference.
 */
public final class RvMutable {

	/**
	 * No instances: the class only groups the holders.
	 */
	private RvMutable() {
	}

	/**
	 * Inside this file and in code importing these holders, these names hide the java.lang
	 * wrappers of the same name.
	 */
	public static class Boolean {
		private boolean m_value;

		public Boolean() { this(false); }
		public Boolean(boolean value) { m_value = value; }

		public boolean get() { return m_value; }
		public void set(boolean value) { m_value = value; }

		@Override public String toString() { return String.valueOf(m_value); }
	}

	public static class Int {
		private int m_value;

		public Int() { this(0); }
		public Int(int value) { m_value = value; }

		public int get() { return m_value; }
		public int intValue() { return m_value; }
		public void set(int value) { m_value = value; }
		public void add(int delta) { m_value += delta; }
		/**
		 * The sum wraps on overflow, so Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
		 */
		public int addAndGet(int delta) { m_value += delta; return m_value; }
		public void increment() { m_value++; }
		public int incrementAndGet() { return ++m_value; }
		/**
		 * With 5 held, this returns 5, while incrementAndGet returns 6; both leave 6.
		 */
		public int getAndIncrement() { return m_value++; }
		public void decrement() { m_value--; }

		@Override public String toString() { return String.valueOf(m_value); }
	}

	public static class Long {
		private long m_value;

		/**
		 * The int literal 0 widens to 0L.
		 */
		public Long() { this(0); }
		public Long(long value) { m_value = value; }

		public long get() { return m_value; }
		public void set(long value) { m_value = value; }
		public void add(long delta) { m_value += delta; }
		public long addAndGet(long delta) { m_value += delta; return m_value; }
		public void increment() { m_value++; }
		public long incrementAndGet() { return ++m_value; }
		public long getAndIncrement() { return m_value++; }

		@Override public String toString() { return String.valueOf(m_value); }
	}

	public static class Double {
		private double m_value;

		/**
		 * The literal 0 widens to 0.0.
		 */
		public Double() { this(0); }
		public Double(double value) { m_value = value; }

		public double get() { return m_value; }
		public void set(double value) { m_value = value; }
		public void add(double delta) { m_value += delta; }
		public double addAndGet(double delta) { m_value += delta; return m_value; }

		@Override public String toString() { return String.valueOf(m_value); }
	}
}
