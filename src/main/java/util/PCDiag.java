/*
 * Runs the Windows dxdiag tool through cmd.exe to write a text diagnostic report to
 * DiagResults.txt in the working directory, returning an empty string on success and null after
 * logging any failure.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.logging.Rvlog;

public class PCDiag
{
    public static void main(String[] args) {
       getGraphicCardInfo();
    }
    
	public static String getGraphicCardInfo()
	{
		String strInfo =  "";
		try
		{
			Date dt = new Date();
			// The pattern and the two replaces turn a time of 14:05:09 into 14h05m09.
			String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt); 
			fdt = fdt.replace("_","h");
			fdt = fdt.replace(".","m");
			String dir =  "." ;
			String filePath = dir + "/" + "DiagResults.txt";
		
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "dxdiag", "/t", filePath);

			System.out.println("-- Executing dxdiag command --");
			Process p = pb.start();
			// Blocks until dxdiag exits, so the report is complete before the existence check.
			p.waitFor();
			File f = new File(filePath);
			
			if (f.exists())
			{
				BufferedReader buf  = new BufferedReader(new FileReader(filePath));
				buf.close();
			}
		
		}
		catch (Exception ex){			Rvlog.logger.debug(Rvlog.toString(ex));			return null;		}

		System.out.println("-- End of diagnostic --");
		return strInfo;
	}
	
}
