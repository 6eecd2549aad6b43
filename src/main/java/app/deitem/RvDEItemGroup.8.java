package app.deitem;

import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.project.RvProject;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

import javafx.util.Pair;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;
import util.RvMetadataDefinitions;
import util.RvMutable;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

public class RvDEItemGroup extends RvDEElement implements IRvElement
{
	/**
	 * Manage share feature
	 */
	public enum SharedStatus
	{
		NONE,
		REMOVED,
		NEEDUPDATE,
		FILEOK,
		OK,
		OUTPENDING,
		INPENDING,
		INVALIDATED,
		INREFUSED,
		OUTREFUSED,
		OUTVALIDATED,
		CANCELED,
		ERROR
	}
	
	public enum GroupModificationDetail
	{
		name,
		comment,
		hyperlink,
		datelastmodified,
		metadataset,
		globally,
		capabilities
	}

	public enum GroupProperty implements IProperty
	{		
		PROPAGATE(TypeField.BOOLEAN),
		TRANPARENCY(TypeField.BOOLEAN),
		
		EXPORT(TypeField.BUTTON),
		SHARE(TypeField.BUTTON),

		LOCK(TypeField.BOOLEAN),
		LIST_ASSEMBLY(TypeField.PROVIDER_LIST),
		
		PIVOTS_DRAWN(TypeField.BOOLEAN);
		
		private TypeField m_typeField;
		
		private GroupProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() 
		{
			return m_typeField;
		}
	}



	public @Nullable Path getPathToMSZ()
	{
		// A shared group uses the path of its shared file first; otherwise the path comes from the "TransientData"
		SharedStatus status = getSharedStatusEnum();
		if (status != SharedStatus.NONE)	// SharedStatus == NONE for non shared groups
		{
			// A shared group with no shared-file metadata falls through to the transient-data path
			// below.
			String sFileShared = getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
			if (sFileShared != null)
			{
				return Paths.get(sFileShared);
			}
		}
		// Returns null when the project, its transient data manager or this group's transient data
		// is missing.
		RvProject proj = this.getRelatedProject();
		if (proj == null)
		{
			return null;
		}
		RvTransientDataManager man = proj.getTransientDataManager();
		if (man == null)
		{
			return null;
		}
		RvTransientData data = man.getRelatedTransientData(this);
		if (data == null)
		{
			return null;
		}

		return  data.getPathFull();
	}
	
	@Override
	public boolean canBeUsedInClashDetection()
	{
		// A mutable holder is used because the lambda cannot assign a local variable. An empty
		// group, or one where no nested item qualifies, yields false.
		RvMutable.Boolean bIsClashable = new RvMutable.Boolean(false);
		Consumer<RvDEItem> actionClashable = (item) ->
		{
			if (item.canBeUsedInClashDetection())
			{
				bIsClashable.set(true);
			}
		};
		// Visits every item, including those in nested groups, and does not stop at the first
		// clashable one.
		this.forAllItemsRecursive(actionClashable);
		return bIsClashable.get();
	}
	
	@Override
	public boolean canEditPivots()
	{
		return true;
	}

	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		if (RvDEItem.displayPivots == true)
		{
			drawPivotsOverlay(canvas, draw);
		}
	}
	

	/**
	 * Add pivots drawing for the group
	 * The drawing is only displayed if the group is selected and the mouse is not dragged.
	 */
	private void drawPivotsOverlay(@NotNull RvCanvas3D canvas, @NotNull Graphics2D draw)
	{
		if ((this.hasPivots() == false) || (this.nbPivots() == 0) || (this.isSelected() == false))
		{
			return;
		}
		Color colUserDefined = Color.DARK_GRAY;
		Color colLocked = Color.YELLOW;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		Color poigneeFillColor = colUserDefined;
		Composite fillComposite = RvDisplay3DManager.fillCompositeSelected;
		int size = 36;
		Color poigneeContourColor = Color.WHITE;

		// Nothing is drawn while the mouse is dragged.
		if (editContextManager.mouseIsDragged == false)
		{
			// Affichage de tous les pivots => pivots publics des items contenus dans le groupe 
			Pair<RvDEItem, RvPivot> currentPivot = this.getSelectedPublicItemPivot();
			List<Pair<RvDEItem, RvPivot>> publicPivots = this.getPublicItemPivots();
			boolean bIsSelected;
			if (RvUtil.isNullOrEmpty(publicPivots) == false)
			{
				for (Pair<RvDEItem, RvPivot> pivot : publicPivots)
				{
					// The item must be the same instance, while the pivot only needs to match via
					// isSameAs.
					if ((currentPivot != null) && (currentPivot.getKey() == pivot.getKey()) && currentPivot.getValue().isSameAs(pivot.getValue()))
					{
						bIsSelected = true;
					}
					else
					{
						bIsSelected = false;
					}
					RvPivot.TypePivot type = pivot.getValue().getType();
					Points.Point3f pivotInData = pivot.getValue().getPositionInDataSystem(pivot.getKey());
					// Pivots with no position in the data system are skipped.
					if (pivotInData != null)
					{
						RvPivot.drawOverlay(draw, canvas, pivotInData, this.getRelatedProject(), bIsSelected, type);
					}
				}
			}

			// Affichage du pivot structurel du group
			RvConfigurationManager currProps = this.getCurrentProperties();
			Points.Point3f pivotInData = this.getAbsolutePivotPosition(currProps);
			RvPivot.TypePivot type = RvPivot.TypePivot.STRUCTURE;
			// The structural pivot is drawn as selected only when no public item pivot is
			// selected, so at most one of them is highlighted.
			bIsSelected = (currentPivot == null);
			if (pivotInData != null)
			{
				RvPivot.drawOverlay(draw, canvas, pivotInData, this.getRelatedProject(), bIsSelected, type);
			}
		}
	}

}
