package properties;

import app.appstate.RvSelectionManager;

import event.RvContextMenuEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import rv3D.NotNull;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

/**
 * Base class for a property editor.
 *
 */
abstract class RvPropertyEditor<T> implements Consumer<T>, Supplier<T> {
	
	/**
	 * Each property editor has a small amount of time where it might
	 * be busy getting/setting from a provider.  This presents the
	 * required exclusion mechanism. 
	 */
	private AtomicBoolean m_bBusy = new AtomicBoolean(false);
	/**
	 * Returns whether the editor is busy passing values between the GUI
	 * and the provider.
	 * @return
	 */
	protected boolean isBusy() {
		return m_bBusy.get();
	}
	/**
	 * Update business status.
	 * @param b
	 */
	protected void setBusy(boolean b) {
		m_bBusy.set(b);
	}

	
	/**
	 * Contract is that subclasses must initialize a single component only once
	 * and then return a reference to it in the getComponent() method.  We use 
	 * lazy initialization so that we can compute the placement constraints whenever
	 * we need which may depend on what else is in the Panel at the time.
	 */
	private JComponent m_component;
	/**
	 * Subclasses which lazily fill a panel with controls and labels should 
	 * use this as the return value of the {@link #getComponent()}.
	 */
	protected JComponent m_cmpReadOnly;
	
	/** icon UI resource path for 'copy to clipboard' */
	public static final String ICON_CONTEXTMENU_COPY = "icons/dialogues/copy.png";
	/** icon UI resource path for 'paste from clipboard' */
	public static final String ICON_CONTEXTMENU_PASTE = "icons/dialogues/paste.png";
	
	/**
	 * Not-null descriptor of property which this editor represents.
	 */
	@NotNull
	protected final AbstractFieldDescriptor m_descriptor;


	/** @return the provider of the property described by the descriptor. */
	public final IRvPropertyProvider getProvider() { return m_descriptor.getProvider(); }


	/**
	 * The descriptor for the property represented in this property editor.
	 * For example, for GUI types to set stuff up.
	 * @return
	 */
	protected AbstractFieldDescriptor getDescriptor() {
		return m_descriptor;
	}
	

	/**
	 * Construct a property editor for the given descriptor.
	 * @param desc
	 */
	protected RvPropertyEditor(@NotNull AbstractFieldDescriptor desc) {
		// Checked explicitly because the annotation alone does not stop a null at run time.
		if (desc==null)
			throw new IllegalArgumentException("Cannot create a editor with null descriptor.");
		
		m_descriptor = desc; 
	}

	/**
	 * Update settings for the editor control.  Subclasses can touch the
	 * descriptor or the provider to query parameters. <br>
	 * 
	 * 
	 * @param arg - if not null, indicates what event caused this update
	 * @deprecated We are treating PropertyEvent like a java.Observable notification object
	 * and that's why we pass it here.
	 */
	@Deprecated
	protected void updateComponent(PropertyEvent arg) {
		String tt = getTranslatedTooltip();
		// A null or empty tooltip is set as null, which removes the tooltip instead of showing an
		// empty one.
		getComponent().setToolTipText(RvUtil.isNullOrEmpty(tt) ? null : tt);
		// Only ENABLED enables the component. Every other editable state disables it.
		boolean editable = getEditable()==IProperty.EditableState.ENABLED;
		getComponent().setEnabled(editable);
	}

	
	/**
	 * Return a JComponent or JLabel which represents this editor's functionality.
	 * The component is created only once, on the first call, via
	 * {@link #createComponent()}.  updateComponent() refreshes tooltip and
	 * enabled state on the component returned by getComponent.
	 * 
	 * @return
	 */
	public JComponent getComponent() {
		// The component is created once. Listeners are attached once here, not in createComponent,
		// so subclasses cannot register them twice.
		if (m_component == null) {
			// Must be assigned before updateComponent runs, because updateComponent calls
			// getComponent() again. Reversing the order would recurse without end.
			m_component = createComponent();
			Listener l = new Listener();
			m_component.addAncestorListener(l);
			m_component.addComponentListener(l);
			// Runs after createComponent, so subclass overrides of updateComponent can rely on
			// fields set during creation.
			updateComponent(null);
		}
		return m_component;
	}
	
	/**
	 * Creates the component which will be populated to the panels.
	 * It will only ever be called once and should be initialized without
	 * knowledge of where in the panel the component will go.
	 */
	protected abstract JComponent createComponent();
		
