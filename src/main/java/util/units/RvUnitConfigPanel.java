/*
 * Builds a Swing settings panel for display units. A top section shows a disabled locale combo box
 * preselected to the units locale and a spinner for the global decimal count. Below it is one
 * titled section for each listed dimension whose unit class is an enum, with a row per measurable
 * holding its title, a unit combo box and a decimal spinner. Listeners write each choice straight
 * back through Measurable.setUnit and RvUtilUnits.setDisplayedDecimals, so the panel keeps no
 * state of its own.
 */
package util.units;

import java.awt.Component;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerListModel;
import javax.swing.border.Border;

import properties.RvConstraints;

import rv3D.Nullable;

import util.RvTranslation;

public class RvUnitConfigPanel extends JPanel {
  
  private static final String DEFAULT = "default";
  private static final RvConstraints.Mig s_migDef = new RvConstraints.Mig().gen("wrap 2, ins 0").horiz("[160px,fill]");
  /**
   * The leading "default" entry is only offered to per-measurable spinners; choosing it makes the
   * spinner listener store null instead of a count.
   */
  private static final String[] NUM_DEC_AND_DEF = {DEFAULT, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
  private static final String[] s_vNumDec = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };

  public RvUnitConfigPanel() {
    JPanel panel = new JPanel();
    Border line = BorderFactory.createEtchedBorder();
    panel.setBorder(BorderFactory.createTitledBorder(line, RvTranslation.getString("RvUnit.titleUnitSection")));
    RvConstraints.Mig migColumn = new RvConstraints.Mig().gen("wrap 1, ins 0").horiz("[fill]");
    panel.setLayout(migColumn.construct());
    
    panel.add(getSectionDecimals());
    
    // Only these four dimensions get sections, added in this order.
    DimensionUniverse[] unittypes = {DimensionUniverse.LENGTH, DimensionUniverse.ANGLE, DimensionUniverse.SURFACE, DimensionUniverse.VOLUME};
    RvConstraints.Mig mig = new RvConstraints.Mig().gen("wrap 3, ins 1").horiz("[90px, fill][140px, fill][80px, fill]");
    
    for (DimensionUniverse type : unittypes) {
      addSection(panel, type, mig);
    }
    
    this.add(panel);
  }

  public final JPanel getSectionDecimals() {
    JPanel secDefault = new JPanel();
    secDefault.setLayout(s_migDef.construct());
    
    secDefault.add(new JLabel(RvTranslation.getString("RvUnit.locale")));
    secDefault.add(getLocalesCBB());
    
    secDefault.add(new JLabel(RvTranslation.getString("RvUnit.defaultDecimalNumber")));
    secDefault.add(createDecimalSpinner(s_vNumDec, null));
    return secDefault;
  }
  
  public JComboBox<Locale> getLocalesCBB() {
    final JComboBox<Locale> cbbLocales = new JComboBox<>();
  	final Locale[] aLocales = Locale.getAvailableLocales();
  	cbbLocales.setModel(new DefaultComboBoxModel<>(aLocales));
  	{
  		// The combo box is disabled, so the locale is displayed here but cannot be changed.
  		cbbLocales.setSelectedItem(RvUtilUnits.getLocaleUnits());
  		cbbLocales.setEnabled(false);
  	}
  	return cbbLocales;
  }

  
  
  private void addSection(JPanel panel, DimensionUniverse type, RvConstraints.Mig mig){
    Class<? extends IRvUnit> unit = type.getUnitClass();
    // Non-enum unit classes are skipped because the unit list comes from getEnumConstants.
    if(!unit.isEnum()) {
      return;
    }
    JPanel section = new JPanel();
    String name = RvTranslation.getString("RvUnit."+type.name());
    section.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), name));
    section.setLayout(mig.construct());
    final IRvUnit[] units = unit.getEnumConstants();
    // Each measurable adds exactly three cells (label, unit box, spinner), filling one row of the
    // three-column layout.
    for (Measurable eMable : type.getMeasurables()) {
      section.add(new JLabel(eMable.title()));
      final JComboBox<IRvUnit> cb = new JComboBox<IRvUnit>(units);
      cb.setRenderer(translatorRenderer);
      cb.setSelectedItem(eMable.getCurrent());
      cb.addActionListener(ae -> {
        // The selected index maps back into units because the combo box was built from that same
        // array in the same order.
        IRvUnit val = units[cb.getSelectedIndex()];
        eMable.setUnit(val, true);
      });
      section.add(cb);
      section.add(createDecimalSpinner(NUM_DEC_AND_DEF, eMable));
      panel.add(section);
    }
  }
  
  /** Spinner over the decimal choices; "default" stores no specific number of decimals. */
  private static JSpinner createDecimalSpinner(String[] values, @Nullable Measurable eMable) {
    SpinnerListModel model = new SpinnerListModel(values);
    // A null measurable reads and edits the global decimal count. SpinnerListModel.setValue throws
    // IllegalArgumentException unless strVal equals one of the values entries.
    Integer currentVal = RvUtilUnits.getDisplayedDecimalsOrNull(eMable);
    String strVal = RvUtilUnits.getStringNumDecimals(currentVal, eMable!=null);
    model.setValue(strVal);
    model.addChangeListener( ce -> {
      String sSelected = (String) model.getValue();
      Integer iNumDec = null;
      if (!DEFAULT.equals(sSelected)) {
        // Every entry other than "default" is a digit string from 0 to 10, so parsing here cannot
        // fail.
        iNumDec = Integer.valueOf(sSelected);
      }
      RvUtilUnits.setDisplayedDecimals(eMable, iNumDec);
    });
    return new JSpinner(model);
  }
  
  
  private final static ListCellRenderer<IRvUnit> translatorRenderer = new ListCellRenderer<IRvUnit>(){
    @Override
    public Component getListCellRendererComponent(JList<? extends IRvUnit> list, IRvUnit value, int index, boolean isSelected, boolean cellHasFocus) {
      // Units are listed by their translated full name rather than by toString.
      String str = value.fullTranslatedName();
      return new JLabel(str);
    }
  };
}
