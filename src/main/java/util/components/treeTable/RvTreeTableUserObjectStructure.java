package util.components.treeTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.gen.RvUtil;

/**
 * A node of the tree-table model: an optional object for the node itself ("me"), its leaf objects,
 * and child structures of the same type. The null checks in the loops stay even though add methods
 * reject null.
 */
public class RvTreeTableUserObjectStructure
{
	private RvTreeTableUserObject m_me = null;
	private List<RvTreeTableUserObjectStructure> m_subtrees = null;
	private List<RvTreeTableUserObject> m_objects = null;
	/**
	 * -1 means the total has not been computed yet. Once calculateSize stores a value it is kept:
	 * the add, remove and empty methods never reset it.
	 */
	private int m_totalSize = -1;

	public RvTreeTableUserObject getMe()
	{
		return m_me;
	}

	public List<RvTreeTableUserObject> getObjects()
	{
		return m_objects;
	}

	public List<RvTreeTableUserObjectStructure> getSubTrees()
	{
		return m_subtrees;
	}

	public RvTreeTableUserObjectStructure()
	{
		// Copy-on-write lists give each loop a snapshot, so the recursive walks below do not throw
		// ConcurrentModificationException if the lists change meanwhile.
		m_subtrees = new CopyOnWriteArrayList<RvTreeTableUserObjectStructure>();
		m_objects = new CopyOnWriteArrayList<RvTreeTableUserObject>();
	}

	/**
	 * Recursive, but only the contents are cleared: each subtree stays attached, so the shape
	 * survives with empty nodes. The cached size is not reset.
	 */
	public void emptyMe()
	{
		m_me = null;
		if (m_objects != null)
			m_objects.clear();
		if (m_subtrees != null)
		{
			for (RvTreeTableUserObjectStructure subtree : m_subtrees)
			{
				if (subtree == null)
					continue;
				subtree.emptyMe();
			}
		}
	}

	public void setMe(RvTreeTableUserObject obj)
	{
		m_me = obj;
	}

	public void addObject(RvTreeTableUserObject obj)
	{
		if (obj == null)
			return;
		m_objects.add(obj);
	}

	public void removeObject(RvTreeTableUserObject obj)
	{
		if (m_objects.contains(obj))
		{
			m_objects.remove(obj);
		}
	}

	public void removeAllObjects()
	{
		m_objects.clear();
	}

	public void removeAllSubTrees()
	{
		m_subtrees.clear();
	}

	public void addSubTree(RvTreeTableUserObjectStructure subTree)
	{
		if (subTree == null)
			return;
		m_subtrees.add(subTree);
	}

	public void insertSubTree(int index, RvTreeTableUserObjectStructure subTree)
	{
		if (subTree == null)
			return;
		// index must be in 0..size, otherwise the list throws IndexOutOfBoundsException.
		m_subtrees.add(index, subTree);
	}

	public void removeSubTree(RvTreeTableUserObjectStructure subTree)
	{
		if (m_subtrees.contains(subTree))
		{
			m_subtrees.remove(subTree);
		}
	}

	@Override
	public RvTreeTableUserObjectStructure clone()
	{
		// Leaf objects and subtrees are cloned deeply and null entries are dropped, but "me" is
		// shared by reference. The clone starts with no cached size.
		RvTreeTableUserObjectStructure cloneVersion = new RvTreeTableUserObjectStructure();

		cloneVersion.setMe(m_me);

		if (m_objects != null)
		{
			for (RvTreeTableUserObject ttuo : m_objects)
			{
				if (ttuo == null)
					continue;
				RvTreeTableUserObject ttuo_clone = ttuo.clone();
				cloneVersion.addObject(ttuo_clone);
			}
		}

		if (m_subtrees != null)
		{
			for (RvTreeTableUserObjectStructure subtree : m_subtrees)
			{
				if (subtree == null)
					continue;
				cloneVersion.addSubTree(subtree.clone());
			}
		}

		return cloneVersion;
	}

	/**
	 * getParentByUserData this will take a converted object userdata and return the parent RvTreeTableUserObjectStructure that contains it.
	 * @param userData - the JTree object component that is for the RvTreeTableNode that has this userdata, or it could be the object whose subtree of objects has the object we are looking for
	 * @return the parent RvTreeTableUserObjectStructure that contains the RvTreeTableUserObject that was the origin of this userData.
	 */
	public RvTreeTableUserObjectStructure getParentByUserData(Object userData)
	{
		// Matching is by reference (==), not equals. Returns this node when a direct object or a
		// direct subtree's "me" holds userData.
		for (RvTreeTableUserObject child : m_objects)
		{
			if (child == null)
				continue;
			if (child.getTreeTableComponent() == userData)
			{
				return this;
			}
		}
		for (RvTreeTableUserObjectStructure subtree : m_subtrees)
		{
			if (subtree == null)
				continue;
			if (subtree.getMe() != null)
			{
				if (subtree.getMe().getTreeTableComponent() == userData)
					return this;
			}
			else
			{
				// A subtree without "me" counts as a match for a null userData.
				if (userData == null)
					return this;
			}
			RvTreeTableUserObjectStructure parent = subtree.getParentByUserData(userData);
			if (parent != null)
				return parent;
		}
		return null;
	}

