package util.sequential;

import util.RvTranslation;

/**
 * One step of a sequential selection: the class of the item to pick, the instruction shown to the
 * user and the name of the cursor shown meanwhile.
 */
public class RvSelectionStage {

	private final Class<?> m_itemClass;
	private final RvTranslation m_instruction;
	private final String m_sCursor;

	public RvSelectionStage(Class<?> itemClass, RvTranslation instruction, String sCursor) {
		m_itemClass = itemClass;
		m_instruction = instruction;
		m_sCursor = sCursor;
	}

	/** @return true if the item is of the stage's class */
	public boolean accepts(Object item) {
		return m_itemClass != null && m_itemClass.isInstance(item);
	}

	public RvTranslation getInstruction() {
		return m_instruction;
	}

	public String getCursor() {
		return m_sCursor;
	}
}
