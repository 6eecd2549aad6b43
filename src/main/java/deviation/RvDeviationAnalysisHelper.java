/*
 * Runs deviation analysis on one item or on the eligible items of a group, and reports progress to
 * an optional task. Group items can be fused into one envelope mesh that is analysed once, or
 * analysed one by one with the progress range split evenly between them.
 * createDeviationAnalysisTask wraps doDeviationAnalysis in a background task that shows the main
 * progress bar, routes its cancel button to the task and finishes at 100 percent.
 */
package deviation;

import app.appstate.RvAppState;
import app.appstate.RvFunctionPOC;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import notifications.NullNotification;

import object.obj3d.volumes.RvMeshItem;

import tasks.RvTask;

import util.RvMutable;
import util.RvTranslation;
import util.components.RvProgressBar;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RvDeviationAnalysisHelper
{
	public RvDeviationAnalysisHelper()
	{
		super();
	}

	public static void doDeviationAnalysis(RvDEElement elem, boolean bCompacted, float voxelSize, double deviationTolerance, double deviationLimit,
			RvTask task, float progressRange, boolean bFireEvent)
	{
		RvProgressBar progressBar = task != null ? task.getProgressBar() : null;
		// Per-item updates add to this baseline, so progress continues from where the task already
		// was.
		int progressAtStart = task != null ? task.getTaskProgress() : 0;

		// A mutable holder is needed because the lambda below cannot reassign a local variable.
		RvMutable.Int nbCompatibleItems = new RvMutable.Int();

		if (elem instanceof RvDEItemGroup group)
		{
			// Counts the items that are neither point-like nor deviation results, the same filter
			// the per-item branch applies, so the count matches the items that are analysed.
			group.forAllItemsRecursive((item) -> {
				if (item.isDeviationAnalysisResult() == false
						&& item.isPointLike() == false)
				{
					nbCompatibleItems.increment();
				}
			});

			int nbItems = nbCompatibleItems.get();
			if (nbItems > 0)
			{
				// Compacted mode fuses the whole group into one mesh and analyses only its
				// envelope, passing the task and the full progress range down to that single call.
				if (bCompacted == true)
				{
					if (RvProgressBar.isActionCancelled(progressBar))
					{
						return;
					}

					RvMeshItem fusion = null;

					try
					{
						// A failure is printed and leaves fusion null, so nothing is analysed.
						fusion = RvFunctionPOC.createFusionMesh(group, null, true, false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if (RvProgressBar.isActionCancelled(progressBar))
					{
						return;
					}

					if (fusion != null)
					{
						RvMeshItem wetFaces = RvFunctionPOC.getEnvelope(fusion.getPrimitive(), NullNotification.NULL);

						if (wetFaces != null)
						{
							wetFaces.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit, task, progressRange, bFireEvent);
						}
					}
				}
				else
				{
					// For example, a range of 100 over 4 items gives 25 per item, so starting from
					// 10 the task reads 85 after the third item.
					float fProgressPerItem = progressRange / (float) nbItems;
					RvMutable.Int currItemsProcessed = new RvMutable.Int();

					group.forAllItemsRecursive((item) -> {
						// Returning leaves only the lambda call for this item; the traversal goes
						// on, but each remaining item is skipped.
						if (RvProgressBar.isActionCancelled(progressBar))
						{
							return;
						}

						if (item.isPointLike() == false
								&& item.isDeviationAnalysisResult() == false)
						{
							// No task and a zero range are passed so the item does not move the
							// bar itself; progress is set here instead.
							item.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit, null, 0.0, bFireEvent);
							currItemsProcessed.increment();

							if (task != null)
							{
								task.setPercent((float) progressAtStart + (float) currItemsProcessed.get() * fProgressPerItem);
							}
						}
					});
				}
			}
		}
		else
		{
			if (RvProgressBar.isActionCancelled(progressBar))
			{
				return;
			}

			// Any element that is not a group is taken to be an RvDEItem; any other type throws
			// ClassCastException here.
			RvDEItem item = (RvDEItem) elem;

			if (item.isPointLike() == false
					&& item.isDeviationAnalysisResult() == false)
			{
				item.doDeviationAnalysis(voxelSize, deviationTolerance, deviationLimit, task, progressRange, bFireEvent);
			}

			if (task != null)
			{
				// The range end is reached even when the item was skipped by the filter.
				task.setPercent(progressAtStart + progressRange);
			}
		}
	}

	public static RvTask createDeviationAnalysisTask(RvDEElement elem, boolean bCompacted, float precision, double deviationTolerance,
			double deviationLimit)
	{
		RvAppState appState = RvAppState.getCurrent();
		// Without a current app state the task has no progress bar, so no cancel action is
		// installed.
		final RvTask task = new RvTask(appState != null ? appState.mainProgressBar() : null)
		{
			@SuppressWarnings("null")
			@Override
			public Integer doInBackground()
			{
				super.doInBackground();

				int progress = 0;
				publish(progress);

				if (m_progressBar != null)
				{
					m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString("RvDeviationAnalysisHelper.ttc.progressAnalysis"), 0);
					final RvTask thisTask = this;
					Action action = new AbstractAction("")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							thisTask.cancel(true);
						}
					};
					m_progressBar.setCancelAction(action);
				}

				try
				{
					// The analysis gets the full 0 to 100 range of this task.
					doDeviationAnalysis(elem, bCompacted, precision, deviationTolerance, deviationLimit, this, 100.0f, true);
				}
				catch (Exception e)
				{
					// Exceptions are printed rather than rethrown so the bar is still set to 100
					// and hidden below.
					e.printStackTrace();
				}

				progress = 100;
				setPercent(Math.min(progress, 100));
				publish(Math.min(progress, 100));

				if (m_progressBar != null)
				{
					m_progressBar.setMyComponentsVisible(false);
				}

				return null;
			}
		};

		return task;
	}

}