	/**
	 * getByUserData this will take an arbitrary objects userData and find it's RvTreeTableUserObjectStructure.  userData
	 * is set for the JTree object component, which will be an instance of RvTreeTableNode with the same userdata as the
	 * RvTreeTableUserObject it represents.
	 * @param userData - the JTree object component that is for the RvTreeTableNode that has this userdata, or it could be the object whose subtree of objects has the object we are looking for
	 * @return the RvTreeTableUserObjectStructure that has the RvTreeTableUserObject that was the origin of this userData
	 */
	public RvTreeTableUserObjectStructure getByUserData(Object userData)
	{
		// Unlike getParentByUserData, this returns the node that owns the match: the node itself,
		// or the subtree whose "me" matches.
		if (getMe() != null)
		{
			if (getMe().getTreeTableComponent() == userData)
				return this;
		}
		for (RvTreeTableUserObject child : m_objects)
		{
			if (child == null)
				continue;
			if (child.getTreeTableComponent() == userData)
			{
				return this;
			}
		}
		for (RvTreeTableUserObjectStructure subtree : m_subtrees)
		{
			if (subtree == null)
				continue;
			// Subtrees without "me" are skipped together with everything below them, so their
			// contents are never found here.
			if (subtree.getMe() == null)
				continue;

			if (subtree.getMe().getTreeTableComponent() == userData)
				return subtree;

			RvTreeTableUserObjectStructure parent = subtree.getByUserData(userData);
			if (parent != null)
				return parent;
		}

		return null;
	}

	public RvTreeTableNode toTreeTableNode(String[] fieldNames)
	{
		// Child order is fixed: leaf objects first, then subtree nodes, each in list order.
		RvTreeTableNode root = new RvTreeTableNode(this.getMe(), fieldNames);

		for (RvTreeTableUserObject obj : this.getObjects())
		{
			root.add(new RvTreeTableNode(obj, fieldNames));
		}

		for (RvTreeTableUserObjectStructure subTree : this.getSubTrees())
		{
			RvTreeTableNode groupNode = subTree.toTreeTableNode(fieldNames);
			if (groupNode != null)
				root.add(groupNode);
		}

		return root;
	}

	/**
	 * calculateSize iterate over the children to calculate the total amount of entries.  To speed up operations, this count is then cached for later use.
	 * @return the total amount of entries in this structure.
	 */
	public synchronized int calculateSize()
	{
		// Counts leaf objects and subtrees at every level, but no "me" node, not even this one.
		// Example: 2 objects plus 1 subtree holding 3 objects gives 2 + 1 + 3 = 6.
		if (m_totalSize == -1)
		{
			int size = 0;
			size += m_objects != null ? m_objects.size() : 0;
			size += m_subtrees != null ? m_subtrees.size() : 0;
			for (RvTreeTableUserObjectStructure subtree : m_subtrees)
			{
				if (subtree == null)
					continue;
				size += subtree.calculateSize();
			}
			m_totalSize = size;
		}
		return m_totalSize;
	}

	public int getCachedTotalNodes()
	{
		// Returns -1 until calculateSize has run.
		return m_totalSize;
	}

	/**
	 * appendDescription this will compile a list of strings that describe the layout of the structure
	 * @param lines - the list the description lines are appended to.
	 * @param bWithObjects - when true, the Objects will also be listed in the description
	 * @param indent - the amount of spaces to indent the output.
	 */
	public void appendDescription(List<String> lines, boolean bWithObjects, int indent)
	{
		// Each level adds 3 spaces, and objects are indented one step under their node's name.
		// With indent 0: the name at column 0, its objects and child names at 3, the grandchildren
		// at 6.
		final int indentStep = 3;
		String indentStr = "";
		for (int i = 0; i < indent; i++)
			indentStr += " ";

		if (m_me == null)
		{
			lines.add(indentStr + "[UNASSIGNED]");
			// A node without "me" prints only the placeholder. Its objects and subtrees are not
			// listed.
			return;
		}

		String name = "";
		Object obj = null;
		// A missing field, or a null value (which fails on toString), falls back to the
		// placeholder text.
		try
		{
			obj = m_me.getFieldValue("name");
			name = obj.toString();
		}
		catch (Exception e)
		{
			name = "[unknown field name()]";
		}
		lines.add(indentStr + name);
		for (int i = 0; i < indentStep; i++)
			indentStr += " ";
		if (bWithObjects)
		{
			if (!RvUtil.isNullOrEmpty(m_objects))
			{
				for (RvTreeTableUserObject ttuo : m_objects)
				{
					if (ttuo == null)
						continue;
					try
					{
						obj = ttuo.getFieldValue("name");
						name = obj.toString();
					}
					catch (Exception e)
					{
						name = "[unknown field name()]";
					}
					lines.add(indentStr + "object : " + name);
				}
			}
		}

		if (!RvUtil.isNullOrEmpty(m_subtrees))
		{
			for (RvTreeTableUserObjectStructure subtree : m_subtrees)
			{
				if (subtree == null)
					continue;
				subtree.appendDescription(lines, bWithObjects, indent + indentStep);
			}
		}
	}
}
