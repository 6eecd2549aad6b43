/*
 * Shows an X/Y/Z point editor made of three unbounded float spinners, plus an optional pick toggle
 * button, under an optional titled border. Each spinner gets its own model, and every model change
 * rebuilds the whole point from the three spinners and hands it to every registered listener. The
 * button gets its icons and tooltip here but no action.
 */
package util.components;

import java.awt.Insets;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import tuples.Points;

import util.graphics.RvUtilJava2D;
import util.resource.Rv_Resourceloader;

public class RvPointPanelSpinner extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Shared by all instances; each spinner arrow click changes a coordinate by 0.5.
   */
  private static float defaultIncrement = 0.5f;

  /**
   * Starts at 0 with no minimum or maximum, and wires the change listener, so each spinner must
   * receive its own model.
   */
  private SpinnerNumberModel createModel() {
    SpinnerNumberModel model = new SpinnerNumberModel(Float.valueOf(0f), null, null, Float.valueOf(defaultIncrement));
    model.addChangeListener(this::onValueChange);
    return model;
  }

  //// FIELDS
  private String m_title = "";

  private EmptyBorder leftMargingBorder = new EmptyBorder(0, 5, 0, 0);
  private TitledBorder titledBorder = new TitledBorder(null, "titre", TitledBorder.LEADING, TitledBorder.TOP, null, null);

  //// FIELDS - GUI
  private JSpinner spinX;
  private JSpinner spinY;
  private JSpinner spinZ;
  private JToggleButton btnPickPoint;
  private JPanel internalPane;

  /**
   * A copy-on-write list lets listeners add or remove themselves while a notification loop is
   * iterating.
   */
  private final List<Consumer<Points.Point3d>> m_pointConsumers = new CopyOnWriteArrayList<>();

  public boolean addListener(Consumer<Points.Point3d> consumer) {
    return m_pointConsumers.add(consumer);
  }

  public boolean removeListener(Consumer<Points.Point3d> consumer) {
    return m_pointConsumers.remove(consumer);
  }

  /**
   * The point is rebuilt for each listener, so every listener sees all three current values, not
   * just the spinner that changed.
   */
  private void onValueChange(ChangeEvent evt) {
    for (Consumer<Points.Point3d> c : m_pointConsumers) {
      c.accept(getPointCoordinates());
    }
  }

  //// CONSTRUCTOR
  public RvPointPanelSpinner(String title) {
    this(title, true);
  }

  /**
   * The three coordinate columns grow with a 100px minimum; the fourth column, sized to its
   * content, holds the optional button.
   */
  public RvPointPanelSpinner(String title, boolean bWithButton) {
    setTitle(title);
    setLayout(new MigLayout("ins 0", "[341px,grow]", ""));

    internalPane = new JPanel();
    internalPane.setLayout(new MigLayout("ins 0", "[100px:n,grow][100px:n,grow][100px:n,grow][]", "[]"));
    add(internalPane, "cell 0 0,grow");

    JLabel lbX = new JLabel("X");
    internalPane.add(lbX, "flowx,cell 0 0,alignx left,aligny center");
    lbX.setBorder(new CompoundBorder(lbX.getBorder(), leftMargingBorder));

    spinX = new JSpinner();
    internalPane.add(spinX, "cell 0 0,grow");
    spinX.setModel(createModel());

    JLabel lbY = new JLabel("Y");
    lbY.setBorder(new CompoundBorder(lbY.getBorder(), leftMargingBorder));
    internalPane.add(lbY, "flowx,cell 1 0,alignx right");

    spinY = new JSpinner();
    internalPane.add(spinY, "cell 1 0,grow");
    spinY.setModel(createModel());

    JLabel lbZ = new JLabel("Z");
    lbZ.setBorder(new CompoundBorder(lbZ.getBorder(), leftMargingBorder));
    internalPane.add(lbZ, "flowx,cell 2 0,alignx right");

    spinZ = new JSpinner();
    internalPane.add(spinZ, "cell 2 0,grow");
    spinZ.setModel(createModel());

    // The button is always created but added to the panel only when requested.
    btnPickPoint = new JToggleButton("");
    if (bWithButton) {
      btnPickPoint.setToolTipText("PM_RvDEItem.ttc.pickPointCloud");
      int iconSize = 16;
      String iconPath = "icons/properties/";
      URL icon = Rv_Resourceloader.getResource(iconPath + "pick.png");
      btnPickPoint.setIcon(RvUtilJava2D.getIcon(icon, iconSize));

      icon = Rv_Resourceloader.getResource(iconPath + "pick_o.png");
      btnPickPoint.setSelectedIcon(RvUtilJava2D.getIcon(icon, iconSize));

      icon = Rv_Resourceloader.getResource(iconPath + "pick_b.png");
      btnPickPoint.setRolloverIcon(RvUtilJava2D.getIcon(icon, iconSize));

      // Negative vertical insets keep the toggle from making the row taller than the spinners.
      btnPickPoint.setMargin(new Insets(-2, 0, -2, 0));
      internalPane.add(btnPickPoint, "cell 3 0,growx");
    }

  }

  /**
   * Null or empty titles remove the border entirely; otherwise the shared titled border is reused
   * with the new text.
   */
  private void setTitle(String title) {
    m_title = title == null ? "" : title;
    if (m_title.equals("")) {
      m_title = "";
      setBorder(null);
    } else {
      titledBorder.setTitle(m_title);
      setBorder(titledBorder);
    }
    revalidate();
  }

  /**
   * A missing spinner reads as 0 instead of failing.
   */
  private float getSafeFloat(JSpinner spin) {
    if (spin == null)
      return 0;
    return ((Number) spin.getValue()).floatValue();
  }

  public Points.Point3d getPointCoordinates() {
    return new Points.Point3d(getSafeFloat(this.spinX), getSafeFloat(spinY), getSafeFloat(this.spinZ));
  }

  /**
   * Null resets to the origin. Each coordinate that changes fires its own event, so listeners may
   * run up to three times and see mixed old and new values.
   */
  public void setPointCoordinates(Points.Point3d p) {
    if (p == null) {
      p = new Points.Point3d(0.0, 0.0, 0.0);
    }
    this.spinX.setValue(p.getX());
    this.spinY.setValue(p.getY());
    this.spinZ.setValue(p.getZ());
  }
}
