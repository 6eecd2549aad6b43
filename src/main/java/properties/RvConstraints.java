/*
 * Holds the layout constraint strings for a panel and turns them into a layout manager. Mig keeps
 * the general, column and row strings for MigLayout, along with a child constraint that is added
 * to each component. Its setters return the object itself so that calls can be chained, and
 * construct builds a new MigLayout from the current strings.
 */
package properties;

import java.awt.Container;
import java.awt.LayoutManager;
import java.util.List;

import net.miginfocom.swing.MigLayout;

import util.gen.RvUtil;

// So far only constraints for MigLayout exist.
public abstract class RvConstraints {

	private static final boolean DEBUG_ALL = false;

	public LayoutManager construct() {
		// The base class gives no layout manager, and Mig overrides this method.
		return null;
	}

	public String child(int i) {
		// Adds a cell position in row 0. With the default Mig child constraint, child(1) gives
		// "alignx left, aligny top,cell 1 0".
		return String.format(m_childConstraints+",cell %d 0", i);
	}

	public String child() {
		return m_childConstraints;
	}

	public RvConstraints child(String constraint) {
		m_childConstraints = constraint;
		return this;
	}

	public abstract boolean isEmpty();

	protected String m_childConstraints;

	/**
	 * The constructor is private, so only the nested classes can extend this class.
	 */
	private RvConstraints() {
		m_childConstraints = "";
	}

	public static class Mig extends RvConstraints {

		public Mig() {
			m_childConstraints = "alignx left, aligny top";
		}

		public Mig(Mig source) {
			// The copy constructor takes gen() from the source, so a source in debug mode passes
			// on its ", debug" suffix. The child constraint and the debug flag are not copied.
			this(source.gen(),source.horiz(),source.vert());
		}

		public Mig(String gen, String horiz, String vert) {
			this();
			m_gen = gen;
			m_horiz = horiz;
			m_vert = vert;
		}

		@Override
		public String toString() {
			return String.format("%s\n%s\n%s\n%s",m_gen,m_horiz,m_vert,m_childConstraints);
		}

		/**
		 * By default there are two columns, a right-aligned label column and a filling value
		 * column, separated by a 15px gap.
		 */
		private String m_horiz = "[50px:85px:40%, right] 15px [50%:70%:80%, fill, right]";

		public String horiz() {
			return m_horiz;
		}

		public Mig horiz(String h) {
			m_horiz = h;
			return this;
		}

		private String m_vert = "14px";

		public String vert() {
			return m_vert;
		}

		public Mig vert(String h) {
			m_vert = h;
			return this;
		}

		private String m_gen = "fillx";

		public String gen() {
			// The debug suffix is added on each read and is never stored, so turning debug off
			// removes it.
			if (m_debug)
				return m_gen + ", debug";
			else
				return m_gen;
		}

		public Mig gen(String h) {
			m_gen = h;
			return this;
		}

		public MigLayout construct() {
			return new MigLayout(gen(),horiz(),vert());
		}

		public void apply(Container target) {
			target.setLayout(construct());
		}

		@Override
		public boolean isEmpty() {
			// The object counts as empty only when the general, column and row strings are all
			// null or empty, and the child constraint is not checked.
			return (RvUtil.isNullOrEmpty(m_gen) && RvUtil.isNullOrEmpty(m_horiz) && RvUtil.isNullOrEmpty(m_vert));
		}

		@Override
		protected String toScript() {
			List<String> vList = RvUtil.listOf(m_gen, m_horiz, m_vert);
			return String.join("; ", vList); 
		}
	}

	protected boolean m_debug = DEBUG_ALL;
	protected abstract String toScript();

	public RvConstraints debug(boolean d) {
		m_debug = d;
		return this;
	}

}