	/**
	 * default {@link RvConstraints} object used in our layout managers
	 * for when adding the component in build methods.  Subclasses
	 * should call this one but then add their preferences to the
	 * mix rather than completely create their own or do the creation
	 * raw inside getComponent.
	 * @return
	 */
	protected RvConstraints defaultConstraints() { return new RvConstraints.Mig(); }

	/** Construct the migLayout constraints for a component.
	 * @param numColumns - the number of columns the component spans
	 */
	String computeMigConstraints(int numColumns) {
		// For example, 3 gives "span 3".
		return new StringBuilder().append("span ").append(numColumns).toString();
	}
	
	protected final TypeField getType() { return m_descriptor.getType(); }
	
	protected final IProperty getProperty() { return m_descriptor.getProperty(); }
	
	/**
	 * Get the translated text which should be used as the caption
	 * for this component.  The following rules are applied in the following order: <pre><ol>
	 * <li>use the caption of the descriptor, if not null and non-empty</li>
	 * <li>fall back to using the name of the property</li>
	 * </ol></pre>
	 * 
	 * @return The caption.  Never null.
	 */
	@NotNull
	protected RvTranslation getTitle() {
		RvTranslation caption = getDescriptor().getCaption();
		if (RvUtil.isNullOrEmpty(caption, true))
			return new RvNonTranslation(getProperty().name());
		
		return caption;
	}
	
	/**
	 * 
	 * @return translated text for the tooltip field of the descriptor. 
	 * If null / empty, fall back to the non-translated property name.
	 */
	protected String getTranslatedTooltip() {
		RvTranslation tt = getDescriptor().getTooltipKey();
		if (RvUtil.isNullOrEmpty(tt, true)) return getProperty().name();	
		return tt.toString();
	}

	/**
	 * Shows the given value in the GUI of this editor.
	 * 
	 * @param t valid value of T.
	 */
	protected abstract void informGUI(T t);

	/**
	 * Delegates to {@link #acceptFromProvider(Object)}.
	 * @param valueRealFromProvider A valid, "real" value of T which was just received from the provider.
	 */
	@Override
	public final void accept(T valueRealFromProvider) {
		acceptFromProvider(valueRealFromProvider);
	}

	/**
	 * Method informs the GUI by calling {@link #informGUI(Object)} with the argument of
	 * {@link #providerToGUI(Object)} on the argument passed into this.  Does nothing
	 * while the editor is {@link #isBusy()}.
	 * @param valueFromProvider A valid, "real" value of T which was just received from the provider.
	 */
	public final synchronized void acceptFromProvider(final T valueFromProvider) {
		// Drops provider values that arrive while this editor is already moving a value in either
		// direction. This stops a GUI-to-provider write from bouncing back into the GUI.
		if (isBusy()) return;
		try {
			setBusy(true);
			informGUI(providerToGUI(valueFromProvider));
		}finally {
			// Cleared in finally so an exception from informGUI cannot leave the editor
			// permanently busy.
			setBusy(false);
		}
	}
	
	/**
	 * A contract method for Supplier interface to extract the value of our property.
	 * @return Typed value from the provider.
	 */
	@Override
	public final T get() {
		return getTypedValueFromProvider();
	}

	/**
	 * Typed-value from the provider.  @See {@link #get()}
	 * @return
	 */
	protected abstract T getTypedValueFromProvider();
	
	/**
	 * Extracts the value currently shown in the GUI.
	 * @return the value of the GUI.
	 */
	public abstract T getValueFromGUI();

	/**
	 * The value from the provider.
	 * 
	 * @return
	 */
	protected final Object getValueDirectFromProvider() { return getProvider().getValue(getProperty()); }
	
	
	/**
	 * Properly computes the values stored in the editor.  Default
	 * behavior is to do nothing to the inValue and return it back. <BR>
	 * 
	 * @param fromProvider
	 * @return
	 */
	T providerToGUI(T fromProvider) { return fromProvider; }
	
	/**
	 * Closes the circle of type T.  The return value of this will be passed
	 * to the provider.  Identity function as default. <BR>
	 * 
	 * @param fromGUI
	 * @return
	 */
	Object GUIToProvider(T fromGUI) { return fromGUI; }

	
	/**
	 * Ask the GUI for its value and pass it on to the provider.<br>
	 * 
	 * This method can short circuit the lifecycle of information from the GUI to the provider based
	 * on if is currently {@link #isBusy()}. 
	 */
	protected final void informProvider() {
		informProvider(getValueFromGUI());
	}
	
