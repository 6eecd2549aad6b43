/*
 * Wraps a region in a container that carries a clipping state and a distance threshold, and turns
 * them into a filter over spatial index records. asPredicate picks either the parent's region test
 * or a distance test around the item, then keeps it as is, negates it or drops it according to the
 * state. serialize reads or writes the same two fields through a configuration manager keyed by
 * getMetaKey. clone and copyFrom carry both fields over alongside the parent's data.
 */
package demolition;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;

import io.project.IRvProject;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import rv3D.NotNull;

import util.indexation.IRvSpatialIndexingRecord;
import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

public class ClippingContainer extends RegionContainer
{
	protected float							m_fThreshold;
	protected RvClippingManager.ClippingState	m_eState;
	
	public ClippingContainer(@NotNull RvDEItem item)
	{
		this(item, item.getRelatedProject());
	}
	public ClippingContainer(@NotNull RvDEItem item,
							 RvClippingManager.ClippingState eState)
	{
		this(item, item.getRelatedProject(), eState);
	}
	
	public ClippingContainer(@NotNull RvDEItem item, float distance)
	{
		// A non-zero distance always comes with the ISOLATE state.
		this(item, item.getRelatedProject(), RvClippingManager.ClippingState.ISOLATE, distance);
	}
	
	public ClippingContainer(@NotNull IRvRegion vol, @NotNull IRvProject project)
	{
		this(vol, project, RvClippingManager.ClippingState.ISOLATE);
	}

	public ClippingContainer(@NotNull IRvRegion vol,
							 @NotNull IRvProject project,
							 RvClippingManager.ClippingState eState)
	{
		// A threshold of 0 makes asPredicate fall back to the parent's region predicate.
		this(vol, project, eState, 0.f);
	}
	
	public ClippingContainer(@NotNull IRvRegion vol,
							 @NotNull IRvProject project,
							 RvClippingManager.ClippingState eState,
							 float fThreshold)
	{
		super(vol, project);
		
		m_eState = eState;
		m_fThreshold = fThreshold;
	}

	public float getfThreshold() {
		return m_fThreshold;
	}

	public void setfThreshold(float fThreshold) {
		this.m_fThreshold = fThreshold;
	}
	
	/**
	 * Get the distance threshold for adoptable points
	 */
	public float getThreshold()
	{
		return m_fThreshold;
	}

	@Override
	public boolean isIsolated()
	{
		if (m_eState == RvClippingManager.ClippingState.ISOLATE)
			return true;
		
		return false;
	}
	
	public void setState(RvClippingManager.ClippingState eState)
	{
		m_eState = eState;
	}

	public RvClippingManager.ClippingState getState() { return m_eState; }
	
	@Override
	public RegionContainer clone(IRvRegion withThisRegion)
	{
		// Only the region changes; project, state and threshold are reused.
		return new ClippingContainer(withThisRegion, m_project, m_eState, m_fThreshold);
	}

	@Override
	public Predicate<IRvSpatialIndexingRecord> asPredicate()
	{
		Predicate<IRvSpatialIndexingRecord> pred = null;
		// Exact float comparison: any non-zero threshold, even a tiny one, switches to the
		// distance test.
		if (m_fThreshold == 0.f)
			pred = super.asPredicate();
		else	// accept records within the threshold distance of the item
		{
			pred = new Predicate<IRvSpatialIndexingRecord>() 
			{
				@Override
				public boolean test(IRvSpatialIndexingRecord rec) 
				{
					return ClippingContainer.this.getItem().withinDistance_raw(rec.getCoordsD(), m_fThreshold);
				}
			};
		}
		
		// EXCLUDE keeps records outside the region or distance, ISOLATE keeps those inside, and
		// NONE yields null, so callers must handle a null predicate.
		switch (getState())
		{
		case EXCLUDE:
			return pred.negate();

		case ISOLATE:
			return pred;
			
		case NONE:
		default:
			break;
		}
		return null;
	}
	
	@Override
	protected String serialize(boolean bWrite) 
	{
		// Regions that are not DE items have nothing stored and serialize to an empty string.
		if (!(getRegion() instanceof RvDEItem))
			return "";
		RvConfigurationManager paramMgr = RvClippingManager.getDEParams((RvDEItem)getRegion(), getMetaKey());
		if (!bWrite)
		{
			// Read mode starts from these defaults, so keys absent from the stored parameters keep
			// 0.3 and ISOLATE.
			m_fThreshold = 0.3f;
			m_eState = RvClippingManager.ClippingState.ISOLATE;
		}
		
		if (bWrite || paramMgr != null)
		{
			if (bWrite)
			{
				// Write mode builds a fresh manager whose two empty entries the loop below fills
				// in.
				paramMgr = new RvConfigurationManager();
				paramMgr.setConfigurationItem("isolated", "");
				paramMgr.setConfigurationItem("threshold", "");
			}
			
			Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
			for (Map.Entry<Object, Object> entry : set)
			{
				String tag = (String) entry.getKey();
				String valStr = (String) entry.getValue();
				// Keys are matched lowercased; unknown keys are skipped.
				switch (tag.toLowerCase())
				{
				case "threshold":
					if (!bWrite)
						m_fThreshold = Float.parseFloat(valStr);
					else
						entry.setValue(Float.toString(m_fThreshold));
					break;
				case "isolated":
					// The state is stored as its enum ordinal, so reordering the enum constants
					// changes what stored values mean.
					if (!bWrite)
						m_eState = RvClippingManager.ClippingState.values()[Integer.parseInt(valStr)];
					else
						entry.setValue(Integer.toString(m_eState.ordinal()));
					break;
				default:
				}
			} 
		}

		return RvDEItemHelper.concatItemParameters(paramMgr);
	}

	@Override
	public String getMetaKey() 
	{	return "KEY_VOLUME_CLIPPING";
	}

	@Override
	public String getState(String sIndex)
	{
		return m_eState.getName();
	}
	
	@Override
	public boolean isParticipating() 
	{
		// Every state except NONE takes part in clipping.
		if (m_eState != RvClippingManager.ClippingState.NONE)
			return true;
		
		return false;
	}

	public RvClippingManager.ClippingState getClipping()
	{ return m_eState;
	}

	@Override
	protected boolean copyFrom(RegionContainer src)
	{
		if (!super.copyFrom(src))
			return false;
		
		// When the source is not a ClippingContainer, the parent's fields have already been copied
		// but false is returned.
		if (src instanceof ClippingContainer e)
		{
		this.m_fThreshold = e.m_fThreshold;
		this.m_eState = e.m_eState;
		return true;
	}
	return false;
}
}
