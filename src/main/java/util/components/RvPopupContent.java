/*
 * Collects the menu entries shown in a popup, in insertion order, together with tooltip and
 * advanced flags. It answers questions about the property providers those entries point to. The
 * entry list is never null; a null entry is rejected and a null collection is ignored.
 */
package util.components;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;

/**
 * In relation to {@link IRvMenuItem}, {@link IRvPropertyProvider}, {@link RvPopupMenu.RvMenuItem}, {@link RvPopupMenu}, this class created
 * the content to be displayed in the {@link RvPopupMenu}. It holds a list of {@link IRvMenuItem} and some flags
 * 
 * Some of the content can be advanced, some can be tooltips. Some menuItem contains link : {@link IRvPropertyProvider}
 *
 */
public class RvPopupContent {

  /**
   * Returns this so that calls can be chained.
   */
  public RvPopupContent setTooltip(boolean bTooltip) {
    m_bTooltip = bTooltip;
    return this;
  }

  public boolean isTooltip() {
    return m_bTooltip;
  }

  public void setAdvanced(boolean advanced) {
    m_advanced = advanced;
  }

  public boolean isAdvanced() {
    return m_advanced;
  }

  @Override
  public String toString() {
    return "Popup content for " + m_vBubbleEntries;
  }

  /**
   * Returns a copy, so callers cannot change the stored entries through it.
   */
  public List<IRvMenuItem> getEntries() {
    return new ArrayList<>(m_vBubbleEntries);
  }

  /**
   * Compares providers by identity and is true for an empty list. Null providers are skipped until
   * the first non-null one is found, but after that a null counts as a different provider.
   */
  public boolean hasSoleProvider() {
    IRvPropertyProvider prov = null;
    for (IRvMenuItem entry : m_vBubbleEntries) {
      if (prov == null) {
        prov = entry.getProvider();
      } else if (prov != entry.getProvider()) {
        return false;
      }
    }
    return true;
  }
  //// fields

  @NotNull
  private final List<IRvMenuItem> m_vBubbleEntries = new ArrayList<>();
  private boolean m_bTooltip = false;
  private boolean m_advanced;

  /**
   * The created entry is not marked advanced and has no action; the provider and text may both be
   * null.
   */
  public void addContent(@Nullable IRvPropertyProvider prov, @Nullable RvTranslation tr) {
    addContent(prov, tr, null);
  }

  public RvPopupMenu.RvMenuItem addContent(@Nullable IRvPropertyProvider prov, @Nullable RvTranslation tr,
      @Nullable Icon icon) {
    RvPopupMenu.RvMenuItem entry = new RvPopupMenu.RvMenuItem(tr, false, icon, null);
    entry.setProvider(prov);
    addContent(entry);
    return entry;
  }

  /**
   * Returns false only for a null entry; duplicates are accepted.
   */
  public boolean addContent(@Nullable IRvMenuItem entry) {
    if (entry == null) {
      return false;
    }
    m_vBubbleEntries.add(entry);
    return true;
  }

  public void addContent(@NotNull Collection<IRvMenuItem> entries) {
    if (entries != null) {
      m_vBubbleEntries.addAll(entries);
    }
  }

  public boolean hasContent() {
    return !m_vBubbleEntries.isEmpty();
  }

  /**
   * Order is ignored: sources [A, B] match items [B, A], but not [A] or [A, B, C].
   */
  public boolean isSource(@Nullable List<RvDEItem> items) {
    if (items == null) {
      return false;
    }
    List<IRvPropertyProvider> sources = getSources();
    if (items.size() == sources.size() && sources.containsAll(items)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the provider of the earliest entry that has one, or null.
   */
  @Nullable
  private Object getFirstSource() {
    for (IRvMenuItem i : m_vBubbleEntries) {
      if (i.getProvider() != null) {
        return i.getProvider();
      }
    }
    return null;
  }

  /**
   * Distinct non-null providers are listed in first-seen order, with duplicates removed by equals.
   */
  @NotNull
  public List<IRvPropertyProvider> getSources() {
    List<IRvPropertyProvider> provs = new ArrayList<>();
    for (IRvMenuItem i : m_vBubbleEntries) {
      if ((i.getProvider() != null) && (!provs.contains(i.getProvider()))) {
        provs.add(i.getProvider());
      }
    }
    return provs;
  }

}