	/**
	 * Notify the provider of a value newly obtained via {@link #getValueFromGUI()}.
	 * 
	 * This method can short circuit the lifecycle of information from the GUI to the provider based
	 * on if is currently {@link #isBusy()}.
	 * 
	 * @param valueFromGUI - newly obtained value from the GUI to post up to the provider.
	 */
	protected final synchronized void informProvider(T valueFromGUI) {
		
		// Returns while the GUI is being filled from the provider, so the resulting change events
		// are not written back as user edits.
		if (isBusy()) return;
		
		try {
			setBusy(true);

			// Values the type does not accept never reach the provider. They fall through to the
			// error log below.
			if (getType().accepts(valueFromGUI)) {
				IProperty property = getProperty();
				IRvPropertyProvider provider = getProvider();

				// a different, but conceptually equal, object does not overwrite the slot.
				if (!RvUtil.equalityCheck(provider.getValue(property), valueFromGUI)) {
					Object valForProvider = GUIToProvider(valueFromGUI);
					provider.setValue(getProperty(), valForProvider, true);
				}
				// Returns so that an accepted value, whether written or equal, skips the error
				// log.
				return;
			}

			Rvlog.logger.error("Provider property " + m_descriptor.getProperty() + " cannot be set to type " 
									+ getType() + " with value: " + valueFromGUI);
		}catch (Exception | Error e) {
			Rvlog.logger.error(Rvlog.exceptionToString(e, 
						"Unexpected error setting provider property "
									+ m_descriptor.getProperty() + " : "));
		}finally {
			setBusy(false);
		}

	}
			
	protected IProperty.EditableState getEditable() { return m_descriptor.getEditable(); }

	
	/**
	 * Listener on the CoordinateSystem which activates whenever a swap occurs.
	 */
	private final Observer m_obsCS = 
			(o,arg) -> updateComponent(null); 
	/**
	 * A mouse-event which was caught by a component because it was a popup trigger.
	 *
	 */
	static final class PM_MouseEvent extends MouseEvent {
		
		/** stack of editors going up the food chain */
		private final Stack<RvPropertyEditor<?>> m_stack = new Stack<>();
		
		public PM_MouseEvent(MouseEvent from) {
			// The source must be a Component, or the cast fails.
			super(	(Component)from.getSource() // source is a component
					, from.getID() 
					, from.getWhen() 
					, from.getModifiers()
					, from.getX()
					, from.getY()
					, from.getClickCount()
					, from.isPopupTrigger());
		}
				
		/**
		 * Returns a copy, so callers cannot change the stack. Index 0 is the editor where the
		 * click happened, followed by each enclosing editor in turn.
		 */
		public List<RvPropertyEditor<?>> getStack() { return new ArrayList<>(m_stack); }
	}


	/**
	 * Helper to prepare a child-component of Property Editor for listening to
	 * the {@link #ml}.  Call from within {@link #createComponent()}
	 * @param child
	 */
	protected void listenToMouseEventsFrom(Component child) {
		// Removing first keeps a repeated call from registering the listener twice.
		child.removeMouseListener(ml);
		child.addMouseListener(ml);
	}
	
	
	protected final MouseListener ml = new MouseAdapter() {
		/** Some platforms report the popup trigger on press, the others on release. */
		@Override public void mousePressed(MouseEvent e) { mouseReleased(e); }

		/** 
		 * We're only interested in knowing if the user has right clicked.  Instead of letting
		 * events go as raw AWT events to the component parent, we "in-line" all child property 
		 * editors to the event as a stack.  Only the original event is consumed; the editor
		 * where the event started shows the popup.
		 * @param e
		 */
		@Override public void mouseReleased(MouseEvent e) { 
			if (!e.isPopupTrigger()) return;
			
			boolean bSource; // is this a brand new pop-up start?
			
			// in line all popup triggers children
			if (!(e instanceof PM_MouseEvent)) { 
				// make new is now an original source since it is new!
				e.consume();
				// Only the raw event is consumed and wrapped. The wrapper travels up unconsumed,
				// so enclosing editors can add themselves.
				e = new PM_MouseEvent(e);
				bSource = true;
			}else bSource = false;
			
			PM_MouseEvent pme = (PM_MouseEvent)e;
			// Each editor the event passes through pushes itself before forwarding to its parent.
			pme.m_stack.add(RvPropertyEditor.this);
			// dispatch to parent so it can get the stuff
			Container parent = getComponent().getParent();
			// Dispatch is synchronous, so all enclosing editors have pushed themselves before the
			// check below.
			parent.dispatchEvent(pme);

			// only start on source trigger
			if (bSource) showPopup(pme);
		}
	};

