/*
 * Checks in stages that the native libraries needed for STEP export can load: first the loader's
 * libraries plus CadExCore, then CadExSTEP, and finally constructs a STEPExport. Each failed stage
 * prints a French message and a stack trace, waits for input, and exits with 1 for a link error or
 * 2 for any other Error. Outside the development environment it also waits for input before
 * ending.
 */
import io.meltavex.RvIOCADExLoader;
import io.meltavex.STEPExport;

import java.io.IOException;

import util.RvDebug;
import util.logging.Rvlog;

public class HelloWorld {

	public HelloWorld() {
	}
	
	public static void main(String[] args) {
		System.out.println("Bonjour, nous allons tester la disponibilité des fonctions STEP");
		try {
			// A false return is turned into an UnsatisfiedLinkError so it takes the same path and
			// exit status 1 as a real link failure.
			if(!RvIOCADExLoader.loadLibraries()){
				throw new UnsatisfiedLinkError("dummy");
			}
			System.loadLibrary("CadExCore");
		} catch (java.lang.UnsatisfiedLinkError e) {
			System.err.println("impossible de charger les fonctions principales nécéssaires à STEP.\n");
			e.printStackTrace(System.err);
			waitInput();
			System.exit(1);
		}catch(java.lang.Error e){
			System.err.println("erreur imprévue en chargeant les fonctions principales nécéssaires à STEP.\n");
			e.printStackTrace(System.err);
			waitInput();
			System.exit(2);
		}
		System.out.println("Les fonctions générales sont OK. esai des fonctions spécifiques.");
		try {
			System.loadLibrary("CadExSTEP");
		} catch (java.lang.UnsatisfiedLinkError e) {
			System.err.println("impossible de charger les fonctions STEP.\n"+e);
			e.printStackTrace(System.err);
			waitInput();
			System.exit(1);
		}catch(java.lang.Error e){
			System.err.println("erreur imprévue en chargeant les fonctions STEP.\n");
			e.printStackTrace(System.err);
			waitInput();
			System.exit(2);
		}
		new STEPExport();
		
		
		System.out.println("Apparemment, tout est OK.");

		System.out.println();
		System.out.println("Merci.");
		if(!RvDebug.isDevelopmentEnvironment())
		waitInput();
	}
	
	/**
	 * Reads a single byte from standard input to pause; an IOException is only logged at debug
	 * level and the caller carries on.
	 */
	private static void waitInput(){
		try{
			System.out.println("Appuyez sur une touche");
			System.in.read();
		} catch (IOException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}	
	}

}
