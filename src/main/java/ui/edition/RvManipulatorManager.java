package ui.edition;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import ui.edition.RvEditMode.ActionType;

import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * The state of the manipulation in progress: the part of the manipulator that is held, where it
 * stands, the item as it was at the start and the move made since.
 */
public class RvManipulatorManager {
	private static final RvManipulatorManager s_instance = new RvManipulatorManager();

	/** the held part of the manipulator ("AXIS 0", "AXIS 1", "AXIS 2"), null for none */
	public String manipulatorSelectedPartKey;

	private RvManipulatorParams m_params;
	private Mat4d m_matrix = identity();
	private Point3d m_pivot;
	private RvCartesianSystem m_cartesian;

	public static RvManipulatorManager getInstance() {
		return s_instance;
	}

	private static Mat4d identity() {
		Mat4d mat = new Mat4d();
		mat.setIdentity();
		return mat;
	}

	/**
	 * Ends the manipulation: nothing held, no move.
	 */
	public void clear() {
		manipulatorSelectedPartKey = null;
		m_params = null;
		m_matrix = identity();
		m_pivot = null;
		m_cartesian = null;
	}

	/**
	 * @return the move made since the start of the manipulation.
	 */
	public Mat4d getMatrix() {
		return new Mat4d(m_matrix);
	}

	public void setMatrix(Mat4d matrix) {
		m_matrix = new Mat4d(matrix);
	}

	public RvManipulatorParams getParams() {
		return m_params;
	}

	public void setParams(RvManipulatorParams params) {
		m_params = params;
	}

	public Point3d getPivot() {
		return m_pivot;
	}

	public RvCartesianSystem getCartesian() {
		return m_cartesian;
	}

	/**
	 * Places the manipulator: its center and its axes.
	 */
	public void setPivot(Point3d pivot, RvCartesianSystem cartesian) {
		m_pivot = pivot;
		m_cartesian = cartesian;
	}

	/**
	 * What an item needs to follow a manipulation: its properties at the start, the action, the
	 * mouse and the move made since the start.
	 */
	public static class RvManipulatorParams {
		private RvConfigurationManager m_propsAtStart;
		private ActionType m_actionType;
		private RvPanelMouseEvent m_me;
		private Mat4d m_matrix;

		public RvManipulatorParams setPropertiesAtManipStart(RvConfigurationManager props) {
			m_propsAtStart = props;
			return this;
		}

		public RvConfigurationManager getPropertiesAtManipStart() {
			return m_propsAtStart;
		}

		public RvManipulatorParams setActionType(ActionType actionType) {
			m_actionType = actionType;
			return this;
		}

		public ActionType getActionType() {
			return m_actionType;
		}

		public RvManipulatorParams setMe(RvPanelMouseEvent me) {
			m_me = me;
			return this;
		}

		public RvPanelMouseEvent getMe() {
			return m_me;
		}

		/**
		 * @return the property of the item at the start, null if it has none.
		 */
		public Object getReferencePropertyField(String sKey) {
			return (m_propsAtStart == null) ? null : m_propsAtStart.getConfigurationItem(sKey);
		}

		/**
		 * @return the integer property of the item at the start, else the default.
		 */
		public int getReferencePropertyInt(String sKey, int iDefault) {
			return (getReferencePropertyField(sKey) instanceof Number n) ? n.intValue() : iDefault;
		}

		public Mat4d getMatrix() {
			return m_matrix;
		}

		public void setMatrix(Mat4d matrix) {
			m_matrix = matrix;
		}
	}
}
