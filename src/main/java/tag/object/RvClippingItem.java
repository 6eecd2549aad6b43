/*
 * Models a clipping item that holds a reference item, kept in the inherited m_itemReference, and
 * registers it with the main campaign octree's default context under a clipping state. The static
 * factories build an instance through its (RvAppState, RvDEItem) constructor, which sets the
 * reference and clones the octree's exclusion volumes, then introduce it to a DE group. Loading
 * from text or binary rebuilds the transformation matrix and reference item, then
 * setFullyCreated(true) pushes the stored state to the octree through setStateSource. The ISOLATE,
 * EXCLUDE and IGNORE properties report that state as booleans.
 */
package tag.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.site.RvSiteStructure;

import demolition.RvClippingManager;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;

import lorranix.RegionContainer;

/**
 * Class used to represent an exclusion item (clipping)
 *
 */
public class RvClippingItem extends RvDEItemContainer
{
	/**
	 * Value that classId() reports for instances of this class and of subclasses that do not
	 * override classId().
	 */
	public static final int				classId					= 3427;

	//////////////////////////////////////////////////////////////////////////
	//// FIELDS //////////////////////////////////////////////////////////////

	protected RvClippingManager.ClippingState
										m_eSourceState			= RvClippingManager.ClippingState.NONE;

	/**
	 * Starts false and is what isDisplayedRefItem returns; while it is false, calculateInnerFields
	 * and setDrawnOnView switch the reference item off in every view.
	 */
	private boolean						m_displayReference		= false;
	/**
	 * Clones of the exclusion volumes present when the item was built from a source; stays null
	 * when there were none.
	 */
	protected List<RegionContainer>		m_refExclusionVolumes;

	/**
	 * Leaves the reference item unset, the exclusion volume list null and the state at NONE.
	 */
	public RvClippingItem()
	{
	}

