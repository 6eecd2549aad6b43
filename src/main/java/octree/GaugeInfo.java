/*
 * Builds a vertical gauge panel with a wrapped title on top, a vertical progress bar in the middle
 * and a read-only number field below, stacked in one MigLayout column. setProgress leaves
 * indeterminate mode, passes the value to the bar and recolors the bar against two thresholds.
 * setInfo copies the bar's current color onto its text, so calling it after setProgress makes the
 * number match the gauge.
 */
package octree;

import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import util.Rv_DefaultColors;
import util.components.RvProgressBar;

public class GaugeInfo extends JPanel{
	
	/**
	 * Upper bounds of the green and orange bands; values above m_progressLevelHigh are red.
	 */
	private int m_progressLevelMedium      = 50;
	private int m_progressLevelHigh        = 80;
	private boolean m_invertProgressColor  = false;	
	
	
	private static final long serialVersionUID = 1L;
	private JTextField tf_info;
	String m_defaultTitle = "titre super long";

	public static final String HTML_1 = "<html><body style='width: ";
	public static final String HTML_2 = "px; text-align:center'>";
	public static final String HTML_3 = "</html>";
	public static final int WRAP_WIDTH = 40;  //title wrap width
	private RvProgressBar m_RvprogressBar;
	private boolean m_isIndeterminate=true;
	/**
	 * Create the panel.
	 * @param title               panel title, the default title is kept when null
	 * @param progressLevelMedium upper bound of the green level, the default is kept when 0
	 * @param progressLevelHigh   upper bound of the orange level, the default is kept when 0
	 * @param invertProgressColor the colors are computed on 100 - value when true
	 */
	public GaugeInfo(String title, int progressLevelMedium, int progressLevelHigh, boolean invertProgressColor) {

		// A null title or a zero threshold keeps the field default, so a threshold of 0 can never
		// be set here.
		if (title!=null)
			m_defaultTitle                    = title;
		if (progressLevelMedium!=0)
			m_progressLevelMedium             = progressLevelMedium;
		if (progressLevelHigh!=0)
			m_progressLevelHigh               = progressLevelHigh;
		if (invertProgressColor)
			m_invertProgressColor             = invertProgressColor;

		// One growing column; rows are the title (at least 30px), the bar (takes the spare
		// height), then the field.
		setLayout(new MigLayout("ins 3", "[grow]", "[30px:n][grow][]"));

		// The HTML body has a fixed width of WRAP_WIDTH px, so JLabel wraps long titles onto
		// several centered lines.
		String text = HTML_1 + String.valueOf(WRAP_WIDTH) + HTML_2 + m_defaultTitle + HTML_3;
		JLabel lb_titre = new JLabel(text);
		lb_titre.setBackground(SystemColor.control);
		add(lb_titre, "cell 0 0,alignx center,aligny bottom");


		m_RvprogressBar = new RvProgressBar();
		get_progressBar().setStringPainted(true);
		get_progressBar().setOrientation(SwingConstants.VERTICAL);
		add(get_progressBar(), "cell 0 1,alignx center,growy");
		
	    this.tf_info = new JTextField();
		tf_info.setFont(new Font("Tahoma", Font.BOLD, 12));
		tf_info.setHorizontalAlignment(SwingConstants.CENTER);
		tf_info.setEditable(false);		
		add(tf_info, "cell 0 2,growx");
		tf_info.setColumns(2);
		setIndeterminate(m_isIndeterminate);
	}
	
	public JProgressBar get_progressBar() {
		return m_RvprogressBar.progressBar();
	}
	
    /**
     * The cached flag means the bar is only touched when the mode actually changes.
     */
    public void setIndeterminate(boolean b) {
    	if (m_isIndeterminate!=b) {
    		m_RvprogressBar.setIndeterminate(b);
    		m_isIndeterminate = b;
    	}
    }
	
	public void setProgress(final int value) {
		setIndeterminate(false);
		m_RvprogressBar.setProgress(value);
		ProgressColor(value);
	}
	public void setInfo(final long val) {
		tf_info.setText(""+val);
		// Reads the bar's foreground, so the text takes whatever color the last setProgress chose.
		tf_info.setForeground(get_progressBar().getForeground());
	}

	/**
	 * With the defaults 50 and 80, a value of 50 is green, 51 to 80 orange, 81 red; when inverted,
	 * 30 becomes 70 and is orange.
	 */
	private void ProgressColor(int value) {
		if (m_invertProgressColor)
			value=100-value;
		
		if (value<=m_progressLevelMedium) {
			get_progressBar().setForeground(Rv_DefaultColors.Green);
		}else if (value<=m_progressLevelHigh) {
			get_progressBar().setForeground(Rv_DefaultColors.Orange);		
		}else
			get_progressBar().setForeground(Rv_DefaultColors.Red);
	}
	
	
}
