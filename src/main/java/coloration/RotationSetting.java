/*
 * Shows a locator image and a target image side by side so the user can click corresponding points
 * for a coloration job, then reports through a Future whether the job was confirmed. Frame wraps
 * Panel and shows itself only when the returned future is not already done. Panel.handleJob hooks
 * the job onto both image panels on a background thread and combines that with a future the GO
 * button completes, yielding true only if both succeed.
 */
package coloration;

import calibration.RvImagePanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public final class RotationSetting {

    /**
     * Both classes implement this, so callers can hand a job to either a window or an embedded
     * panel.
     */
    public interface Tool
    {
        public abstract Future<Boolean> handleJob(RvColorationJob job);
    }
    public static class Frame extends JFrame implements Tool 
    {
        private final RotationSetting.Panel m_panel;

        Frame(String title) {
            super(title);
            this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            m_panel = new RotationSetting.Panel();
            this.setContentPane(m_panel);

            this.setMinimumSize(new Dimension(800, 600));
            this.pack();
        }

        /**
         * An already finished future means no interaction is needed, so the window stays hidden.
         */
        @Override
        public Future<Boolean> handleJob(RvColorationJob job) {
            Future<Boolean> future = m_panel.handleJob(job); 
            if(!future.isDone())
            {
                this.setTitle("recolorize "+job.getLocator().name());
                this.setVisible(true);
            }
            return future;
        }
    }
    public static class Panel extends JPanel implements Tool {
        private RvColorationJob m_currentJob ;
        private RvImagePanel m_panelLoc ;
        private RvImagePanel m_panelImg ;
        private JButton m_button;
        private JSplitPane m_split;
        private JLabel m_rotationLabel;

        Panel()
        {
            BorderLayout borderLayout = new BorderLayout();
            this.setLayout(borderLayout);
            
            m_panelLoc = new RvImagePanel(null, "locator","");
            m_panelImg = new RvImagePanel(null, "image","");
            m_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_panelLoc, m_panelImg);

            m_button = new JButton("GO");
            m_rotationLabel = new JLabel("please click corresponding points");
            Box box = Box.createHorizontalBox();
            box.add(m_rotationLabel);
            box.add(m_button);
            
            add(m_split, BorderLayout.CENTER);
            add(box, BorderLayout.SOUTH);
            
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    resized();
                }
            });
        }

        @Override
        public Future<Boolean> handleJob(RvColorationJob job) {
            // The previous job is detached from both image panels before the new one takes them.
            if(m_currentJob!=null)
                m_currentJob.dehook(m_panelLoc, m_panelImg);
            m_button.setEnabled(false);
            m_currentJob = job ;
            if(m_currentJob!=null)
            {
                final CompletableFuture<Boolean> wait = new CompletableFuture<>();
                // hook runs on the common fork-join pool, with a wait cursor shown while it runs.
                CompletableFuture<Boolean> prepare = CompletableFuture.supplyAsync(()->
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_currentJob.hook(m_panelLoc, m_panelImg, m_button, m_rotationLabel);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return true;
                });
                // Each call adds another listener. A listener acts for its own job only while that
                // job is current, detaching it and completing with true; a listener from an
                // earlier job completes its own pending future with false.
                m_button.addActionListener((e)->
                {
                    if(m_currentJob==job)
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        m_currentJob.dehook(m_panelLoc, m_panelImg);
                        m_currentJob = null ;
                        wait.complete(true);
                    }
                    else if(!wait.isDone())
                        wait.complete(false);
                });
                // True only if hooking succeeded and GO confirmed this job.
                return prepare.thenCombineAsync(wait, (p,w)->p&&w);
            }
            // A null job only clears the panel and yields an already completed false.
            return CompletableFuture.completedFuture(false);
        }
        /**
         * The panels sit side by side when this panel is more than twice as wide as it is tall,
         * for example 1300x600, and are stacked otherwise; the divider goes back to the middle on
         * every resize.
         */
        final void resized(){
            Dimension size = getSize();
            double ratio = (double) size.width / size.height;
            if(ratio > 2)
                m_split.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            else
                m_split.setOrientation(JSplitPane.VERTICAL_SPLIT);
            m_split.setDividerLocation(.5);
        }
    }
}