	/** {@inheritDoc} */
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// The three ClippingProperty values come after every inherited property in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ClippingProperty.values()));
	}

	/**
	 * Creates a clipping item referencing the given source item
	 */
	public RvClippingItem(@Deprecated @Nullable final RvAppState appState, final @Nullable RvDEItem itemSource)
	{
		// A null source gives a null project, and the early return below then leaves the item
		// without a reference or exclusion volumes.
		super(appState, itemSource == null ? null : itemSource.getRelatedProject());

		if (itemSource == null)
			return;

		setReference(itemSource);

		// The exclusion volumes come from the default context of the source project's main
		// campaign octree; a missing octree or context yields null.
		RvPointCloudOctree mainCampaignOctree = itemSource == null ? null : itemSource.getRelatedProject().getMainCampaignOctree();

		final List<RegionContainer> exclusionVolumes = mainCampaignOctree == null || mainCampaignOctree.defaultContext() == null ? null
				: mainCampaignOctree.defaultContext().getExclusionVolumeList();
		setReferenceExclusionVolumes(exclusionVolumes);

	}

	@Override
	public int classId()
	{
		return classId;
	}

	protected final void setReferenceExclusionVolumes(final List<RegionContainer> exclusionVolumes)
	{
		// Reset first, so null or empty input leaves the field null rather than an empty list.
		m_refExclusionVolumes = null;
		if (!RvUtil.isNullOrEmpty(exclusionVolumes))
		{
			m_refExclusionVolumes = new ArrayList<>();
			for (final RegionContainer cont : exclusionVolumes)
			{
				final RvDEItem item = cont.getItem();
				// Containers without an item are skipped, so three containers with one null item
				// store two clones.
				if (item == null)
					continue;

				// Keep a clone of each exclusion volume, bound to a copy of its item
				final RvDEItem itemCopy = RvDE.copyItem(item, item.name());
				final RegionContainer contClone = cont.clone(itemCopy);
				m_refExclusionVolumes.add(contClone);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void instantiateInnerFieldsWithThisDescription(final List<String> lines, final RvSiteStructure siteStructure)
	{
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);

		// Cleared before parsing, so a description with no GEOMDESCRIPTION block leaves the item
		// without a reference.
		m_itemReference = null;
		// Matrix initialization
		Matrices.Mat4f mtx = RvMatrixTransformation.getIdentity4f();

		// Reference item description
		List<String> geomDescription = new ArrayList<>();
		boolean bInsideGeomDescription = false;
		for (final String line : lines)
		{
			// Each line is split on "::", and the first token is the tag that selects how the line
			// is handled.
			String[] tmpSplit = line.split("::");
			final String tag1 = tmpSplit[0];

			//////////// ITEM FIELDS //////////////////////////////

			if (bInsideGeomDescription)
			{
				// Lines between a GEOMDESCRIPTION line and GEOMDESCRIPTION_END are collected
				// verbatim, and the end marker builds the reference item from them.
				if ("GEOMDESCRIPTION_END".equals(tag1))
				{
					bInsideGeomDescription = false;
					// On construit l'item si tout s'est bien passe
					m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
					if (m_itemReference == null)
						Rvlog.logger.error("Error created NULL item from string");
					continue;
				}
				geomDescription.add(line);
				continue;
			}

			//////////// ATTRIBUTES //////////////////////////////

			switch (tag1)
			{
			// The marker line itself is not added to the collected description.
			case "GEOMDESCRIPTION":
				bInsideGeomDescription = true;
				break;

			// These four tags feed parts of a matrix that starts as identity, so tags missing from
			// the description keep the identity values.
			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			}
		}

		// The matrix is applied before calculateInnerFields so the recomputed fields use it, and
		// setFullyCreated(true) then registers the parsed reference with the octree.
		setTransformationMatrix_DUM(mtx);

		calculateInnerFields();
		setFullyCreated(true);
	}

	/** {@inheritDoc} */
	@Override
	public void setFullyCreated(final boolean val)
	{
		super.setFullyCreated(val);
		// Re-applies the current state, which pushes the reference item to the octree context now
		// that the item is complete.
		if (val)
			setStateSource(getStateSource());
	}

	/** {@inheritDoc} */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(final RvEditContextManager editContextManager, final RvCanvas3D srcCanvas)
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Points.Point3f getCopyVertex(final int i, final boolean bInLocalSystem)
	{
		// The item exposes no vertices of its own, matching nbVertices returning 0.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public int nbVertices()
	{
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public String type()
	{
		return "Clipping Item";
	}

	protected RvClippingManager.ClippingState getStateSource()
	{
		return m_eSourceState;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDisplayedRefItem()
	{
		return m_displayReference;
	}

	/** {@inheritDoc} */
	@Override
	public int nbPoints3DHR()
	{
		// These four counts delegate to the reference item and are 0 when there is none.
		return m_itemReference == null ? 0 : m_itemReference.nbPoints3DHR();
	}

	/** {@inheritDoc} */
	@Override
	public int nbTriangles3DHR()
	{
		return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DHR();
	}

	/** {@inheritDoc} */
	@Override
	public int nbPoints3DInShape()
	{
		return m_itemReference == null ? 0 : m_itemReference.nbPoints3DInShape();
	}

	/** {@inheritDoc} */
	@Override
	public int nbTriangles3DInShape()
	{
		return m_itemReference == null ? 0 : m_itemReference.nbTriangles3DInShape();
	}

	/** {@inheritDoc} */
	@Override
	public void writeBinarySpecificData(final @NotNull WriteBinaryParameters params)
	{
		// Written layout: transformation matrix, transparency as a float, a boolean telling
		// whether a reference follows, then the reference item; readBinarySpecificData reads the
		// same order. Exceptions are logged and not rethrown.
		try
		{
			//Write transformation matrix
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), params.getDataOut(), params.getVersionId(), params.getFormat());

			params.getDataOut().writeFloat(overridenTransparency());

			params.getDataOut().writeBoolean(m_itemReference != null);
			if (m_itemReference != null)
				m_itemReference.writeBinary(params);
		}
		catch (final Exception e)
		{
			Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(final DataInputStream dis, final String versionId, final String format)
	{
		Matrices.Mat4f mtx = null;
		try
		{
			// Read the matrix transformation then set it to this item
			mtx = RvMatrixTransformation.readBinary(dis, false);
			if (mtx != null)
				setTransformationMatrix_DUM(mtx);

			setOverriddenTransparency(dis.readFloat(), false);

			m_itemReference = null;
			// The reference item takes this item's basis color and computes its own inner fields
			// before this item computes its fields.
			if (dis.readBoolean())
			{
				m_itemReference = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);
				m_itemReference.setOverrideColor(getBasisColor(), false, false);
				m_itemReference.calculateInnerFields();
			}

			calculateInnerFields();
			setFullyCreated(true);
		}
		catch (final Exception e)
		{
			Rvlog.logger.error("Error occured while reading binary of RFItem : " + e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			// Any exception during reading makes the method return false; a complete read returns
			// true.
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public RvPrimIndexedMesh getMesh(final boolean bWithTexture, final boolean bUsingPanoForTextures, final double precisionTexture,
			final int maxTextureSizeAllowed, final double searchHalfThickness, final boolean withTransparency, final boolean colored)
	{
		return null;
	}

	@Override
	public boolean canProvideMesh()
	{
		return false;
	}

	//////////////////////////////////////////////////////////////////////////
	//// STATIC METHOD ///////////////////////////////////////////////////////

	/**
	 * Create a clipping item from the {@link RvDEItem} and add it to the DE
	 *
	 * @param itemSource
	 *            {@link RvDEItem} from which the clipping item is built
	 */
	@Nullable
	public static <C extends RvClippingItem> C createFromAndAddToDE(final @Nullable RvDEItem itemSource, final @Nullable Class<C> clz)
	{
		// Returns null when the source, the class or the source's DE is missing.
		if (itemSource == null || clz == null || itemSource.getRelatedDE() == null)
			return null;

		// Retrieve the target group
		// Check if the active group is locked, if so: put in default group
		RvDEItemGroup grp = itemSource.getRelatedDE().getActiveGroup(true);
		// A missing or locked active group falls back to the DE's default group; with no group at
		// all nothing is created.
		if (grp == null || grp.isLocked())
			grp = itemSource.getRelatedDE().getDefaultGroup();
		if (grp == null)
			return null;

		// The clipping item is built from a copy that gets an id in the DE; if the source's name()
		// and getName() both return "Wall", the copy is "Wall Reference2" and the clipping item
		// "Wall Clipping".
		final RvDEItem itemRefClone = RvDE.copyItem(itemSource, itemSource.name() + " Reference2");
		itemSource.getRelatedDE().setIdToItem(itemRefClone, true);
		// Create the name and the clipping item
		final String name = itemSource.getName() + " Clipping";
		final C itemClipping = createFromAndAddToDE(itemRefClone, clz, name, grp);

		// The source item is hidden once its clipping item exists.
		itemSource.setDrawnAll(false, true);

		// Add clipping item to selection
		RvSelectionManager.getCurrent().selectElement(itemClipping);

		return itemClipping;
	}

	/**
	 * Main method to create a clipping item and add it to the given group
	 */
	public static <C extends RvClippingItem> C createFromAndAddToDE(final RvDEItem itemSource, final Class<C> clz, final String name, final RvDEItemGroup grp)
	{
		// Returns null when reflective construction fails, before the item reaches any group.
		final C itemClipping = createFrom(itemSource, clz);
		if (itemClipping == null)
			return itemClipping;

		itemClipping.name(name, false);
		// The new item is drawn in the 3D view only, not in the POV or map views, and the world is
		// informed.
		final boolean bDraw3D = true;
		final boolean bDrawPOV = false;
		final boolean bDrawMap = false;
		final boolean bInformWorld = true;

		itemClipping.introduceToDE(grp, null, bDraw3D, bDrawPOV, bDrawMap, bInformWorld);

		// createFrom already made both calls before the item joined the group; they are repeated
		// after introduceToDE.
		itemClipping.doneCreating_DUM();
		itemClipping.makeShapeObsolete();

		// Inform the group structure that the item was added
		Rvlog.logger.debug("Reference item BB \t= " + itemSource.getBoundingBox());
		Rvlog.logger.debug("New item BB \t\t= " + itemClipping.getBoundingBox());
		// Fires ITEM_ADDED on the group's structure node with the new item.
		grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, itemClipping);

		return itemClipping;
	}

	@Nullable
	public static <C extends RvClippingItem> C createFrom(final RvDEItem itemSource, final Class<C> clz)
	{
		// Create the clipping item
		C newItem;
		try
		{
			// Needs a public (RvAppState, RvDEItem) constructor on clz; without one the exception
			// is caught, logged and null returned. The current app state is passed in.
			final Constructor<C> cons = clz.getConstructor(RvAppState.class, RvDEItem.class);
			newItem = cons.newInstance(RvAppState.getCurrent(), itemSource);
			newItem.doneCreating_DUM();
			newItem.makeShapeObsolete();
		}
		catch (final Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}

		return newItem;
	}

	//////////////////////////////////////////////////////////////////////////
	//// INNER FIELDS ////////////////////////////////////////////////////////

	/** Re-calculate the inner fields and the visibility of the reference item */
	@Override
	public void calculateInnerFields()
	{
		super.calculateInnerFields();

		// The reference is shown in a view only when isDisplayedRefItem is true and this item is
		// shown in that view.
		if (m_itemReference != null)
		{
			m_itemReference.setDrawnOn3DView(isDisplayedRefItem() && isDrawnOn3DView(), false);
			m_itemReference.setDrawnOnTopView(isDisplayedRefItem() && isDrawnOnTopView(), false);
			m_itemReference.setDrawnOnPovView(isDisplayedRefItem() && isDrawnOnPovView(), false);
		}
	}

	@Override
	public void setDrawnOnView(final @NotNull RvDEElement.ElementProperty eProp, final boolean val, final boolean bFireEvent)
	{
		super.setDrawnOnView(eProp, val, bFireEvent);

		if (m_itemReference == null)
			return;

		// DRAWN maps to the reference's POV view, DRAWN_IN_3D to its 3D view and DRAWN_IN_MAP to
		// its top view; other properties leave the reference unchanged.
		switch (eProp)
		{
		case DRAWN:
			m_itemReference.setDrawnOnPovView(isDisplayedRefItem() && isDrawnOnPovView(), bFireEvent);
			break;
		case DRAWN_IN_3D:
			m_itemReference.setDrawnOn3DView(isDisplayedRefItem() && isDrawnOn3DView(), bFireEvent);
			break;
		case DRAWN_IN_MAP:
			m_itemReference.setDrawnOnTopView(isDisplayedRefItem() && isDrawnOnTopView(), bFireEvent);
			break;
		default:
			break;
		}
	}

	/** Resets the clipping state, then clears the item */
	@Override
	public void clear(final boolean bUpdateModelOctree)
	{
		// The NONE state reaches the octree context before super.clear runs.
		setStateSource(RvClippingManager.ClippingState.NONE);
		super.clear(bUpdateModelOctree);
	}

	/**
	 * Place cet item en tant que cause directe de la disparition du point cloud sous sa forme étendue
	 */
	public boolean setStateSource(final RvClippingManager.ClippingState eState)
	{
		// The state is stored even without an octree context, in which case false is returned;
		// otherwise the result of addVolumeClipping for the reference item is returned.
		m_eSourceState = eState;
		final RvOctreeContext contextOctMain = getContextMain();
		if (contextOctMain == null)
			return false;
		return contextOctMain.addVolumeClipping(m_itemReference, m_eSourceState);
	}

	@Nullable
	public RvOctreeContext getContextMain()
	{
		// Null when there is no project, no main campaign octree or no default context.
		final RvPointCloudOctree octMain = getRelatedProject() != null ? getRelatedProject().getMainCampaignOctree() : null;
		return octMain != null ? octMain.defaultContext() : null;
	}

	//////////////////////////////////////////////////////////////////////////
	//// OVERLOADS ///////////////////////////////////////////////////////////

	/** {@inheritDoc} */
	@Override
	public IProperty.EditableState isPropertyEditable(final IProperty prop, final Object context)
	{
		final ClippingProperty propClip = prop.as(ClippingProperty.class);
		if (propClip != null)
		{
			// The three clipping properties are read-only while the item is locked and enabled
			// otherwise; other properties follow the parent's rules.
			switch (propClip)
			{
			case ISOLATE:
			case EXCLUDE:
			case IGNORE:
				return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
			}
		}

		return super.isPropertyEditable(prop, context);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean setValueDirect(final IProperty prop, final Object newValue, final boolean bFireEvents)
	{
		final ClippingProperty propClip = prop.as(ClippingProperty.class);
		if (propClip == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		// Read before the switch so compileAndInformWorld receives the value held before this
		// call.
		Object oldValue = getValue(prop);
		boolean bChanged = false;

		switch (propClip)
		{
		case ISOLATE:
			bChanged = true;
			break;
		case EXCLUDE:
			bChanged = true;
			break;
		case IGNORE:
			bChanged = true;
			break;
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			break;
		}

		if (bChanged)
			compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);

		// True for each of the three clipping properties.
		return bChanged;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("incomplete-switch")
	@Override
	public Object getValue(final IProperty prop)
	{
		final ClippingProperty propClip = prop.as(ClippingProperty.class);
		if (propClip == null) return super.getValue(prop);

		// Each property is true only when the state matches: ISOLATE for ISOLATE, EXCLUDE for
		// EXCLUDE, IGNORE for NONE. With state EXCLUDE, only EXCLUDE reads true.
		switch (propClip)
		{
		case ISOLATE:
			if (getStateSource() == RvClippingManager.ClippingState.ISOLATE)
				return true;
			return false;
		case EXCLUDE:
			if (getStateSource() == RvClippingManager.ClippingState.EXCLUDE)
				return true;
			return false;
		case IGNORE:
			if (getStateSource() == RvClippingManager.ClippingState.NONE)
				return true;
			return false;
		}
		// Every current enum value returns above, so this is reached only for a value the switch
		// does not handle.
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}

	//////////////////////////////////////////////////////////////////////////
	//// OPENCL  /////////////////////////////////////////////////////////////

	/** {@inheritDoc} */
	@Override
	public boolean isCapableOCL()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canClip()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canConstruct()
	{
		// True only in editor mode of the current app state, and false when there is no current
		// app state.
		return RvAppState.ifCurrent(appState -> appState.getEditorMode(), Boolean.FALSE);
	}

	/** {@inheritDoc} */
	@Override
	public boolean canDemolish()
	{
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getItemSizeInnerOCL()
	{
		// Three floats per item, matching what serializeInnerOCL writes.
		return 3;
	}

	@Override
	public boolean serializeInnerOCL(final ByteBuffer buffer)
	{
		// Half extents of the inner bounding box in X, Z, Y order: a box 4 long in X, 2 in Y and 6
		// in Z writes 2, 3, 1. The buffer needs 12 bytes free.
		buffer.putFloat((float) m_innerBB.lengthX() / 2).putFloat((float) m_innerBB.lengthZ() / 2).putFloat((float) m_innerBB.lengthY() / 2);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean needOptimisationOCL()
	{
		return true;
	}

	/**
	 * Boolean properties that expose the clipping state through getValue and are gated by
	 * isPropertyEditable.
	 */
	public static enum ClippingProperty implements IProperty
	{
		ISOLATE(TypeField.BOOLEAN), //
		EXCLUDE(TypeField.BOOLEAN), //
		IGNORE(TypeField.BOOLEAN), //

		;

		private TypeField m_typeField;

		ClippingProperty(final TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}
}
