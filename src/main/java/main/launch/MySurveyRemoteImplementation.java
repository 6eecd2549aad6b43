package main.launch;

import com.mysurvey.rv3d.main.launch.MySurveyViewerRemote;

import java.awt.Component;
import java.net.BindException;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import javax.swing.JOptionPane;

import main.MySurvey_Core;

import util.logging.Rvlog;

/**
 * Implementation for RMI connection between Mysurvey parents and children.
 * a child will be able to call method of MySurveyViewerRemote
 */
public class MySurveyRemoteImplementation implements MySurveyViewerRemote {
	/** Arbitrary remote port id - used by RMI */
	private static final int PORT = 63987; 
	/**
	 * Both the owning and the joining instance look the stub up under this name, so it must match
	 * on both sides.
	 */
	private static final String REMOTE_ID = "MYSURVEY-REMOTE-ID";
	private MySurveyViewerRemote m_remote;
	private MySurvey_Core m_core;
	
	@Override
	public boolean call(Map<String,String> params) throws RemoteException
	{			
		// After connect() creates the registry, m_remote is this, so the call goes to the local
		// core and does not loop back into itself.
		if (m_remote!=null && m_remote!=this) {//means exist, and its rmi and not local
			return m_remote.call(params);
		}
		//if I am the object answering,mean e another instance is launched.
		if (m_core!=null)
		{			
			Rvlog.logger.info("accepting new params from other launch instance : ");
			// If no core has been linked yet, the call returns false.
			return m_core.AcceptParams(params);
		}
		//else false
		return false;
	}

	public void link(MySurvey_Core core) {
		m_core = core;
	}

	@Override
	public boolean link(MySurveyViewerRemote mySurveyViewerRemote)throws RemoteException {
		m_remote = mySurveyViewerRemote;
		return true;
	}
	
	/**
	 * try to connect to a remote adresse. if the remote stub exists, we register on it. 
	 * @return true if we called another stub (remote MySurvey remotely) or false (if we open the remote stub)
	 */
	public boolean connect() //NOSONAR exception
	{
		
		try {
			
			// getRegistry does not contact the port, so reg is not null even when nothing is
			// listening there. A missing registry shows up only when list() fails below, which
			// leaves binds empty.
			Registry reg = LocateRegistry.getRegistry("localhost", PORT);
			System.out.println("Server recuperation OK");
			MySurveyViewerRemote stub = null;
			boolean isBound = false;
			
			if (reg!=null){
				//check si le stub est visible dans la liste des stubs de ce registry
				String[] binds = new String[0];
				System.out.println("listener seems attached, calling...");
				try
				{
					binds = reg.list();
				}					
				catch (RemoteException e)
				{}					
				for(String s : binds)
				{
					if (s.equals(REMOTE_ID))
					{
						isBound=true;
						break;
					}
				}
			}
			
			// true means another instance owns the registry and this one has linked to that
			// instance's stub.
			if (isBound)
			{
				//si le stuffest actif, on recupere le stub pour enregistrement.
				stub = (MySurveyViewerRemote) reg.lookup(REMOTE_ID);
				if (stub!=null){
					System.out.println("found exported stub : " + stub);
					link(stub); //attach the stub to its open stuf at the other side.
				}	
				return true;
			}
			else
			{
				// The registry and the exported object share PORT. If the port is already held, an
				// ExportException with a BindException cause follows.
				reg = LocateRegistry.createRegistry(PORT);
				stub = (MySurveyViewerRemote) UnicastRemoteObject.exportObject(this, PORT);
				reg.bind(REMOTE_ID, stub); //bind it so we can find is later.
				// Marks this instance as the owner, which call() and unlink() test.
				m_remote = this;
				return false;
			}			
		} catch (AccessException e) {
			System.err.println("Access exception: " );
			System.err.println(Rvlog.toString(e));
		}

		catch(ExportException e)
		{
			if (e.getCause() instanceof BindException)
			{
				System.err.println("already in use" + e.getMessage());
				Component parentComponent = null;
				if (m_core!=null)
				{
					parentComponent = m_core.getFrame();
				}
				
				JOptionPane.showMessageDialog(//NOSONAR affichage
						parentComponent,
						"It seems Another MySurvey was open before and it failed to exit properly. please open task manager and kill any MySurvey.exe or javaw.exe task that is running"
						);
				
				// Exits with status 1 after the dialog, so connect() never returns in this case.
				System.exit(1);//NOSONAR : exit 1	
			}
			else
			{
				System.err.println("Server export exception: " + e.getMessage());
				System.err.println(Rvlog.toString(e));		
			}
		}


		catch (RemoteException e) {
			System.err.println("Server exception: " + e.getMessage());
			System.err.println(Rvlog.toString(e));
		} catch (NotBoundException e) {
			System.err.println("Server Not boundB exception:");
			System.err.println(Rvlog.toString(e));
		}
		catch(Exception e)
		{
			System.err.println("Other exception: ");
			System.err.println(Rvlog.toString(e));		
		}
		//en cas d exception, on admet.
		return false;
	}

	/**
	 * our MySurvey is duplicated and open another view. so we do not unregist the
	 * unique Mysurvey from stub remote.
	 */
	public void unlink() {
		// Only the owner removes the name. The registry and the exported object stay alive.
		if (m_remote==this){//only unregist ourselves only if we own the stub.
			try {//Si on a un remote: cela signifie que soit on est le programme initial, soit une autre programme.
				//dans ce dernier cas, si on fermne notre vue, il ne faut pas fermer le stub.
				Registry reg = LocateRegistry.getRegistry("localhost",PORT);
				reg.unbind(REMOTE_ID);
			} catch (RemoteException | NotBoundException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			} 

		}
	}
}
