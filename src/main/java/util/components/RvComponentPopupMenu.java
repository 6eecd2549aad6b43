package util.components;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.Toggle;
import util.gen.RvUtil;

/**
 * Popup menu for RV ( contextual )
 */
public class RvComponentPopupMenu extends JPopupMenu
{

    private static final int NANO_DELAY_LOOP = 100000000;
    // To avoid popping popup
    private static final int POS_DECAL = 20;

    /**<pre>
     *  The <i>HOVER_THRESHOLD</i> constant is used to determine when the mouse
     *  has traveled too far from the popups shown location.
     * </pre>
     */
    private static final int HOVER_THRESHOLD = 40;

    /**
     * The ordering in setVisible uses the enum's natural order, which is declaration order (LOW <
     * MEDIUM < HIGH), not m_iPriority. A new constant must be declared in its rank position.
     */
    public enum PopupPriority {
        LOW(0), MEDIUM(5), HIGH(10);
        int m_iPriority;

        PopupPriority(int iPriority) {
            m_iPriority = iPriority;
        }
    }

    // Maximum number of characters kept when a text is truncated
    protected final int MAX_TEXT = 1000;

    final Font prefferedFont = new Font("Arial", Font.PLAIN, 10);

    @Nullable
    private RvPopupContent m_currentContent;
    protected final PopupPriority m_ePriority;

    private int m_askedX, m_askedY;

    private AtomicBoolean m_advanced = new AtomicBoolean();

    public boolean isAdvanced() {
        return m_advanced.get();
    }

    /**
     * Returns the previous flag, not the new one.
     */
    public boolean setAdvanced(boolean newValue) {
        return m_advanced.getAndSet(newValue);
    }

    @Nullable
    public RvPopupContent currentContent() {
        return m_currentContent;
    }

    /**
     * Makes the content of popup invalid ( so re-compute it, next time )<br>
     * <u>Note :</u> Does <b>not</b> hide the popup
     */
    public void forgetCurrentContent() {
        m_currentContent = null;
    }


    // As priorities are to be sorted here, keep a map for them...
    static EnumMap<PopupPriority, RvComponentPopupMenu> s_mapPriorities = new EnumMap<>(PopupPriority.class);

    /**
     * Shared by every popup. It only affects menus built by a later init, because entries are
     * rebuilt only when the content changes.
     */
    private static boolean s_bShowBubbleDetails;

    public RvComponentPopupMenu(PopupPriority priority) {
        m_ePriority = priority;
        setBorderPainted(false);
    }

    public RvComponentPopupMenu() {
        this(PopupPriority.MEDIUM);
    }

    /**
     * Utility necessary to override 'setVisible' behavior...
     */
    protected void makeSuperVisible() {
        super.setVisible(true);
    }

    /**
     * Showing registers this popup as the single popup for its priority, replacing any earlier
     * one. Only the highest registered priority is really shown, so a LOW popup stays hidden while
     * a HIGH one is registered.
     */
    @Override
    public void setVisible(boolean bVisible) {
        // We 'pool' out priorities, and select one to take precedence...
        if (bVisible) {
            // Bon ben on le cache pas !!!
            s_mapPriorities.put(m_ePriority, this);
        } else {
            // The two-argument remove only succeeds if this popup still holds its priority's slot.
            // If another popup took the slot, this call neither unregisters nor hides anything.
            if (s_mapPriorities.remove(m_ePriority, this)) {
                super.setVisible(false); // Forcing setting this to hiden
            }
        }
        // Show the popup menu of higher priority if non empty
        Optional<PopupPriority> highestCurrent = s_mapPriorities.keySet().stream().sorted(Comparator.reverseOrder()).findFirst();
        // This also runs when hiding, so hiding the top popup re-shows the next lower one still
        // registered.
        highestCurrent.map(s_mapPriorities::get).ifPresent(RvComponentPopupMenu::makeSuperVisible);
    }

    /**
     * Init the popup with the given {@link RvPopupContent}<br>
     * Especially, creates the items representing {@link IRvMenuItem}
     */
    public final void init(@Nullable RvPopupContent content) {
        // No change: do nothing
        if (content == m_currentContent) {
            // Content is compared by identity, so passing the same instance again keeps the old
            // items. Call forgetCurrentContent first to force a rebuild.
            return;
        }

        // Must be set before addEntries, which reads it. Null content leaves an empty menu.
        m_currentContent = content;
        removeAll();

        // If we don't do that, the popupitem don't let setOpaque work ...
        setDefaultLightWeightPopupEnabled(false);

        // This can only switch advanced mode on. A flag left on by an earlier content or by the
        // toggle stays on.
        addEntries(content != null && content.isAdvanced());

        setFont(prefferedFont);
        updateUI();
    }