	/**
	 * Observe IRvPropertyProvider.IS_EDITABLE and the actual property of this editor.
	 *
	 */
	private final class Listener  extends ComponentAdapter implements AncestorListener,Observer {
		
		@Override
		public void ancestorAdded(AncestorEvent e) {
			// Subscriptions here are undone one-for-one in ancestorRemoved, so a component taken
			// off screen stops receiving provider and coordinate-system notifications.
			updateComponent(null);
			getProvider().observeProperty(getProperty(), this);
			getProvider().observeProperty(IRvPropertyProvider.IS_EDITABLE, this);
			// coordinate system changes affect all gui elements
			RvSelectionManager.getCurrent().addCoordinatSystemObserver(m_obsCS);

			getComponent().addMouseListener(ml);
		}
		
		@Override public void ancestorMoved(AncestorEvent event) {}

		/**
		 * Change notifications.
		 */
		@Override
		public void update(Observable o, Object arg) {
			// Notifications are expected to carry a PropertyEvent or null. Any other argument
			// fails the cast.
			updateComponent((PropertyEvent)arg);
		}

		@Override
		public void ancestorRemoved(AncestorEvent e) {
			getProvider().stopObservingParameter(getProperty(), this);
			getProvider().stopObservingParameter(IRvPropertyProvider.IS_EDITABLE,this);
			RvSelectionManager.getCurrent().deleteCoordinatSystemObserver(m_obsCS);

			getComponent().removeMouseListener(ml);
		}

	}

	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	//                               Popup Stuff
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 

	/**
	 * Show the appropriate popup menu
	 * @param pme
	 * @return
	 */
	protected final boolean showPopup(PM_MouseEvent pme) {
		Rvlog.logger.debug("showPopup");
		
		List<RvPropertyEditor<?>> listEditors = pme.getStack();
		List<IRvMenuItem> listMenu = new ArrayList<>();

		// Menu items follow stack order, innermost editor first. Editors returning null are
		// skipped.
		listEditors.forEach( ed -> {
			List<IRvMenuItem> listEd = ed.getPopupItems(); 
			if (listEd!=null) 
				listMenu.addAll(listEd);
		});
		
		// No menu is shown when no editor contributes items.
		if (listMenu.isEmpty()) return false;

		RvContextMenuEvent menuEvent = new RvContextMenuEvent(IRvMenuProvider.fromList(listMenu), pme) ; 
		menuEvent.showPopupMenu();
		return true;
	}
	
	/**
	 * Editors probably want to stick custom menu items of their own also.
	 * 
	 * @return List of menu items, empty by default.
	 */
	public List<IRvMenuItem> getPopupItems() {
		return new ArrayList<>(0);
	}
	

	/**
	 * Default procedure for filling clipboard with the current value
	 * of the property from the provider.  This is fine
	 * for primitive types or types whose toString gives its
	 * full parameterized representation.
	 * @param iVerbosity <ul><li>0 = short version</li><li>1 = medium version</li><li>2 = long version</li></ul>
	 * 
	 */
	protected void fillClipBoard(int iVerbosity) {
		Object val = getProvider().getValue(getProperty());
		// A null value is copied as the text "null".
		StringSelection sOutput  = new StringSelection(String.format("%s", val));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(sOutput, null);
	}


	/**
	 * paste clipboard contents to this component if the provider accepts them. 
	 * @return true if it was successful
	 */
	protected boolean pasteFromClipboard() {
		// cast string
		String s = (String)RvUtilClipboard.getClipboardContents(DataFlavor.stringFlavor);

		// try to do it on the provider				
		boolean bSuccess = getProvider().setValue(getProperty(), s, true);

		if (!bSuccess)
			Rvlog.logger.error("Could not paste clipboard contents into PropertyEditor.");
		
		return bSuccess;
	}

}
