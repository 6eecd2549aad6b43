/*
 * Reads input.properties, prints each key and its value followed by a blank line, then writes the
 * same properties unchanged to output_no.properties with a header ending in the current time.
 */
package scratchpad;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings( "nls" )
public class Translate {
	public static void main( final String[] args ) throws Exception {
		final Properties p = new Properties();
		p.load( new FileInputStream( "input.properties" ) );

		for ( final Map.Entry<?, ?> e : p.entrySet() ) {
			System.out.println( e.getKey() );
			final String value = (String) e.getValue();
			System.out.println( value );
			
			System.out.println();
		}
		p.store( new FileOutputStream( "output_no.properties" ), "Maskinoversat " + new Date() );
	}
}
