/*
 * Wraps a list of selected elements so that the selection can act as a single property provider.
 * When the list is non-empty, the constructor reduces it to top-level groups and items whose
 * ancestors are not also selected. It then counts every element reached through them, notifies the
 * current app state of a selection change, and records the project shared by all selected
 * elements. Property reads return counts, while edits and editability checks are passed on to each
 * top-level item and group. The bounding-box method maps each top-level box into the shared
 * project's referential.
 */
package object.misc;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ISettable;
import properties.PropertyRW;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;

import util.RvMutable;
import util.components.ButtonFeatures;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;

/**
 * Wrapper class for a multi-element selection.
 */
public class RvDEMultiElements implements IRvPropertyProvider {
    /** Selected elements */
    protected final List<RvDEElement> m_selectedElements;
    /**
     * Top-level items plus every item found under a top-level group; because it is a set, adding
     * the same item again has no effect.
     */
    private Set<RvDEItem> m_impactedItems = new HashSet<>();
    /** Selected groups (roots) */
    protected List<RvDEItemGroup> m_orphanGroups = new ArrayList<>();
    /** Selected items */
    protected List<RvDEItem> m_orphanItems = new ArrayList<>();
    /**
     * Counts groups as well as items, for example one top-level item plus a group holding two
     * items gives 1 + 3 = 4.
     */
    private int m_impactedElementsNumber;
    /**
     * Stays null when the list is empty or when the elements belong to different projects.
     */
    private RvProject m_uniqueProject = null;

    public Set<RvDEItem> getImpactedItems() {
        return m_impactedItems;
    }

    public RvProject getUniqueProject() {
        return m_uniqueProject;
    }

    /**
     * @return all selected elements
     */
    public List<RvDEElement> getElements() {
        return m_selectedElements;
    }

    /**
     * @return all groups (roots)
     */
    public List<RvDEItemGroup> getOrphanGroups() {
        return m_orphanGroups;
    }

