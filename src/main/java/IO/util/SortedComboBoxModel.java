package IO.util;

import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model that keeps its elements sorted: an added element is inserted at its place in
 * the natural order (Comparable elements), or in the order of their texts.
 */
public class SortedComboBoxModel<E> extends DefaultComboBoxModel<E> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	private final Comparator<E> m_comparator = (a, b) -> (a instanceof Comparable && b != null && a.getClass() == b.getClass())
			? ((Comparable<Object>) a).compareTo(b)
			: String.valueOf(a).compareTo(String.valueOf(b));

	public SortedComboBoxModel() {
		super();
	}

	@Override
	public void addElement(E element) {
		insertElementAt(element, 0);
	}

	/** The index is ignored: the element goes to its sorted place. */
	@Override
	public void insertElementAt(E element, int index) {
		int size = getSize();
		int i = 0;
		while (i < size && m_comparator.compare(getElementAt(i), element) <= 0)
			i++;
		super.insertElementAt(element, i);
	}
}
