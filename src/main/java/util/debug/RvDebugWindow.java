package util.debug;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import properties.IFieldDescriptor;
import properties.PM_Helper;

/**
 * The debug window: one tab a registered set of fields (a debug provider's properties), built when it is shown.
 */
public final class RvDebugWindow {

	private static final Map<String, IFieldDescriptor[]> s_tabs = new LinkedHashMap<>();
	private static JFrame s_frame;

	private RvDebugWindow() {
	}

	/** Adds (or replaces) the tab of the given title */
	public static synchronized void register(String sTitle, IFieldDescriptor[] fields) {
		s_tabs.put(sTitle, fields);
	}

	/** Shows the window with the tabs registered so far, built anew, and returns it */
	public static synchronized JFrame show() {
		if (s_frame != null) {
			s_frame.dispose();
		}
		JTabbedPane tabs = new JTabbedPane();
		s_tabs.forEach((sTitle, fields) -> tabs.addTab(sTitle, new JScrollPane(PM_Helper.createPropertyPanel(fields))));
		s_frame = new JFrame("Debug");
		s_frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		s_frame.getContentPane().add(tabs);
		s_frame.setSize(500, 600);
		s_frame.setVisible(true);
		return s_frame;
	}
}
