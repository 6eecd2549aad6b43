package properties;

import app.appstate.RvAppState;

import io.IRvTextComponent;
import io.RvPathBrowser;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import util.HyperPath;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * Combines PathBrowser, limited TextField and JTextArea ({@link IRvTextComponent}) for
 * string, path and folder properties.
 * 
 *
 */
public class RvStringPropertyEditor extends RvPropertyEditor<String>  {


	IRvTextComponent m_textComponent;
	
	boolean m_hasFocus; 
	
	private FocusListener m_tfFocusListener = new FocusListener() {
		@Override
		public void focusLost(FocusEvent e) { 
			m_hasFocus = false; 
			// The key event consumer exists only while the text has focus. Nothing is pushed or
			// removed when no application state is present.
			RvAppState.maybeCurrent().ifPresent( as -> {
				as.removeConsumer(m_ec);
			});
		}
		
		@Override
		public void focusGained(FocusEvent e) { 
			m_hasFocus = true; 
			RvAppState.maybeCurrent().ifPresent( as -> {
				as.pushConsumer(m_ec);
			});
		}
	};

	private IEventConsumer m_ec = new IEventConsumer() {
		/**
		 * Key events are consumed while the text component has focus.
		 */
		public boolean consumeKeyEvent(KeyEvent e) { return m_hasFocus; }


		/**
		 * Are we OK with being able to be stolen from?
		 * @return false.
		 */
		@Override
		public boolean allowStealFocus() { return false; }
	};

	
	/**
	 * @param desc
	 */
	public RvStringPropertyEditor(PM_TextFieldDescriptor desc) {
		super(desc);
	}
	
	@Override
	protected void updateComponent(PropertyEvent arg) {
		super.updateComponent(arg);
		// Each refresh re-reads the provider value through acceptFromProvider, so it is skipped
		// while the editor is busy.
		accept(get());
	}

	public void informGUI(String t) { m_textComponent.accept(t); }
	

	@Override
	Object GUIToProvider(String fromGUI) { 
		
		switch (getType()){
		// HYPERPATH is stored as a URI-based HyperPath, and PATH and FOLDER_PATH as a plain Path.
		// Unknown types pass the string through with a warning.
		case STRING: case STRING_MULTILINE: case STRING_LOG: return fromGUI;
		case HYPERPATH:return new HyperPath(fromGUI,URI.class, true);				
		case PATH: case FOLDER_PATH:return new HyperPath(fromGUI,Path.class).getPath();
		default:
			Rvlog.logger.warn("RvStringPropertyEditor can't convert a string to " + getType());
			return fromGUI;
		}	
	}

	@Override
	protected String getTypedValueFromProvider() {
		Object value = getValueDirectFromProvider();
		
		if (value instanceof String)
			return (String)value;
		
		// Null stays null. Any other value is shown via toString.
		return value!=null ? value.toString() : null;
	}
	
	@Override
	protected JComponent createComponent() {
		
		switch (getType()) {
		case STRING: case STRING_MULTILINE:
		case STRING_LOG:
		{
			AbstractFieldDescriptor desc = getDescriptor();

			final JTextComponent cmpText;
			if(desc instanceof PM_TextFieldDescriptor){

				// the text features of the descriptor create the text component.
				cmpText = ((PM_TextFieldDescriptor)desc).m_ftText.createText();
			}else{

				// no text features available, fall back to a plain text field
				Rvlog.logger.error(desc.getProperty() + " is not using text features!");
				cmpText = new JTextField("Unknown");
			}

			// border of the text component.
			if(getEditable()==IProperty.EditableState.ENABLED){
				// editable is in etched
				cmpText.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));
			}else{
				// not editable plain strings are flat, other text types stay etched.
				if(getType()==TypeField.STRING)
					cmpText.setBorder(BorderFactory.createLineBorder(cmpText.getDisabledTextColor()));
				else
					cmpText.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));

				cmpText.setEditable(false);
				cmpText.setEnabled(true); // disabled will prevent popups etc even to look at the stuff.
			}

			cmpText.addFocusListener(m_tfFocusListener);
			listenToMouseEventsFrom(cmpText);

			// Every document change is forwarded to the provider. The busy flag suppresses changes
			// caused by filling the text from the provider.
			RvUtilComponent.addChangeListener(cmpText, this::onTextChange, true);


			m_textComponent = new IRvTextComponent() {	
				public String get() { return cmpText.getText(); }
				public void accept(String sTextToAccept) {
					// Busy is raised while the text is replaced, so the change listener does not
					// write the value straight back. It is cleared before the caret moves.
					setBusy(true);

					cmpText.setText(sTextToAccept);
					
					setBusy(false);
					
					// caret on last element for log, otherwise at the start
					int iCaret = (getType()==TypeField.STRING_LOG)
							? cmpText.getDocument().getLength()
									: 0;

					cmpText.setCaretPosition(iCaret);
				}
			};

			// These are hints about lengths, fonts, tooltips etc.
			TextFeatures ftText = null;

			if(desc instanceof PM_TextFieldDescriptor)
				ftText = ((PM_TextFieldDescriptor)desc).m_ftText;

			if(ftText!=null)
				ftText.applyFeaturesTo(cmpText);


			// From descriptor and enum
			if(cmpText.isEditable() && getEditable() !=IProperty.EditableState.ENABLED)
				cmpText.setEditable(false);

			cmpText.setToolTipText(getTranslatedTooltip());

			// null border for multilineish components
			if (getType() == TypeField.STRING_MULTILINE || getType() == TypeField.STRING_LOG) {
				// The scroll pane becomes the editor's component, so the base class sets tooltip
				// and enabled state on the pane.
				JScrollPane pane = new JScrollPane(cmpText);
				pane.setBorder(null);
				return pane;
			}
			else					
				return cmpText;
		}
		case HYPERPATH:
		case PATH: 
		case FOLDER_PATH:
		{
			Object val = getValueDirectFromProvider();
			HyperPath hyper = RvUtilFrom.toHyperPath(val);
			
			Boolean folder = getType()==TypeField.FOLDER_PATH;

			final RvPathBrowser textComponent = new RvPathBrowser(hyper, getTranslatedTooltip(), folder);
			// READ_ONLY only blocks editing. Any other state that is not ENABLED disables the
			// browser entirely.
			if(getDescriptor().getEditable() == IProperty.EditableState.READ_ONLY){
				textComponent.setEditable(false);
			}else if(getDescriptor().getEditable() != IProperty.EditableState.ENABLED){
				textComponent.setEnabled(false);
			}

			textComponent.addChangeListener(this::onTextChange);
			textComponent.addFocusListener(m_tfFocusListener);


			// listen to generic mouse events
			listenToMouseEventsFrom(textComponent.m_textField);
			
			
			m_textComponent = textComponent;
			textComponent.setToolTip(getDescriptor().getCaption());
			return textComponent;
		}
		default:
			// An unsupported type shows a label such as "Unknown text" followed by the type name.
			return new JLabel(new StringBuilder().append("Unknown text ").append(getType()).toString());

		}
	}
	
	// Passes every text change in the GUI on to the provider.
	private void onTextChange(ChangeEvent e) {
		informProvider();
	}

	
	public String getValueFromGUI() {
		return m_textComponent.get();
	}

	
}
