/*
 * Keyboard control for an OverlapRemover: released keys trigger one-off actions (Enter saves,
 * Escape gives focus back to the frame, Space toggles the preview). Pressed keys step the
 * horizontal and vertical adjustments, so holding an arrow repeats the step through key
 * auto-repeat.
 */
package coloration;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

final class OverlapKeyListener extends KeyAdapter {
    private final OverlapRemover m_parentRemover;
    private final JFrame m_fr;

    /**
     * @param overlapRemover, the resource remover
     * @param frame that gets the focus back on escape.
     */
    OverlapKeyListener(OverlapRemover overlapRemover, JFrame frame) {
        m_parentRemover = overlapRemover;
        m_fr = frame;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            this.m_parentRemover.save();
            break;

        case KeyEvent.VK_ESCAPE:
            this.m_fr.requestFocus();
            break;

        case KeyEvent.VK_SPACE:
            this.m_parentRemover.togglePreview();
            break;
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Left and right step horizontally back and forward; up steps vertically forward and down
        // back; any other key is ignored.
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            this.m_parentRemover.prevH();
            break;

        case KeyEvent.VK_UP:
            this.m_parentRemover.nextV();
            break;

        case KeyEvent.VK_RIGHT:
            this.m_parentRemover.nextH();
            break;

        case KeyEvent.VK_DOWN:
            this.m_parentRemover.prevV();
            break;
        }
    }
}
