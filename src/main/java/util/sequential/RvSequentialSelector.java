package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvSelectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import properties.IProperty;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

/**
 * A selection made of several steps ({@link RvSelectionStage}), each asking the user for one item;
 * once all are picked, the result is compiled and handed to the callback. Each selector offers
 * itself as a menu entry or a toolbar button that starts it through the selection manager.
 */
public abstract class RvSequentialSelector {

	/** Outcome of a sequence, as its callback reports it. */
	public enum SequenceResult {
		SUCCESS,
		FAILED
	}

	protected final List<ISelectable> m_vSelectedItems = new ArrayList<>();
	/** index of the stage being filled */
	protected int m_iStage = 0;
	private List<RvSelectionStage> m_stages;
	private Function<Object, SequenceResult> m_callback;
	private volatile boolean m_bActive = false;
	private volatile boolean m_bEnd = false;
	private volatile boolean m_bCompiling = false;
	private boolean m_bNotifyUser = true;
	private final Observer m_pickingObserver = (o, arg) -> {
		if (arg instanceof RvPickPointInfo info) {
			if (info.type == RvPickPointInfo.PickTypes.MOUSE_HOVER)
				onHoveredPointCloud(info);
			else
				onClickedPointCloud(info);
		}
	};

	protected RvSequentialSelector() {
	}

	/** Adds the entry starting this selection to a contextual menu. */
	protected RvSequentialSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		contextualMenuItems.add(new RvPopupMenu.RvMenuItem(getMenuCaption(), false, getMenuIcon(), this::startFromSelection,
				iIconSize));
	}

	/** Adds the button starting this selection to a toolbar. */
	protected RvSequentialSelector(JToolBar toolbar, int iIconSize) {
		JButton button = ButtonFeatures.createButton(null, ButtonFeatures.createIconStates(getMenuIcon()), "", null,
				createStartAction(), getMenuCaption(), iIconSize);
		toolbar.add(button);
	}

	/** Adds the features of the button starting this selection to a list. */
	protected RvSequentialSelector(int iIconSize, List<ButtonFeatures> vEntries) {
		vEntries.add(new ButtonFeatures(RvTranslation.EMPTY, getMenuCaption(), getMenuIcon(), iIconSize,
				IProperty.EditableState.ENABLED, false, JButton.class, null, null, createStartAction()));
	}

	private Action createStartAction() {
		return ButtonFeatures.simpleAction(this::startFromSelection);
	}

	/** Starts the sequence through the selection manager, with the item it gives as first one. */
	protected void startFromSelection() {
		RvSelectionManager.getCurrent().startSequence(this, getPreItem(), null);
	}

	/** @return the steps of the selection, in order */
	public abstract List<RvSelectionStage> createStages();

	public abstract RvTranslation getMenuCaption();

	public abstract String getMenuIcon();

	/** @return the result of the sequence, computed from the selected items */
	public abstract Object compileResult();

	protected List<RvSelectionStage> getStages() {
		if (m_stages == null)
			m_stages = createStages();
		return m_stages;
	}

	/** @return the item the sequence starts with: the selected element, if any */
	public ISelectable getPreItem() {
		return RvSelectionManager.getSelectedElement();
	}

	/** True while the picked cloud points should be handed to onClickedPointCloud. */
	protected boolean listenToPicking() {
		return false;
	}

	/** The mouse hovers a point of the cloud: nothing is done by default. */
	protected boolean onHoveredPointCloud(RvPickPointInfo data) {
		return false;
	}

	/** A point of the cloud was picked: it is offered as the next item. */
	protected boolean onClickedPointCloud(RvPickPointInfo data) {
		return addSelectedItem(data);
	}

	/** @return true if the item fits the stage being filled */
	public boolean canAddItem(Object item) {
		return m_iStage < getStages().size() && getStages().get(m_iStage).accepts(item);
	}

	/** @return the item as it is stored among the selected items */
	public ISelectable convertItem(Object item) {
		return item instanceof ISelectable sel ? sel : null;
	}

	/** What is done with the compiled result before the callback: nothing more by default. */
	protected SequenceResult selectResult(Object result) {
		return result != null ? SequenceResult.SUCCESS : SequenceResult.FAILED;
	}

	/**
	 * Starts the sequence.
	 * 
	 * @param itemFirst offered as first item, or null
	 * @param callback receives the compiled result, or null
	 */
	public void start(Object itemFirst, Function<Object, SequenceResult> callback) {
		m_callback = callback;
		m_vSelectedItems.clear();
		m_iStage = 0;
		m_bActive = true;
		m_bEnd = false;
		if (listenToPicking())
			RvSelectionManager.getCurrent().observePicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
		showInstruction();
		if (itemFirst != null && canAddItem(itemFirst))
			addSelectedItem(itemFirst);
	}

	private void showInstruction() {
		if (m_bNotifyUser && m_iStage < getStages().size())
			Rvlog.logger.info("[Sequence] " + getStages().get(m_iStage).getInstruction());
	}

	/**
	 * Offers the next item; when it completes the last stage, the result is compiled and handed on.
	 * 
	 * @return true if the item was taken
	 */
	public boolean addSelectedItem(Object item) {
		if (!m_bActive || !canAddItem(item))
			return false;
		ISelectable sel = convertItem(item);
		if (sel == null)
			return false;
		m_vSelectedItems.add(sel);
		m_iStage++;
		if (m_iStage < getStages().size()) {
			showInstruction();
			return true;
		}
		m_bCompiling = true;
		try {
			Object result = compileResult();
			SequenceResult eResult = selectResult(result);
			if (m_callback != null)
				eResult = m_callback.apply(result);
			if (m_bNotifyUser)
				Rvlog.logger.info("[Sequence] " + getClass().getSimpleName() + " : " + eResult);
		} finally {
			m_bCompiling = false;
			stop();
		}
		return true;
	}

	private void stop() {
		if (listenToPicking())
			RvSelectionManager.getCurrent().stopObservingPicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
		m_bActive = false;
		m_bEnd = true;
	}

	/**
	 * Stops the sequence.
	 * 
	 * @return false if the result is being compiled: the sequence then ends on its own
	 */
	public boolean abort(boolean bVerbose) {
		if (m_bCompiling)
			return false;
		if (bVerbose && m_bActive)
			Rvlog.logger.info("[Sequence] " + getClass().getSimpleName() + " aborted");
		stop();
		return true;
	}

	public boolean isActive() {
		return m_bActive;
	}

	public boolean isEnd() {
		return m_bEnd;
	}

	public void setNotifyUser(boolean bNotify) {
		m_bNotifyUser = bNotify;
	}

	public List<ISelectable> getSelectedItems() {
		return m_vSelectedItems;
	}
}
