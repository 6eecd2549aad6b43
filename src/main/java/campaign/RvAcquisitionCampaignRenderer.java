package campaign;

import app.appstate.RvAppState;

import tuples.Col3f;

/**
 * How the points of an acquisition campaign are coloured: a palette by elevation (colour i from
 * threshold i on) and a contrast that dims points by their height difference.
 */
public class RvAcquisitionCampaignRenderer
{
	private Col3f[] m_colPalette = new Col3f[0];
	private float[] m_elevationThresholds = new float[0];
	private float m_deltaZThresholdMin;
	private float m_deltaZThresholdMax;
	private float m_attenuationFactorMin = 1f;
	private float m_attenuationFactorMax = 1f;

	/**
	 * @param bUpdateViews
	 *            redraw the 3D views with the new colours
	 */
	public void setColorGrid(Col3f[] colPalette, float[] elevationThresholds, boolean bUpdateViews)
	{
		m_colPalette = colPalette.clone();
		m_elevationThresholds = elevationThresholds.clone();
		updateViews(bUpdateViews);
	}

	/**
	 * Height differences from deltaZThresholdMin to deltaZThresholdMax dim the points from
	 * attenuationFactorMin to attenuationFactorMax.
	 */
	public void setContrastParameters(float deltaZThresholdMin, float deltaZThresholdMax, float attenuationFactorMin, float attenuationFactorMax, boolean bUpdateViews)
	{
		m_deltaZThresholdMin = deltaZThresholdMin;
		m_deltaZThresholdMax = deltaZThresholdMax;
		m_attenuationFactorMin = attenuationFactorMin;
		m_attenuationFactorMax = attenuationFactorMax;
		updateViews(bUpdateViews);
	}

	private void updateViews(boolean bUpdateViews)
	{
		if (bUpdateViews)
		{
			RvAppState.ifCurrent(appState -> appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null));
		}
	}
}
