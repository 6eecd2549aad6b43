package app.appstate;

import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import java.awt.Frame;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rv3D.Nullable;

import util.RvTranslation;

/** Helpers of the application window and of the application's groups. */
public final class RvUtilApp
{
	private RvUtilApp () {}

	/** Puts the frame in full screen (undecorated, maximized) or back to a decorated window.
	 * @return the state reached */
	public static boolean setFullScreen (JFrame frame, boolean bFull)
	{
		// decoration can only change while the frame is not displayable
		frame.dispose();
		frame.setUndecorated(bFull);
		frame.setExtendedState(bFull ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
		frame.setVisible(true);
		return bFull;
	}

	public static void hideOrShowMenuBar (JFrame frame, boolean bVisible)
	{
		if (frame.getJMenuBar() == null) return;
		frame.getJMenuBar().setVisible(bVisible);
		frame.revalidate();
	}

	/** Asks the name of a new group (in nameTxt, shown at screenLocation) and creates it under the active group.
	 * @return the new group, or null if cancelled or no project is active */
	public static @Nullable RvDEItemGroup createNewParentGroup (JTextField nameTxt, @Nullable Point screenLocation)
	{
		RvDEItemGroup groupActive = RvSelectionManager.getActiveGroup(true);
		RvGroupStructureNode nodeActive = groupActive != null ? groupActive.getGroupStructureNode() : null;
		if (nodeActive == null || nodeActive.structure() == null) return null;
		JPanel panel = new JPanel();
		panel.add(nameTxt);
		JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		javax.swing.JDialog dialog = pane.createDialog(RvTranslation.getString("DF_TreeGroupView.ttc.3"));
		if (screenLocation != null) dialog.setLocation(screenLocation);
		dialog.setVisible(true);
		dialog.dispose();
		String name = nameTxt.getText() != null ? nameTxt.getText().trim() : "";
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) || name.isEmpty()) return null;
		RvGroupStructureNode node = nodeActive.structure().createGroupStructureNode(name, 0, groupActive.id(), null);
		return node != null ? node.getItemGroup() : null;
	}
}
