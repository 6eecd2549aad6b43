package IO.util;

public class SortedComboBoxModel<E> extends javax.swing.DefaultComboBoxModel<E> {
}
