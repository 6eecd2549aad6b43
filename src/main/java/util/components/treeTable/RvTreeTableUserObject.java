package util.components.treeTable;

import decision.RvBooleNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import tasks.RvTask;

import util.orga.RvMethodHandler;

public class RvTreeTableUserObject implements Transferable {
	public static final DataFlavor INFO_FLAVOR=new DataFlavor(RvTreeTableUserObject.class, "Personal Information");
	/**
	 * getTransferDataFlavors returns this array itself, so a change made by any caller affects
	 * every instance.
	 */
	public static DataFlavor s_flavors[]={INFO_FLAVOR};

	private IRvTreeTableComponent m_data;
	private RvTask m_assignedTask;			// en caso de que exista una tarea asociada a esta entrada de la tabla

	public IRvTreeTableComponent getTreeTableComponent()		{return m_data;}
	public RvTask getAssignedTask()											{return m_assignedTask;}

	public void setAssignedTask(final RvTask task)		{ m_assignedTask=task;}


	public void setTreeTableComponent(final IRvTreeTableComponent obj)	{m_data=obj;}
	public RvTreeTableUserObject (final IRvTreeTableComponent data)		{m_data=data;}

	public boolean allowsMove() {
		// Without a component, moves are refused.
		return m_data!=null?m_data.allowsMove():false;
	}

	public boolean allowsAsChild(final RvTreeTableUserObject ttuo) {
		final IRvTreeTableComponent comp=ttuo!=null?ttuo.getTreeTableComponent():null;
		// A null argument, or one without a component, is never accepted as a child.
		if (comp==null) return false;
		return m_data!=null?m_data.allowsAsChild(comp):false;
	}

	/**
	 * Este método es muy análogo a {@link #allowsAsChild(RvTreeTableUserObject)}, pero consulta las reglas
	 * estructurales del componente.
	 *
	 * @param ttuo es el objeto que se quiere insertar como hijo.
	 */
	public boolean structureAllowsAsChild(final RvTreeTableUserObject ttuo) {
		final IRvTreeTableComponent comp=ttuo!=null?ttuo.getTreeTableComponent():null;
		if (comp==null) return false;
		return m_data!=null?m_data.structureAllowsAsChild(comp):false;
	}

	/**
	 * Devuelve el valor de un campo determinado de la clase IRvTreeTableComponent.
	 * Se usa particularmente para mostrar valores asociados a un objeto en un treetable.
	 *
	 * Si el componente implementa la interface IRvTableDisplayable, el valor se obtiene a través de ella;
	 * en caso contrario se invoca el método del mismo nombre.
	 *
	 * @param fieldName es el nombre del campo cuyo valor se devolverá.
	 * @return el valor solicitado o null en caso de que no haya componente.
	 */
	public Object getFieldValue(final String fieldName) throws Exception {
		if (m_data==null)
			return null;

		if (m_data instanceof IRvTableDisplayable) {
			final IRvTableDisplayable dis=(IRvTableDisplayable) m_data;
			return dis.invoke(fieldName);
		} else
			return RvMethodHandler.invokeMethod(fieldName, m_data);
	}

	/*
	 * Transferable interface
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return s_flavors;
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return flavor.equals(INFO_FLAVOR);  //If there be only DataFlavor we have to check for it.
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The transfer hands over this very object rather than a copy, so the receiver works on
		// the same instance and its component.
		if(flavor.equals(INFO_FLAVOR))
			return this;

		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public RvTreeTableUserObject clone() {
		// The copy shares the same component and starts with no assigned task.
		return (new RvTreeTableUserObject(m_data));
	}

	/**
	 * Verifica si el objeto satisface la condición del filtro.
	 *
	 * @param conditionTree es el árbol que define la condición a comprobar.
	 * La condición debe haber sido definida previamente.
	 */
	public boolean verifyFilterConditions(final RvBooleNode conditionTree) {
		// No condition means no filter, so every object passes.
		if (conditionTree==null)
			return true;

		return conditionTree.verifiesCondition(m_data);
	}
}
