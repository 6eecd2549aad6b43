/*
 * Switches the Swing look and feel between eight JTattoo themes and Nimbus, and keeps the choice
 * for the rest of the program. A caller passes an internal name, a localized name, an index or an
 * enum constant; each path ends in setLookAndFeel. That method fills the theme properties,
 * installs the look and feel, records it in the configuration, repaints the main frame if the app
 * state is initialized, and then reapplies the combo box and tooltip overrides.
 */
package preferences;

import app.appstate.RvAppState;

import com.jtattoo.plaf.aero.AeroLookAndFeel;
import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;
import com.jtattoo.plaf.fast.FastLookAndFeel;
import com.jtattoo.plaf.graphite.GraphiteLookAndFeel;
import com.jtattoo.plaf.hifi.HiFiLookAndFeel;
import com.jtattoo.plaf.mcwin.McWinLookAndFeel;
import com.jtattoo.plaf.noire.NoireLookAndFeel;
import com.jtattoo.plaf.texture.TextureLookAndFeel;

import java.awt.Color;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;

import main.MySurveyAppState;

import util.config.RvConfiguration;
import util.logging.Rvlog;

public class LookAndFeel {
	
	//JTattoo
	private static final String JtattooLicenceKey = 
			"XXXX-XXXX-XXXX-XXXX";
	
	/**
	 * Each constant pairs an internal name with a display name. Translation.getString runs once,
	 * when the enum is initialized, so the display names stay in the language active at that
	 * moment.
	 */
	public static enum LAF {
		AERO("AERO",Translation.getString("LookAndFeel.ttc.Aerian")), FAST("FAST",Translation.getString("LookAndFeel.ttc.Simple")), MCWIN("MCWIN",Translation.getString("LookAndFeel.ttc.Stripe")),
		ALUMINIUM("ALUMINIUM",Translation.getString("LookAndFeel.ttc.Metallic")), GRAPHITE("GRAPHITE",Translation.getString("LookAndFeel.ttc.Graphite")), HIFI("HIFI",Translation.getString("LookAndFeel.ttc.Design")),
		NOIRE("NOIRE",Translation.getString("LookAndFeel.ttc.Dark")), TEXTURE("TEXTURE",Translation.getString("LookAndFeel.ttc.Texture")), NIMBUS("NIMBUS",Translation.getString("LookAndFeel.ttc.Nimbus"));
		private String name = "";
		private String translatedName = "";
		private LAF(String name,String translatedName) {
			this.name = name;
			this.translatedName = translatedName;
		}
		public int getIndex() {
			return ordinal();
		}
		public String getName() {
			return this.name;
		}
		public String getTranslated(){
			return this.translatedName;
		}
		/**
		 * Returns null for any index outside 0 to values().length - 1. For example, 9 or -1 gives
		 * null.
		 */
		public static LAF get(int index) {
			if(index > -1 && index < values().length) {
				return values()[index];
			}
			return null;
		}
	}
	
	/**
	 * The order must match the enum declaration. setLookAndFeel_byName uses a position in this
	 * array as the ordinal, and setLookAndFeel reads it back with getIndex().
	 */
	public static final String[] LAF_NAMES = {
		LAF.AERO.getName(),
		LAF.FAST.getName(),
		LAF.MCWIN.getName(),
		LAF.ALUMINIUM.getName(),
		LAF.GRAPHITE.getName(),
		LAF.HIFI.getName(),
		LAF.NOIRE.getName(),
		LAF.TEXTURE.getName(),
		LAF.NIMBUS.getName(),
	};
	
	public static final String[] LAF_LOCALIZEDNAMES = {
		LAF.AERO.getTranslated(),
		LAF.FAST.getTranslated(),
		LAF.MCWIN.getTranslated(),
		LAF.ALUMINIUM.getTranslated(),
		LAF.GRAPHITE.getTranslated(),
		LAF.HIFI.getTranslated(),
		LAF.NOIRE.getTranslated(),
		LAF.TEXTURE.getTranslated(),
		LAF.NIMBUS.getTranslated(),
	};
	
	/**
	 * Not final: setLookAndFeel overwrites it with the name of each look and feel it applies, so
	 * getLookAndFeelName falls back to the most recent choice.
	 */
	public static String APPDISP_LAF_DEFAULT = LAF.ALUMINIUM.getName();
	
	private static String m_currentLAF = "";
	
	private static Properties getLAFProps() {
		return new Properties();
	}
	
	/**
	 * Returns m_currentLAF unless it is the empty string; otherwise it returns
	 * APPDISP_LAF_DEFAULT.
	 */
	public static String getLookAndFeelName() {
		if("".equals(m_currentLAF))
			return getDefaultLookAndFeelName();
		return m_currentLAF;
	}

	private static String getDefaultLookAndFeelName() {
		return APPDISP_LAF_DEFAULT;
	}

