package planning.IHM.kinematic;

public class My4DKinematicVisualizationPanel extends javax.swing.JPanel
{
}
