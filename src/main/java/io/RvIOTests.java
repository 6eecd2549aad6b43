/*
 * Reads a text export made of blocks that open with a line starting "NEW " and close with a line
 * starting "END". Inside a block, every trimmed line is kept in a list keyed by the element name.
 * An OWNER line also records its value as that element's parent. Reading stops at end of file, and
 * any exception is logged under the given file name.
 */
package io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.logging.Rvlog;

/**
 * Test de lecture/écriture
 */
public class RvIOTests {
	
	
	private void POC_importAttributesPDMS( String filename ) {

		File fileToLoad = new File(filename) ;
		
		
		try (InputStream fis = new FileInputStream(fileToLoad)) {
			
			// bytes -> chars
			Reader theReader = new InputStreamReader( fis ) ;
			
			BufferedReader bufferedReader = new BufferedReader( theReader ) ;
			
			
			
			String line = null;
						
			int linectr = 0;

			boolean bInsideMetadata = false;
			
			List<String> currentMetadata = null;
			
			Map<String,List<String>> metadataMap = new HashMap<>();
			
			Map<String,String> mapParents = new HashMap<>();
			
			String elemName = "";
			
			
			while (( line = bufferedReader.readLine()) != null ) {
				linectr++;

				if ( line.trim().startsWith("NEW ")) {

					// Splits on single spaces, so runs of spaces yield empty words that become
					// part of the name.
					String[] tmpSplit = line.trim().split(" ");

					// nom long : tous les mots jusqu'à "of"
					elemName = tmpSplit[1];
					// The name is built from the words after NEW up to "of", matched in any case.
					// For example, "NEW PIPE /P1 of ZONE" gives "PIPE /P1". A repeated name
					// replaces the earlier list in metadataMap.
					for ( int i = 2 ; i < tmpSplit.length ; i++ ) {
						
						String tmpElem = tmpSplit[i].trim().toLowerCase();
						
						if ( "of".equals(tmpElem) ) {
							break;
						}
						
						elemName += " ";
						elemName += tmpSplit[i];
					}

					
					bInsideMetadata = true;
					
					currentMetadata = new ArrayList<>();
					metadataMap.put( elemName , currentMetadata );
					
				} else if ( line.trim().startsWith("END") ) {

					bInsideMetadata = false; // fin de collection des infos à charger pour cette instance
					
				} else {
					if ( bInsideMetadata ) {
						// Only lines inside an open block are kept. Lines between an END and the
						// next NEW are dropped.
						currentMetadata.add( line.trim() );
						
						if ( line.trim().startsWith("OWNER") ) {
							// "OWNER := =/Z1" splits into "OWNER " and " =/Z1", giving "/Z1" after
							// trim and the leading "=" is removed. A line with no ":=" throws, and
							// the catch below logs it.
							String[] tmpSplit = line.trim().split(":=");
							String dataStr = tmpSplit[1].trim();

							if ( dataStr.startsWith("=") ) {
								dataStr = dataStr.substring(1);
							}
							
							mapParents.put( elemName , dataStr );
						}
					}
				}
			}

			
			// give back memory
			
			if ( bufferedReader != null ) {
				bufferedReader.close();
				bufferedReader = null;
			}
			
			
		} catch (Exception ex) {
			Rvlog.logger.error(new StringBuilder("RvLocator::getLocatorInfo => failed loading file ").append(filename).toString());
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		
	}
	
}
