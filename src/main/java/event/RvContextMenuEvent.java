package event;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;

import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * Component may be null and the point defaults to the origin; the provider and point are the only
 * required values.
 */
public record RvContextMenuEvent (@Nullable Component component, @NotNull IRvMenuProvider prov,  @NotNull Point mousePos, boolean isAdvanced)
{

    /**
     * Rejects a null provider or position at construction, so every constructor and copy below
     * fails early rather than at menu time.
     */
    public RvContextMenuEvent {
        Objects.requireNonNull(prov);
        Objects.requireNonNull(mousePos);
    }

    public Collection<IRvMenuItem> getItems(){
        // The provider receives the whole event, so the item list may depend on position,
        // component and the advanced flag.
        return prov().getContextualMenuItems(this);
    }

    public RvContextMenuEvent(@NotNull IRvMenuProvider p, Point mousePos) {
        this(null, p, mousePos, false);
    }

    public RvContextMenuEvent(@Nullable Component fromThisComponent, @NotNull IRvMenuProvider prov, int mouseX, int mouseY) { this(fromThisComponent, prov, new Point(mouseX,mouseY), false); }

    public RvContextMenuEvent(@Nullable Component fromThisComponent, @NotNull IRvMenuProvider prov, Point mousePos) {
        this(fromThisComponent, prov, new Point(mousePos), false);
    }

    public RvContextMenuEvent(@Nullable Component fromThisComponent, @NotNull IRvMenuProvider prov) {
        // Uses the origin (0,0) when no mouse position is known.
        this(fromThisComponent, prov, new Point(),false);
    }

    public RvContextMenuEvent(@NotNull IRvMenuProvider provider, @NotNull MouseEvent e, @Nullable Component comp) {
        // Holding Shift during the click requests the advanced menu.
        this(comp, provider, e.getPoint(), e.isShiftDown() );
    }

    /**
     * Creates a {@link RvContextMenuEvent} with {@link MouseEvent} details.
     *
     * @param e - Mouse event to extract details from
     */
    public RvContextMenuEvent(@NotNull IRvMenuProvider provider, @NotNull MouseEvent e) {
        this(e.getComponent(), provider, e.getPoint(), e.isShiftDown() );
    }

    /**
     * Creates a copy of this event with updated advanced state.
     *
     * @param val - New advanced state
     * @return A new context menu event with specified advanced state
     */
    public RvContextMenuEvent advanced(boolean val) {
        // Copies the point because Point is mutable, so the copy and the original never share one
        // position object.
        return new RvContextMenuEvent( component, prov, new Point(mousePos), val);
    }

    /**
     * Creates an advanced copy of this event.
     *
     * @return A new advanced context menu event
     */
    public RvContextMenuEvent advanced() {
        return advanced(true);
    }

    /**
     * Shows popup menu with specified advanced state.
     *
     */
    public void showPopupMenu(boolean advanced) {
        // Shows a copy with the flag applied and leaves this event's flag unchanged.
        advanced(advanced).showPopupMenu();
    }

    /**
     * Shows popup menu with this event's advanced state.
     *
     */
    public void showPopupMenu() {
        RvPopupContent popup = RvPopupMenu.createMenuPopup(this);
        // The point is taken relative to the component, as MouseEvent.getPoint reports it.
        RvPanel.showTipPopUp(popup, component(), mousePos().x, mousePos().y);
    }


    /**
     * Creates a copy of this event with one value replaced.
     *
     * @param comp    - Replacement component
     * @param prov    - Replacement menu provider
     * @param mousePos- Replacement mouse position
     *
     * @return A new context menu event with updated values
     */
    public RvContextMenuEvent with(Component comp)     { return new RvContextMenuEvent(comp, prov, new Point(mousePos), isAdvanced); }
    /**
     * A null provider here throws from the compact constructor.
     */
    public RvContextMenuEvent with(IRvMenuProvider prov) { return new RvContextMenuEvent(component, prov, new Point(mousePos), isAdvanced); }
    public RvContextMenuEvent with(Point mousePos)        { return new RvContextMenuEvent(component, prov, new Point(mousePos), isAdvanced); }

}
