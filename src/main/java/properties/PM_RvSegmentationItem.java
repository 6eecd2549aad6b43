/*
 * Builds the property panel for segmentation items. It shows four point-cloud fields, then the
 * inherited item fields, then a row of extract, import and clear buttons. Each button action
 * captures the item and calls the matching method here. Import may first ask whether to clear an
 * attached cloud, then asks for a file. It then loads the cloud inside a background task that
 * reports to the main progress bar.
 */
package properties;

import app.appstate.RvAppState;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import tag.object.RvSegmentationItem;

import tasks.RvTask;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.gen.RvUtil;

public class PM_RvSegmentationItem extends PM_RvDEItem {

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();

		final RvConstraints.Mig migButton = null;
		final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		final RvConstraints.Mig migButtonGroup = RvUtilComponent.getSideBySide();
		// This method expects an RvSegmentationItem provider; the cast fails for any other type.
		// The three button actions capture the cast item.
		final RvSegmentationItem item = (RvSegmentationItem) provider;

		subs.add(new PM_FieldDescriptor(new RvTranslation("RvSegmentationItem.ttc.hideSourcePoints"), RvSegmentationItem.SegmentationProperty.HIDE_SOURCE_POINTS, provider));
		subs.add(new PM_FieldDescriptor(new RvTranslation("RvSegmentationItem.ttc.preferImported"), RvSegmentationItem.SegmentationProperty.PREFER_IMPORTED, provider));
		subs.add(new PM_FieldDescriptor(new RvTranslation("RvSegmentationItem.ttc.importedFile"), RvSegmentationItem.SegmentationProperty.IMPORTED_FILE, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.pointcloudNum"), RvSegmentationItem.SegmentationProperty.NUM_POINTS, provider, migLabel));

		final Action actExport = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(final ActionEvent e) { PM_RvSegmentationItem.this.exportCloud(item); }
		};
		final ButtonFeatures ftExport = new ButtonFeatures(new RvTranslation("PM_RvDEItem.ttc.pointcloudExtract"), (RvTranslation)null, (String)null, (String)null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor)null, (String)null, actExport);

		final Action actImport = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(final ActionEvent e) { PM_RvSegmentationItem.this.importCloud(item); }
		};
		final ButtonFeatures ftImport = new ButtonFeatures(new RvTranslation("PM_RvDEItem.ttc.pointcloudImport"), (RvTranslation)null, (String)null, (String)null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor)null, (String)null, actImport);

		final Action actClear = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(final ActionEvent e) { PM_RvSegmentationItem.this.clearCloud(item); }
		};
		final ButtonFeatures ftClear = new ButtonFeatures(new RvTranslation("PM_RvDEItem.ttc.pointcloudClear"), (RvTranslation)null, (String)null, (String)null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor)null, (String)null, actClear);


		// The button row goes into its own list so that it can be appended after the inherited
		// fields, making it the last section.
		final List<IFieldDescriptor> vList = new ArrayList<IFieldDescriptor>();
		vList.add(new PM_FieldSection(
				null, 0,
				migButtonGroup,
				EMPTY_COMPONENT,
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvSegmentationItem.SegmentationProperty.EXTRACT, provider, ftExport, migButton),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvSegmentationItem.SegmentationProperty.IMPORT, provider, ftImport, migButton),
				new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, RvSegmentationItem.SegmentationProperty.CLEAR, provider, ftClear, migButton)
				));

		subs.addAll(super.getBodyFields(provider));
		subs.addAll(vList);
		return subs;
	}//getBodyFields

	protected void exportCloud(RvSegmentationItem selectedItem) {
		// A null item is ignored.
		if (selectedItem == null) return;
		selectedItem.exportReferencePointCloud();
	}//

	protected void importCloud(RvSegmentationItem selectedItem) {
		// A null item is ignored. When a file is already attached, the user is asked to confirm a
		// reload. OK_OPTION has the same value as YES_OPTION, so OK clears the current cloud.
		// Cancel keeps it, but the import still goes on to ask for a file.
		if (selectedItem == null) return;

		//0.-- Delete existing first
		if (!RvUtil.isNullOrEmpty(selectedItem.attachedFileName()) && 
				JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), 
						//message
						RvTranslation.getString("PointCloud.ttc.Reload"), 
						//title
						RvTranslation.getString("PointCloud.ttc.Reload.title"), 
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) 
			clearCloud(selectedItem);
		
		//1.-- Ask a file
		final Path userProvidedPath = RvSegmentationItem.askPath(selectedItem, true);
		// A null or empty path ends the import before any task is created.
		if (RvUtil.isNullOrEmpty(userProvidedPath)) return;
		final RvProgressBar mainProgressBar = RvAppState.getCurrent().mainProgressBar();

		//2.--Import the point cloud
		final RvTask task = new RvTask(mainProgressBar) {

			@Override
			public Integer doInBackground() {
				// The base task setup runs before any progress is published.
				super.doInBackground();
				int progress = 0;

				// Progress is published only twice: 0 before the import and 100 after it returns.
				publish(new Integer[] {progress});

				// The task itself is passed to the import call.
				selectedItem.importPointCloud(userProvidedPath, this, true);
				
                progress = 100;
                // Math.min caps the reported percentage at 100.
                this.setPercent(Math.min(progress, 100));

                publish(new Integer[] {Math.min(progress, 100)});

	            // When the task has a progress bar, its components are hidden once the import
	            // finishes.
	            if (m_progressBar != null)
	                m_progressBar.setMyComponentsVisible(false);

				// The task returns null instead of an Integer result.
				return null;
			}
		};
		task.execute();
	}//

	protected void clearCloud(RvSegmentationItem selectedItem) {
		if (selectedItem == null) return;
		// Unloads the attached reference cloud, passing true; clearing also happens during import
		// when a reload is confirmed.
		selectedItem.unloadReferencePointCloud(true);
	}//
}//class
