/*
 * Shows a list property from the provider as a scrollable Swing list, with each row drawn by its
 * own sub-editor. The list model reads the size and the elements from the provider on every call.
 * createComponent builds one editor per element in m_editors, read-only or read-write according to
 * the property's editable state at that index. This class is also the list's cell renderer, so it
 * must run createComponent before any row is painted.
 */
package properties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import util.RvTranslation;
import util.logging.Rvlog;

public class RvMultipleEditor<T> extends RvPropertyEditor<PM_Helper.PropertyList<T>> implements IRvPropertyProvider, ListCellRenderer<T> {

    private final TypeField m_genType;
    /**
     * Holds no data of its own, so the rows shown always follow the provider's current list.
     */
    private AbstractListModel<T> m_model = new AbstractListModel<T>() {
        @Override public int getSize() {
            return getTypedValueFromProvider().size();
        }
        @Override public T getElementAt(int index) {
            return getTypedValueFromProvider().get(index);
        }
    };
    private final List<RvPropertyEditor<T>> m_editors;

    /**
     * Create an editor for a PropertyList of arbitrary values.
     * The property must be of GENERIC_LIST type and T must match
     * the type of the generic property.
     * @param desc item descriptor
     */
    protected RvMultipleEditor(AbstractFieldDescriptor desc) {
        super(desc);
        if (desc.getType() != TypeField.GENERIC_LIST) {
            throw new IllegalArgumentException("This editor is for lists only");
        }
        IProperty property = desc.getProperty();
        if (!(property instanceof IProperty.GenericList)) {
            throw new IllegalArgumentException("This editor is for lists only");
        }
        // The instanceof check above makes this cast succeed; the subtype becomes the value type
        // of every per-element property.
        IProperty.GenericList list = getGenericListProperty();
        m_genType = list.getSubType();
        m_editors = new ArrayList<>();
    }

    @Override
    public String contextDependentType() {
        return "Multiple Editor";
    }

    private IProperty.GenericList getGenericListProperty() {
        return (IProperty.GenericList)getProperty();
    }

    @Override
    protected JComponent createComponent() {
        JList<T> list = new JList<>(m_model);
        list.setCellRenderer(this);
        list.setMinimumSize(new Dimension(0,0));
        list.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        PM_Helper.PropertyList<T> listP = getTypedValueFromProvider();
        IProperty.GenericList listProp = getGenericListProperty();

        // Cleared before rebuilding so that index i in m_editors stays matched to list index i and
        // no second set of editors is appended.
        m_editors.clear();
        for (int i=0;i<listP.size();i++) {
            final T o = listP.get(i);
            IProperty.EditableState editable = listProp.getEditable(getProvider(), i);
            IProperty prop;
            if (editable == IProperty.EditableState.READ_ONLY) {
                // The getter returns o, the element captured when the component was built.
                prop = IRvPropertyGetter.createSimpleReadOnly(m_genType, listProp.name(i), prov->o);
            } else {
                String idx = String.valueOf(i);
                // A write only logs the index captured as idx and reports success; these
                // sub-properties always report ENABLED.
                prop = IRvPropertyProvider.createSimpleReadWrite(m_genType, listProp.name(i), prov -> o, (p,v)->{
                    Rvlog.logger.info(new StringBuilder("updating value at index ").append(idx).toString());
                    return true;
                }, prov -> IProperty.EditableState.ENABLED);
            }
            // The editor is chosen from the sub-property's type with this class as provider; the
            // cast assumes that it edits T.
            PM_FieldDescriptor desc = new PM_FieldDescriptor(RvTranslation.EMPTY, prop, this);
            RvPropertyEditor<T> ed = (RvPropertyEditor<T>)desc.getEditor();
            m_editors.add(ed);
        }
        // Copies the selection stored in the provider's list into the JList.
        list.setSelectedIndex(listP.getSelectedIndex());

        JScrollPane pane = new JScrollPane(list);
        pane.setBorder(BorderFactory.createTitledBorder(getTitle().toString()));
        return pane;
    }

    /***
     * Multiple editors cannot have a return value
     */
    @Override
    public PM_Helper.PropertyList<T> getValueFromGUI() {
        // Always throws, because the list is only displayed and never read back from the GUI.
        throw new UnsupportedOperationException();
    }

    @Override
    protected PM_Helper.PropertyList<T> getTypedValueFromProvider() {
        return (PM_Helper.PropertyList<T>)super.getValueDirectFromProvider();
    }


    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        // Row 2 paints m_editors.get(2), so the list must not have grown since createComponent.
        // The 1-pixel empty border keeps unselected rows the same size as the orange selected one.
        RvPropertyEditor<T> ed = m_editors.get(index);
        JComponent component = ed.getComponent();
        if (isSelected) {
            component.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 1));
        } else {
            component.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        }
        return component;
    }

    @Override
    protected void informGUI(PM_Helper.PropertyList<T> ptRealFromProvider) {
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Reports no properties of its own, even though it acts as the provider for the
        // sub-editors.
        return Stream.of();
    }
}