    /**
     * @return all selected items
     */
    public List<RvDEItem> getOrphanItems() {
        return m_orphanItems;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param elements the set of selected elements
     */
    public RvDEMultiElements(@NotNull final List<RvDEElement> elements) {
    	// The caller's list is kept by reference rather than copied.
    	m_selectedElements = elements;
        // With an empty list, every derived field keeps its default: empty lists, a zero count, a
        // null project and no app-state notification.
        if (!elements.isEmpty()) {
        	// Must run first, because counting the impacted elements reads the top-level lists
        	// that this call fills.
        	filterSubElements();
        	calculImpactedElements();
        	disableTranslationAndRotation();
        	computUniqueProject();
        }
    }
    
    
    private void computUniqueProject() {
    	m_uniqueProject = null;
    	if (m_selectedElements.size() == 0) {
    		return;
    	}
    	// Projects are compared by reference, so only the same project object counts as shared.
    	m_uniqueProject = m_selectedElements.get(0).getRelatedProject();
    	for (RvDEElement element : m_selectedElements) {
    		if (m_uniqueProject != element.getRelatedProject()) {
    			m_uniqueProject = null;
    			return;
    		}
    	}
    }
    
    /**
     * Calculate the bounding box of the selection, in the unique project's referential.
     * @return the bounding box
     */
    public RvBoundingBox computeUniqueProjectBoundingBox() {
    	// Boxes that are not valid are skipped, so if no element has a valid box the box is
    	// returned as constructed.
    	RvBoundingBox bb = new RvBoundingBox();
    	for (RvDEItem item : m_orphanItems) {
    		RvBoundingBox itemBB = item.getBoundingBox();
    		if (!RvBoundingBox.isValid(itemBB)) {
    			continue;
    		}
    		RvProject project = item.getRelatedProject();
			// Maps coordinates from the item's own project into the shared project before merging.
			Matrices.Mat4d matDataToDest = RvProjectManager.getTransitionMatrix(project, m_uniqueProject);
			RvBoundingBox bbInDest = itemBB.getTransformedBoundingBox(matDataToDest);
			bb.add(bbInDest);
    	}
    	for (RvDEItemGroup group : m_orphanGroups) {
    		RvBoundingBox childBB = group.getBoundingBox();
    		if (!RvBoundingBox.isValid(childBB)) {
    			continue;
    		}
    		RvProject project = group.getRelatedProject();
			Matrices.Mat4d matDataToDest = RvProjectManager.getTransitionMatrix(project, m_uniqueProject);
			RvBoundingBox bbInDest = childBB.getTransformedBoundingBox(matDataToDest);
			bb.add(bbInDest);
    	}
    	return bb;
    }

	private void disableTranslationAndRotation() {
		final RvAppState as = RvAppState.getCurrent();
		if (as != null) {
			// Sent with a null argument, and skipped entirely when there is no current app state.
			as.processChangeInApplication(RvAppState.OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
		}
	}

	private void calculImpactedElements() {
		m_impactedElementsNumber = m_orphanItems.size();
		m_impactedItems.addAll(m_orphanItems);
		
		for (RvDEItemGroup rvDEItemGroup : m_orphanGroups) {
			// Visits the group itself and all its descendants; each visit raises the count, but
			// only items are added to the set.
			rvDEItemGroup.getGroupStructureNode().forAllElementsRecursiveIncludingMe(element -> {
				m_impactedElementsNumber++;
				if (element instanceof RvDEItem item) {
					m_impactedItems.add(item);
				}
			});
		}
	}

	/**
	 * Tests if the element is impacted by this multi selection.
	 * 
	 * @param element the element
	 * @return true if the element is impacted, or false otherwise.
	 */
	public boolean isImpactedElement(@NotNull RvDEElement element) {
		// A mutable holder is needed because the lambda cannot assign a local variable; once it is
		// set, the remaining visits return early, but the walk still runs to the end.
		var included = new RvMutable.Boolean(false);
		if (element instanceof RvDEItem item) {
			// Quick check for top-level items; elements nested under selected groups are found by
			// the walks below.
			if (m_orphanItems.contains(item)) {
				return true;
			}
		}
		for (RvDEItemGroup rvDEItemGroup : m_orphanGroups) {
			rvDEItemGroup.getGroupStructureNode().forAllElementsRecursiveIncludingMe(elem -> {
				if (included.get()) {
					return;
				}
				if (elem == element) {
					included.set(true);
				}
			});
		}
		return included.get();
	}

	/**
	 * Splits the selected elements into orphan groups and items, without the elements that already had their parents in the list.
	 */
	protected void filterSubElements() {
		List<RvDEElement> filteredElements = m_selectedElements.stream().filter(el -> !this.contains(el.getParent())).toList();
		m_orphanGroups = filteredElements.stream().filter(group -> group instanceof RvDEItemGroup).map(RvDEItemGroup.class::cast).collect(Collectors.toCollection(ArrayList::new));
		m_orphanItems = filteredElements.stream().filter(group -> group instanceof RvDEItem).map(RvDEItem.class::cast).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Climbs the parent chain recursively and stops with false at a null node or the root.
	 */
	private boolean contains(RvDENode node) {
		if (node == null) {
			return false;
		}
		if (m_selectedElements.contains(node)) {
			return true;
		}
		if (node.getParent() != null) {
			return this.contains(node.getParent());
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Properties description for the element
	 */
	public static enum ElementsProperty implements IProperty {
		DELETE(TypeField.BOOLEAN),
		COUNTSELECTED(TypeField.STRING),
		COUNTIMPACTED(TypeField.STRING);

		private TypeField m_typeField;

		private ElementsProperty(final TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Implements IRvPropertyProvider
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	@NotNull
	public Stream<IProperty> getAllPropertiesStream() {
		// Returns an empty stream, so no property is listed here even though getValue answers
		// several.
		return Stream.of();
	}

	@Override
	public String contextDependentType() {
		return "Multiple Selection";
	}

	@Override
	public Object getValue(final IProperty property) {
		// A property that is not an ElementsProperty is answered only for TYPE_MS; every other
		// property gives null.
		ElementsProperty propNode = property.as(ElementsProperty.class);
		if (propNode == null) {
			RvDEBase.BaseProperty ePropNode = property.as(RvDEBase.BaseProperty.class);
			if (ePropNode == RvDEBase.BaseProperty.TYPE_MS) {
				return contextDependentType();
			}
		} else {
			switch (propNode) {
			case COUNTSELECTED:
				// Counts the raw selection, including nested elements that filtering removed, and
				// returns a number, while COUNTIMPACTED returns a string; DELETE falls to the
				// default branch and is logged.
				return m_selectedElements.size();
			case COUNTIMPACTED:
				return String.valueOf(m_impactedElementsNumber);
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + property + ")");
				break;
			}
		}
		return null;
	}

	public IProperty.EditableState getEditable() {
		return IProperty.EditableState.READ_ONLY;
	}

	@Override
	public IProperty.EditableState isPropertyEditable(final IProperty prop, Object context) {
		// Any PropertyRW is reported as enabled before any other check.
		PropertyRW<RvDEMultiElements, ButtonFeatures> propBase = prop.as(PropertyRW.class);
		if (propBase != null) {
			return IProperty.EditableState.ENABLED;
		}
		IProperty.EditableState editable = IProperty.EditableState.ENABLED;
		// Every ElementsProperty is reported as disabled.
		if (prop instanceof ElementsProperty elementsProp) {
			switch (elementsProp) {
			default:
				// Element properties cannot be edited
				return IProperty.EditableState.DISABLED;
			}
		}
		// Any other property is enabled only if no top-level item or group reports it as DISABLED;
		// other states such as READ_ONLY leave the result at ENABLED.
		for (RvDEItem item : m_orphanItems) {
			if (item.isPropertyEditable(prop, context) == IProperty.EditableState.DISABLED) {
				editable = IProperty.EditableState.DISABLED;
				break;
			}
		}
		if (editable == IProperty.EditableState.ENABLED) {
			for (RvDEItemGroup group : m_orphanGroups) {
				if (group.isPropertyEditable(prop, context) == IProperty.EditableState.DISABLED) {
					editable = IProperty.EditableState.DISABLED;
					break;
				}
			}
		}
		return editable;
	}

	@Override
	public final boolean setValue(final IProperty prop, final Object newValue, boolean bInformWorld) {
		boolean bOk = true;
		// A PropertyRW that is also ISettable is applied to this wrapper itself, and an exception
		// is logged and returns false; a PropertyRW without ISettable falls through to the loops
		// below.
		PropertyRW<RvDEMultiElements, ButtonFeatures> propBase = prop.as(PropertyRW.class);
		if (propBase != null) {
			try {
				ISettable<IRvPropertyProvider, Object> internalProp = prop.as(ISettable.class);
				if (internalProp != null) {
					return internalProp.setValue(this, newValue, bInformWorld);
				}
			}
			catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		// call the setValue on all sub-nodes
		for (RvDEItem item : m_orphanItems) {
			// Every item and group is attempted even after one fails, and the result is false if
			// any of them failed.
			if (!item.setValue(prop, newValue, bInformWorld)) {
				bOk = false;
			}
		}
		for (RvDEItemGroup group : m_orphanGroups) {
			if (!group.setValue(prop, newValue, bInformWorld)) {
				bOk = false;
			}
		}

		return bOk;
	}
	
	public boolean isLocked() {
		// Checks the raw selection, including nested elements, and returns true for the first
		// locked one.
		for (RvDEElement element : m_selectedElements) {
			if (element.isLocked()) {
				return true;
			}
		}
		return false;
	}
}
