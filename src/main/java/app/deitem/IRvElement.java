package app.deitem;

import algo.IRvVolume;

import properties.IRvPropertyGetter;

import util.components.treeTable.IRvTreeTableComponent;

/** An element of the data explorer (an item or a group): a volume of space that can be moved
 * about its pivots, whose properties can be read, and that shows in the browsers' trees. */
public interface IRvElement extends IRvVolume, IRvPropertyGetter, IRvTreeTableComponent
{
}