	/**
	 * Internal names are tried before localized ones. "GRAPHITE" matches at position 4 and selects
	 * LAF.GRAPHITE. A name found in neither array changes nothing and logs nothing.
	 */
	public static void setLookAndFeel_byName(String lafNameParam) {
		int idx = 0;
		for(String laf:LAF_NAMES) {
			if(laf.equals(lafNameParam)) {
				if (setLookAndFeel_byId(idx)) 
				{
					if (Rvlog.logger!=null) Rvlog.logger.info(Translation.getString("LookAndFeel.ttc.apply")+lafNameParam);
				}
				else
				{
					if (Rvlog.logger!=null) Rvlog.logger.error(Translation.getString("LookAndFeel.ttc.lookAndFeelError")+lafNameParam);
				}
				return;
			}
			idx++;
		}
		//check for the localized name
		idx = 0;
		for(String laf:LAF_LOCALIZEDNAMES) {
			if(laf.equals(lafNameParam)) {
				if (setLookAndFeel_byId(idx)) {
					if (Rvlog.logger!=null) Rvlog.logger.info(Translation.getString("LookAndFeel.ttc.apply")+lafNameParam);
				} 
				else if (Rvlog.logger!=null) Rvlog.logger.error(Translation.getString("LookAndFeel.ttc.lookAndFeelError")+lafNameParam);
				return;
			}
			idx++;
		}
	}
	
	public static boolean setLookAndFeel_byId(int lafIndexParam) {
		LAF selectedLAF = LAF.get(lafIndexParam);
		return setLookAndFeel(selectedLAF);
	}
	
	/**
	 * Returns false when installing fails. A null argument makes the switch throw inside the try,
	 * so it also ends in the catch and returns false.
	 */
	public static boolean setLookAndFeel(LAF selectedLAF)  {
		boolean result = true;
		try
		{
			// The theme properties must be set before UIManager.setLookAndFeel, because the
			// JTattoo class reads them when it installs. The NIMBUS case does not use them.
			Properties props = getLAFProps();
			props.put("licenseKey", JtattooLicenceKey);
			props.put("logoString", "");
			
			props.put("drawSquareButtons", "on");
			props.put("centerWindowTitle", "on");
			props.put("textAntiAliasing", "on");
			props.put("textAntiAliasingMode", "hrgb");
			props.put("windowDecoration","off");
			props.put("toolbarDecorated", "on");
			props.put("dynamicLayout", "off");
			props.put("textureSet","Default");
			props.put("darkTexture","off");
		    
		    switch (selectedLAF) 
		    {
			    case AERO: //Aero
			    	AeroLookAndFeel.setTheme(props);
			    	UIManager.setLookAndFeel("com.jtattoo.plaf.aero.AeroLookAndFeel");
			    	break;
			    case FAST: //Fast
			    	FastLookAndFeel.setTheme(props);
			    	UIManager.setLookAndFeel("com.jtattoo.plaf.fast.FastLookAndFeel");
			    	break;
			    case MCWIN: //McWin
			    	McWinLookAndFeel.setTheme(props);
			       UIManager.setLookAndFeel("com.jtattoo.plaf.mcwin.McWinLookAndFeel");
			    	break;
			    case ALUMINIUM: //Aluminium
			        AluminiumLookAndFeel.setTheme(props);
			        UIManager.setLookAndFeel("com.jtattoo.plaf.aluminium.AluminiumLookAndFeel");
			    	break;
			    case GRAPHITE: //Graphite
			        GraphiteLookAndFeel.setTheme(props);
			        UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
			    	break;
			    case HIFI: //HiFi
			        HiFiLookAndFeel.setTheme(props);
			        UIManager.setLookAndFeel("com.jtattoo.plaf.hifi.HiFiLookAndFeel");
			    	break;
			    case NOIRE: //Noire
			       NoireLookAndFeel.setTheme(props);
			       UIManager.setLookAndFeel("com.jtattoo.plaf.noire.NoireLookAndFeel");
			       break;
			    case TEXTURE: //Texture
			       TextureLookAndFeel.setTheme(props);
			       UIManager.setLookAndFeel("com.jtattoo.plaf.texture.TextureLookAndFeel");
			       break;
			    case NIMBUS: //Nimbus
			       UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
			       break;
			    default:
			    	result = false;
			    	break;
		    }
		    
		    //save setting as current in configuration
		    RvConfiguration.setCurrentLookAndFeel(selectedLAF.toString());
		    LookAndFeel.APPDISP_LAF_DEFAULT = LAF_NAMES[selectedLAF.getIndex()];

		    // The running frame is refreshed only once the app state reaches INITIALIZED, since
		    // before that point there may be no frame to update.
		    MySurveyAppState.ifCurrentMS(appState -> {
				if (appState.getStatus().atLeast(RvAppState.Status.INITIALIZED) && appState instanceof MySurveyAppState) {
					SwingUtilities.updateComponentTreeUI(appState.getCore().getFrame());
				}
			});
		    // UIManager.setLookAndFeel replaces the defaults, so these overrides must follow it on
		    // every switch. Because they come after the tree refresh, they reach components whose
		    // UI is created or updated later.
		    final UIDefaults defaults = UIManager.getDefaults();
		    defaults.put("ComboBoxUI", "javax.swing.plaf.basic.BasicComboBoxUI");
		    UIManager.put("ToolTip.background", new ColorUIResource(255, 247, 200));
		    
		    final Border border = BorderFactory.createLineBorder(new Color(76, 79, 83));
		    UIManager.put("ToolTip.border", border);
		    // The dismiss delay is in milliseconds: 15000 keeps each tooltip visible for 15
		    // seconds.
		    ToolTipManager.sharedInstance().setDismissDelay(15000);  // 15 seconds
		}
		catch (Exception ex)
		{
			Rvlog.logger.error(ex.getMessage());
			Rvlog.logger.debug(Rvlog.toString(ex));
			result = false;
		}
		return result;
	}

}
