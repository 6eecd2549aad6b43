/*
 * Static helpers for the property panels. They pick an editor for a field descriptor, parse
 * field-definition strings into configuration managers, build and render field descriptors into a
 * bordered Mig panel, and split orphan items and groups between permanent deletion and the trash.
 * The plugged editor creator is shared static state, and createSimpleEditor consults it on every
 * call before its own type switch. The nested PropertyList pairs a list with a clamped selected
 * index, and ListAction is an immutable record of a list edit.
 */
package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.components.properties.RvPropertyComponent;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class PM_Helper {
	/**
	 * Set by plugEditorCreator. When non-null it is tried before the built-in switch, and a null
	 * result from it falls through to that switch.
	 */
	private static Function<PM_FieldDescriptor, RvPropertyEditor<?>>	s_pluggedEditorCreator	= null;
	/**
	 * Used by createPropertyPanel: a single full-width column, one component per row, no insets
	 * and an 8 px vertical gap between rows.
	 */
	public static final RvConstraints.Mig							MIG_PM					= new RvConstraints.Mig("fillx, wrap 1, ins 0, gapy 8", "[grow,fill]", "top");

	/**
	 * Replaces any earlier creator, and passing null brings back the built-in editors alone.
	 */
	public static void plugEditorCreator(Function<PM_FieldDescriptor, RvPropertyEditor<?>> editorCreator) {
		s_pluggedEditorCreator = editorCreator;
	}

	/**
	 * A null parent gives null. Otherwise the result is the global selection, whatever parent
	 * holds.
	 */
	private static RvDEItem getSafeSelectedItem(final RvPropertyComponent parent) {
		if (parent == null) {
			return null;
		} else {
			return RvSelectionManager.getSelectedItem();
		}
	}

	/**
	 * Ensures that a class overrides the given methods of an interface.
	 * 
	 * @param interfac the interface to check
	 * @param classProvider the implemented class that provide the implementation
	 * @param methodsToCheck the methods to consider
	 * @return true if all the checked methods of the interface are overridden by the child class
	 */
	public static <T> boolean ensureSubClassOverrides(final Class<T> interfac, final Class<? extends T> classProvider,
			final String... methodsToCheck) {
		// For every interface method whose name is in methodsToCheck, each overload is looked up
		// with the same parameter types on classProvider. Names that match no interface method are
		// ignored, so they leave the result true.
		try {
			final Method[] interfaceMethods = interfac.getMethods();
			for (final Method m : interfaceMethods) {
				final String name = m.getName();
				final Class[] params = m.getParameterTypes();

				for (final String nameToCheck : methodsToCheck) {
					if (name.equals(nameToCheck)) {
						// We found the method we have to override
						// now check that the method in the implemented class exists
						final Method childM = classProvider.getMethod(name, params);
						// now check the declaring class
						final Class<?> provider = childM.getDeclaringClass();
						final Class<?> declaring = m.getDeclaringClass();
						// Identical declaring classes mean the lookup resolved to the interface's
						// own method, so classProvider did not override it.
						if (provider == declaring) { return false; }
					}
				}
			}
			return true;

		} catch (NoSuchMethodException | SecurityException e) {
			// A method missing from classProvider raises NoSuchMethodException and counts as not
			// overridden.
			return false;
		}
	}

	/**
	 * Returns null for types the switch does not handle, so callers must cope with a missing
	 * editor.
	 */
	static RvPropertyEditor<?> createSimpleEditor(final PM_FieldDescriptor desc) {
		RvPropertyEditor<?> editor;
		final TypeField type = desc.getType();

		if (s_pluggedEditorCreator != null) {
			final RvPropertyEditor<?> editor2plug = s_pluggedEditorCreator.apply(desc);
			if (editor2plug != null) { return editor2plug; }
		}
		switch (type) {
		case LENGTH:
		case SURFACE:
		case VOLUME:
		case ANGLE:
		case TIME:
		case INTEGER:
		case SCALE:
		case PERCENTAGE:
		case PIPE_DIAM:
			PM_MeasurementDescriptor descMeasure;
			// Measurement types reuse desc when it already is a measurement descriptor. Otherwise
			// its caption, property, provider and constraints are copied into a new one.
			if (desc instanceof PM_MeasurementDescriptor) {
				descMeasure = (PM_MeasurementDescriptor) desc;
			} else {
				descMeasure = new PM_MeasurementDescriptor(desc.m_caption, desc.getProperty(), desc.getProvider(), desc.m_constraints);
			}
			editor = new RvMeasurementPropertyEditor(descMeasure);
			break;
		case POSITION3:
		case DISPLACEMENT3:
		case ANGLE3:
		case POSITION3_INVARIANT:
		case DISPLACEMENT3_INVARIANT:
		case ANGLE3_INVARIANT:
		case DISPLACEMENT3_LITERAL:
		case DISPLACEMENT2_LITERAL:
		case TUPLE2_LITERAL:
		case TUPLE2_INT:
			editor = new RvPointPropertyEditor(desc);
			break;
		case DIRECTION3:
		case DIRECTION3_INVARIANT:
			editor = new RvVectorPropertyEditor(desc, new ToolAxes(RvCartesianSystem.AxisIndex.W), null);
			break;
		case VERTEX_LIST:
			// The table types cast desc, so a descriptor that is not a PM_TableFieldDescriptor
			// throws ClassCastException here.
			editor = new RvVertexTablePropertyEditor((PM_TableFieldDescriptor) desc);
			break;
		case PROVIDER_LIST:
			editor = new RvAssemblyTablePropertyEditor((PM_TableFieldDescriptor) desc);
			break;
		case CAMPAIGN_LIST:
			editor = new RvCampaignTablePropertyEditor((PM_TableFieldDescriptor) desc);
			break;
		case GENERIC_LIST:
			editor = new RvMultipleEditor<>(desc);
			break;
		case MATRIX3:
		case MATRIX4:
			editor = new RvAxesPropertyEditor(desc);
			break;
		case STRING:
		case STRING_MULTILINE:
		case STRING_LOG:
		case HYPERPATH:
		case PATH:
		case FOLDER_PATH:
			editor = new RvLabelAndStringPropertyEditor(desc);
			break;
		case BOOLEAN:
			editor = new RvBooleanPropertyEditor(desc);
			break;
		case EMPTY:
			editor = new RvEmptyPropertyEditor(desc);
			break;
		default:
			Rvlog.logger.error("Missing Generic editor for " + desc.getProperty() + " " + type + " for "
					+ desc.getProvider().toString().getClass().getSimpleName());
			editor = null;
			break;
		}
		return editor;

	}

	/**
	 * Each string holds comma-separated tag:value pairs. For example, "field:pos, suffix:_p,
	 * header:Position, editable:true" stores (pos, _p, true) in fieldKeyManager, (pos, Position)
	 * in fieldNameManager, and appends pos to fieldOrderList. Unknown tags are ignored, and a
	 * repeated tag keeps its last value.
	 */
	public static void populateFieldManagers(final String[] theFields, final RvConfigurationManager fieldKeyManager,
			final RvConfigurationManager fieldNameManager, final List<String> fieldOrderList) {
		// All three outputs are cleared first, so they end up reflecting theFields alone.
		fieldKeyManager.removeAllConfigurationItems();
		fieldNameManager.removeAllConfigurationItems();
		fieldOrderList.clear();

		for (int i = 0; i < theFields.length; ++i) {
			String field = null;
			String compSuffix = null;
			String name = null;
			boolean bIsEditable = false;

			// Tabs are removed before splitting, and because entries are split on commas a value
			// cannot contain a comma.
			final String[] entries = theFields[i].replace("\t", "").trim().split(",");
			for (int j = 0; j < entries.length; ++j) {
				final String[] tagAndValue = entries[j].trim().split(":");
				if (tagAndValue.length < 2) {
					continue;
				}

				final String tag = tagAndValue[0].trim();
				final StringBuilder val = new StringBuilder(tagAndValue[1]);
				// Colons after the first are put back, so "field:a:b" yields the value "a:b".
				if (tagAndValue.length > 2) {
					for (int k = 2; k < tagAndValue.length; ++k) {
						val.append(":" + tagAndValue[k]);
					}
				}
				final String res = val.toString().trim();

				switch (tag) {
				case "field":
					field = res;
					break;

				case "suffix":
					compSuffix = res;
					break;

				case "header":
					name = res;
					break;

				case "editable":
					bIsEditable = "true".equalsIgnoreCase(res);
					break;
				}
			}

			// Entries missing any of field, suffix or header are skipped. editable defaults to
			// false when absent.
			if ((field == null) || (compSuffix == null) || (name == null)) {
				continue;
			}

			fieldKeyManager.setConfigurationItem(field, compSuffix, bIsEditable);
			fieldNameManager.setConfigurationItem(field, name);
			fieldOrderList.add(field);
		}
	}

	/**
	 * One field a property, in the given order, captioned by the key prefix followed by the property
	 * name; buttons get the descriptor of their type.
	 */
	public static List<IFieldDescriptor> createFields(final String sKeyPrefix, final IRvPropertyProvider provider, final IProperty... vProps) {
		final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		final List<IFieldDescriptor> vFields = new ArrayList<>();
		for (final IProperty prop : vProps) {
			// Buttons take their type's default descriptor and get no translated caption.
			if (prop.getTypeField() == TypeField.BUTTON) {
				vFields.add(TypeField.defaultDescriptor(prop, provider));
			} else {
				// With prefix "pm." and a property named WIDTH, the translation key is "pm.WIDTH".
				vFields.add(new PM_FieldDescriptor(new RvTranslation(sKeyPrefix + prop.name()), prop, provider, migLabel));
			}
		}
		return vFields;
	}

	public static JLabel createDefaultLabel(final String sCaption) {
		final JLabel label = new JLabel(sCaption);
		final Font font = label.getFont();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		// The font is fixed to plain Tahoma, one point smaller than the label's default size.
		label.setFont(new Font("Tahoma", Font.PLAIN, font.getSize() - 1));

		return label;
	}

	public static TextFeatures getDefaultMeasureFeatures() {
		return new TextFeatures(null, null, null, RvMeasureSpinner.class, Integer.valueOf(4), null);
	}

	/**
	 * When the descriptor renders nothing, a label naming the property is returned, so the panel
	 * always receives a component.
	 */
	public static JComponent render(final IFieldDescriptor desc) {
		final JComponent rendered = desc.render();
		if (rendered != null) { return rendered; }
		final String str = "missing renderer : " + desc.getProperty();
		Rvlog.logger.debug(str);
		return new JLabel(str);
	}

	public static JComponent createPropertyPanel(final IFieldDescriptor[] fields) {
		final JPanel panel = new JPanel();

		int margin = 5;
		// The etched line sits outside and the 5 px padding inside it.
		final EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);
		final EtchedBorder etchedBorder = new EtchedBorder();
		final CompoundBorder outer = new CompoundBorder(etchedBorder, emptyBorder);

		panel.setLayout(MIG_PM.construct());
		panel.setBorder(outer);
		panel.setOpaque(true);
		panel.setVisible(true);

		for (final IFieldDescriptor desc : fields) {
			// Null descriptors are skipped, leaving no gap in the layout.
			if (desc != null) {
				panel.add(render(desc));
			}
		}
		return panel;
	}

	/**
	 * Returns false on null lists or when any group deletion fails. Items that have transient data
	 * or are already in the recycle bin are deleted, and the rest go to the trash.
	 */
	public static boolean deleteIElements(final List<RvDEItem> orphanItems, final List<RvDEItemGroup> orphanGroups) {
		if ((orphanItems == null) || (orphanGroups == null)) { return false; }

		final List<RvDEItem> deleteItems = new ArrayList<>();
		final List<RvDEItem> moveToTrashItems = new ArrayList<>();
		final List<RvDEItemGroup> deleteGroups = new ArrayList<>();
		final List<RvDEItemGroup> moveToTrashGroups = new ArrayList<>();
		int deleteGroupsFinished = 0;

		for (final RvDEItem item : orphanItems) {
			if ((item.getRelatedTransientData() != null) || (item.isInRecycleBin())) {
				deleteItems.add(item);
			} else {
				moveToTrashItems.add(item);
			}
		}

		for (final RvDEItemGroup group : orphanGroups) {
			// A default group is neither deleted nor trashed itself. Its child groups and its
			// items are trashed instead.
			if (group.isDefaultGroup()) {
				final List<RvDEItemGroup> groupsOfOBJECTS = new ArrayList<>();
				group.forAllChildren(child -> groupsOfOBJECTS.add(child));
				moveToTrashGroups.addAll(groupsOfOBJECTS);
				moveToTrashItems.addAll(group.items());
			} else if ((group.relatedTransientData() != null) || (group.isInRecycleBin()) || (group.isSystemGroup())) {
				deleteGroups.add(group);
			} else {
				moveToTrashGroups.add(group);
			}
		}

		if (deleteItems.size() > 0) {
			// Permanent deletions run first: items, then groups.
			for (final RvDEItem item : deleteItems) {
				RvAppState.getCurrent().deleteItemSelection(item);
			}
		}
		if (deleteGroups.size() > 0) {
			for (final RvDEItemGroup group : deleteGroups) {
				if (RvAppState.getCurrent().callItemGroupDeletion(group, false, true)) {
					deleteGroupsFinished++;
				}
			}
		}
		// If any group deletion reports failure, the method stops before any trashing. Items
		// deleted above stay deleted.
		if (deleteGroupsFinished != deleteGroups.size()) { return false; }

		if (moveToTrashItems.size() > 0) {
			for (final RvDEItem item : moveToTrashItems) {
				RvAppState.getCurrent().moveItemToTrash(item);
			}
		}

		if (moveToTrashGroups.size() > 0) {
			for (final RvDEItemGroup group : moveToTrashGroups) {
				RvAppState.getCurrent().moveGroupToTrash(group);
			}
		}

		return true;
	}

	public static class PropertyList<T> extends ArrayList<T> {
		/**
		 * -1 means nothing is selected.
		 */
		private int m_iSelectedIndex = -1;

		public int getSelectedIndex() {
			return m_iSelectedIndex;
		}

		/**
		 * The value is clamped into range. With size 3, 7 becomes 2 and -5 becomes -1. On an empty
		 * list, size()-1 is -1, so any value becomes -1.
		 */
		public void setSelectedIndex(int iSel) {
			if (iSel < 0) {
				iSel = -1;
			} else if (iSel >= size()) {
				iSel = size() - 1;
			}
			m_iSelectedIndex = iSel;
		}

		public PropertyList() {
			// Empty
		}

		/**
		 * The given index is stored without clamping.
		 */
		public PropertyList(final List<T> list, final int index) {
			super(list);
			m_iSelectedIndex = index;
		}

		@Override
		public String toString() {
			// For example, "1: [a, b]".
			return m_iSelectedIndex + ": " + super.toString();
		}
	}

	/**
	 * Describes one list edit. When no index is given it defaults to -1.
	 */
	public static class ListAction {
		public enum TYPE {
			SELECT_INDEX, DELETE_ENTRY, ADD_ENTRY, FULL_LIST, INSERT_ENTRY
		}

		final TYPE		m_type;
		final Object	m_value;
		final int		m_iIndex;

		public ListAction(final TYPE type, final Object value, final int index) {
			m_type = type;
			m_value = value;
			m_iIndex = index;
		}

		public ListAction(final TYPE type, final Object value) {
			this(type, value, -1);
		}

		public TYPE type() {
			return m_type;
		}

		public Object value() {
			return m_value;
		}

		public int getIndex() {
			return m_iIndex;
		}
	}
}
