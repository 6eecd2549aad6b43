package cysabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import main.MySurveyAppState;

import properties.MySurveyPropertyComponent;

class DF_PropertyViewTest {

	/** A pane taller than the view keeps its height at the view's width, and a scroll bar reaches its end. */
	@Test
	void aPaneTallerThanTheViewScrolls() {
		MySurveyPropertyComponent pane = new MySurveyPropertyComponent(new MySurveyAppState());
		pane.setPreferredSize(new Dimension(200, 1200));
		JScrollPane scroll = shownIn300x400(pane);
		assertEquals(1200, scroll.getViewport().getView().getHeight());
		assertEquals(scroll.getViewport().getWidth(), scroll.getViewport().getView().getWidth());
		assertTrue(scroll.getVerticalScrollBar().isVisible());
	}

	/**
	 * A pane whose minimum is wider than the view is held at that minimum, not at its preferred
	 * width, and a scroll bar reaches its right edge.
	 */
	@Test
	void aPaneWiderThanTheViewScrollsAtItsMinimumWidth() {
		MySurveyPropertyComponent pane = new MySurveyPropertyComponent(new MySurveyAppState());
		pane.setMinimumSize(new Dimension(600, 100));
		pane.setPreferredSize(new Dimension(2000, 100));
		JScrollPane scroll = shownIn300x400(pane);
		assertEquals(600, scroll.getViewport().getView().getWidth());
		assertTrue(scroll.getHorizontalScrollBar().isVisible());
		assertFalse(scroll.getVerticalScrollBar().isVisible());
	}

	/** @return the scroll pane of a 300×400 property view showing the pane, laid out */
	private static JScrollPane shownIn300x400(MySurveyPropertyComponent pane) {
		DF_PropertyView view = new DF_PropertyView(null, "properties");
		view.setView(pane);
		view.getContentPane().setSize(300, 400);
		layOut(view.getContentPane());
		return (JScrollPane) view.getContentPane().getComponent(0);
	}

	/** lays the components out as a shown window does */
	private static void layOut(Container container) {
		container.doLayout();
		for (Component c : container.getComponents())
			if (c instanceof Container inner) layOut(inner);
	}
}