    /**
     * Add entries to the pane
     *
     * @param advanced whether the advanced entries are shown
     */
    private final void addEntries(boolean advanced) {
        if (m_currentContent == null)
            return;
        if (advanced)
            setAdvanced(true);

        List<IRvMenuItem> popupItems = m_currentContent.getEntries();
        List<IRvMenuItem> detailedItems = new ArrayList<IRvMenuItem>();

        // provider of the previous entry
        IRvPropertyProvider provLast = null;
        List<JComponent> allAdvanced = new ArrayList<>();

        for (IRvMenuItem entry : popupItems) {
            // If there is an action for this component, and if we need to show a tooltip, just skip it !
            if (entry.hasAction() && m_currentContent.isTooltip()) {
                continue;
            }

            if (s_bShowBubbleDetails) {
                // When details are shown, collapsed entries are queued and emitted as one group
                // each time the provider changes.
                flushDetailed(detailedItems, entry);
            }

            // Collapsed entries never appear inline. Without the details flag they are not shown
            // at all.
            if (!entry.isCollapsed()) {
                // Add a separator iff the provider changed
                if (provLast != null && provLast != entry.getProvider()) {
                    addSeparator();
                }
                JComponent rendered = entry.render(this);
                add(rendered);

                if (entry.isAdvanced()) {
                    // Advanced items are always added but hidden unless advanced is on, so the
                    // toggle can reveal them without a rebuild.
                    rendered.setVisible(isAdvanced());

                    allAdvanced.add(rendered);
                }
            }

            // memorize the last provider
            provLast = entry.getProvider();
        }

        // Emits the trailing group, which no later provider change would flush.
        if (s_bShowBubbleDetails)
            flushDetailed(detailedItems, null);


        // The toggle row exists only when at least one advanced item was rendered.
        if (!allAdvanced.isEmpty()) {
            addAvancedHintMenu(allAdvanced);
        }

        pack();
    }


    private static final Icon LESS = RvIconHelper.setImageIcon("icons/actionpane/", "moins", 18);
    private static final Icon MORE = RvIconHelper.setImageIcon("icons/actionpane/", "plus", 18);

    /**
     * Create the menu that let to expand the Advanced menus...
     */
    private void addAvancedHintMenu(List<JComponent> allAdvanced) {
        RvTranslation itemTextON = new RvTranslation("ContextualMenuManager.ttc.advancedHint");
        RvTranslation itemTextOFF = new RvTranslation("ContextualMenuManager.ttc.advancedHintOFF");


        // Repacking after changing visibility makes the popup size follow the shown items.
        Consumer<Boolean> whatToDoWhenToggled = b -> {
            boolean value = RvUtil.unBox(b);
            setAdvanced(value);
            for (JComponent component : allAdvanced) {
                component.setVisible(value);
            }
            pack();
        };
        Supplier<Boolean> howToGetCurrentStatus = this::isAdvanced;

        Toggle toggleAdvanced = Toggle.createToggle(itemTextOFF, itemTextON, whatToDoWhenToggled, howToGetCurrentStatus);

        toggleAdvanced.setCheckType(Toggle.ToggleType.create(LESS, MORE));

        add(toggleAdvanced.render(this));
    }

    /**
     * Adds the pending collapsed entries when the provider changes (or at the end, when
     * <code>entry</code> is null), then queues <code>entry</code> if it is collapsed.
     *
     * @param detailedItems the pending collapsed entries
     * @param entry the current entry, or null to flush
     */
    private void flushDetailed(@NotNull List<IRvMenuItem> detailedItems, @Nullable IRvMenuItem entry) {
        // With nothing pending, a final flush adds no stray separator.
        if (entry == null && detailedItems.isEmpty())
            return;

        // Example: collapsed A1 and A2, then an entry from provider B. This adds a separator, A1
        // and A2 before B's own item is rendered.
        if (!detailedItems.isEmpty() && (entry == null || entry.getProvider() != detailedItems.get(0).getProvider())) {
            // Populate the lines again...
            addSeparator();
            for (IRvMenuItem entryDetailed : detailedItems) {
                add(entryDetailed.render(this));
            }
            detailedItems.clear();
        }
        if (entry != null && entry.isCollapsed()) {
            detailedItems.add(entry);
        }
    }

    /**
     * Toggle showing detailed info
     *
     * @return true iff details showing
     */
    public static boolean toggleShowDetails() {
        // Static, so the flag is shared by all popups.
        s_bShowBubbleDetails = !s_bShowBubbleDetails;
        return isDetailShown();
    }

    /**
     * @return true iff details showing
     */
    public static boolean isDetailShown() {
        return s_bShowBubbleDetails;
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // On n'a pas de content, donc rien n'est prevu a l'affichage
        if (m_currentContent == null)
            return;

        // If not in event dispatch thread, 'invokeLater' to defer displaying of component
        if (!SwingUtilities.isEventDispatchThread()) {
            // Repost to the event dispatch thread; sizes and positions are then read there.
            SwingUtilities.invokeLater(() -> show(invoker, x, y));
            return;
        }

        Component realInvoker;
        if (invoker == null) {
            realInvoker = RvAppState.ifCurrent(RvAppState::getApplicationFrame, null);
        } else {
            realInvoker = invoker;
        }
        // Tooltips are offset by POS_DECAL so the popup does not appear under the pointer.
        int yDecal = m_currentContent.isTooltip() ? POS_DECAL : 0;
        int xDecal = m_currentContent.isTooltip() ? POS_DECAL : 0;

        int finalX = x, finalY = y;

        // The flip logic runs only for an explicit invoker. With the fallback frame the
        // coordinates are used unchanged.
        if (invoker != null) {
            Dimension parentSize = realInvoker.getSize();
            Dimension currSize = getSize();
            // Uses the popup's last laid-out size. Example with parent width 800 and popup width
            // 200: x=500 gives 500+20+200=720 < 800, so x becomes 520. x=600 gives 820, so x
            // becomes 600-220=380, left of the pointer.
            if ((x + xDecal + currSize.width) < parentSize.width) {
                finalX = finalX + xDecal;
            } else {
                finalX = finalX - (xDecal + currSize.width);
            }
            if ((y + yDecal + currSize.height) < parentSize.height) {
                finalY = finalY + yDecal;
            } else {
                finalY = finalY - (yDecal + currSize.height);
            }
        }

        super.show(realInvoker, finalX, finalY);
    }

