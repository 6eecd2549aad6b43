/*
 * Loads the CadExCore native library when the class is initialized, then in main activates a
 * license, routes every logger level from Trace to Fatal into log.txt, and reads the one file
 * named on the command line into a model. Each failure prints a message and exits with status 1.
 */
import cadex.Base_Logger;
import cadex.Base_LoggerFileAppender;
import cadex.Base_UTF16String;
import cadex.LicenseManager;
import cadex.ModelData_Model;
import cadex.ModelData_ModelReader;

public class CadEXHello {
  static {
    // Runs before main, so a missing library ends the program before any license or logging work
    // starts.
    try { System.loadLibrary("CadExCore"); }
    catch (UnsatisfiedLinkError ex) {
      System.err.println("Native code library failed to load.\n" + ex);
      System.exit(1);
    }
  }

  public static void main(String[] args) {
    String aKey = "YOUR_CADEX_LICENSE_KEY";

    if (!LicenseManager.Activate(aKey)) {
      System.out.println("Failed to activate CAD Exchanger license.");
      System.exit(1);
    }

    Base_Logger aLogger = Base_Logger.GlobalInstance();
    aLogger.SetLevel(Base_Logger.Level.Trace);
    Base_LoggerFileAppender aFileAppender = new Base_LoggerFileAppender("log.txt");
    aLogger.Register(
      aFileAppender,
      Base_Logger.Level.Trace,
      Base_Logger.Level.Fatal);

    // The argument check comes after license activation and logger setup, so both run even when
    // the usage message is printed.
    if (args.length != 1) {
      System.out.println("Usage:  <input_file>, where:");
      System.out.println("    <input_file>  is a name of the .sat file to be read");
      System.exit(1);
    }
  
    String aSource = args[0];

    ModelData_ModelReader aReader = new ModelData_ModelReader();
    ModelData_Model aModel = new ModelData_Model();
    if (!aReader.Read(new Base_UTF16String(aSource), aModel)) {
      System.out.println("Failed to open and convert the file " + aSource);
      System.exit(1);
    }
  }
}
