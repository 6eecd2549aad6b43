package app.model;

import app.appstate.RvAppState;

import java.nio.file.Path;
import java.util.List;

import util.components.treeTable.IRvTreeTableComponent;

import view.threed.RvPanel3D;

/**
 * A 3D model file of the model folder, as shown in a tree: dragged onto a 3D view, it is imported.
 */
public class RvModelStructureNode implements IRvTreeTableComponent
{
	private final Path m_pathModel;

	public RvModelStructureNode(Path pathModel)
	{
		m_pathModel = pathModel;
	}

	@Override
	public boolean allowsMove()
	{
		return true;
	}

	/** Imports the model into the application from the 3D view it was dropped on. */
	public void spawn(RvPanel3D panel)
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null)
		{
			appState.askToImport(List.of(m_pathModel.toFile()));
		}
	}

	@Override
	public String toString()
	{
		return m_pathModel.getFileName().toString();
	}
}
