package util.components.filterbox;

import java.util.EventListener;

/** Follows the filter of a {@link RvFilterBox}. */
public interface RvStructureFilterListener extends EventListener {

	void structureFilterModified(RvStructureFilterEvent event);

	void structureFilterRemoved(RvStructureFilterEvent event);
}