    public void showNextToMouse(Component invoker) {
        // Precondition: the pointer must be over the invoker, since getMousePosition returns null
        // otherwise.
        Point position = invoker.getMousePosition();

        show(invoker, position.x, position.y);
    }

    private Point getCenteredTextLoc(Graphics g, String text, Rectangle bounds) {
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.charsWidth(text.toCharArray(), 0, text.length());
        int height = metrics.charsWidth(text.toCharArray(), 0, text.length());

        if (width >= (int) bounds.getWidth()) {
            text = text.substring(0, MAX_TEXT);
            text += "...";
            width = metrics.charsWidth(text.toCharArray(), 0, text.length());
        }
        return new Point((int) ((bounds.getWidth() - width) / 2), (int) ((bounds.getHeight() - height) / 2));
    }

    /**
     * The 'action' of this item is given by a runnable...
     */
    protected class RvComponentPopupMenuItem extends JMenuItem implements ActionListener, Runnable {
        private Runnable m_actionToPerform;

        public RvComponentPopupMenuItem(@Nullable String theText, @Nullable Icon icon, @Nullable Runnable theAction) {
            super(theText, icon);
            this.m_actionToPerform = theAction;
            setFont(prefferedFont);

            this.addActionListener(this);
        }

        @Override
        public void paint(Graphics g) {
            // Items without an action are kept unarmed so they do not highlight. Items with an
            // action are drawn in the hyperlink colour.
            setOpaque(false);

            if (!this.hasAction()) {
                // in this case there is no action to take place. We should avoid some highlighting of menuItems...
                this.setArmed(false);
            } else {
                setForeground(RvUtilComponent.hyperLinkColor());
            }
            super.paint(g);
        }

        private boolean hasAction() {
            // RvUtil.DO_NOTHING counts as no action for painting, though run() still invokes it.
            if ((m_actionToPerform != null) && (m_actionToPerform != RvUtil.DO_NOTHING))
                return true;
            return false;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            this.run();
        }

        @Override
        public void run() {
            if (m_actionToPerform != null) {
                // execute the wanted action
                m_actionToPerform.run();
            }
        }

    }

    /**
     * Tells whether the given screen point lies outside the popup bounds grown by the hover threshold
     */
    public boolean isOutsideTolerance(float xScreen, float yScreen) {
        // A hidden popup counts as outside. This also avoids getLocationOnScreen, which throws
        // when the component is not showing.
        if (!isVisible() || !isShowing()) {
            return true;
        }

        // Get the bounds of the popup menu and empand them by the
        // applicable threshold value for leaving.
        Rectangle tol = getBounds();

        // We must take into account that our returned bounds from getBounds()
        // are relative to the parents coordinate system that the Popup has
        // been added to. So we need to convert this over to actual screen
        // coordinates
        Point posOnScreen = getLocationOnScreen();
        // getBounds is relative to the parent, so only its location is replaced by the screen
        // position.
        tol.setLocation(posOnScreen);


        // The tolerance is in pixels, so it is scaled by the screen scale.
        // Here we are doing to grow in the same x and y amounts,
        // but we're scaling based on the x axis.
        double scale = calculateScale();
        // Example: scale 2 gives 80 pixels added on every side, so the tolerance area is 160
        // pixels wider and taller than the popup.
        int hoverThreshold = (int) (HOVER_THRESHOLD * scale);

        tol.grow(hoverThreshold, hoverThreshold);

        return !tol.contains(xScreen, yScreen);
    }


    /**
     * @return the x scaling factor of the default transform of the graphics configuration,
     * or 1 when it is not available
     */
    private double calculateScale() {
        // There is no configuration before the popup is displayable, so the scale falls back to 1.
        GraphicsConfiguration configuration = getGraphicsConfiguration();
        if (configuration == null) {
            return 1d;
        }

        AffineTransform transform = configuration.getDefaultTransform();
        if (transform == null) {
            return 1d;
        }

        // The x scale is used for both axes.
        return transform.getScaleX();
    }

    public JComponent createItem(@Nullable String sText, @Nullable Icon icon, @Nullable Runnable rAction) {
        return new RvComponentPopupMenuItem(sText, icon, rAction);
    }

}
