/*
 * Collects a property table into a string map while logging each entry at debug level with tab
 * indentation. The constructor prints the current indent, logs a header, then deepens the indent
 * by one tab. Each typed Apply overload funnels into OutputData, which logs the pair and stores
 * name and value as trimmed strings.
 */
package io.meltavex;

import cadex.Base_UTF16String;
import cadex.ModelData_PropertyTable;

import java.util.Objects;

import rv3D.NotNull;

import util.logging.Rvlog;
import util.orga.RvStringMap;

class PropertyVisitor extends ModelData_PropertyTable.VoidVisitor
{

    public PropertyVisitor()
    {
        // Starts at indent level zero.
        this( 0 );
    }

    public PropertyVisitor( int theIndent )
    {
        myIndent = new OutputIndentor( theIndent );
        myIndent.print();

        Rvlog.logger.debug( "Property table: " );
        // The header is logged before this increment, so every entry logged later sits one tab
        // deeper than its header.
        myIndent.myNumOfTabs += 1;
        m_map = new RvStringMap();
    }

    public void Apply( Base_UTF16String theName, int theValue )
    {
        OutputData( theName, theValue );
    }

    public void Apply( Base_UTF16String theName, double theValue )
    {
        OutputData( theName, theValue );
    }

    public void Apply( Base_UTF16String theName, Base_UTF16String theValue )
    {
        OutputData( theName, theValue.toString() );
    }

    protected <T> void OutputData( Base_UTF16String theName, T theValue )
    {
        myIndent.print();
        Rvlog.logger.debug( "{} : {}", theName, theValue );
        // Both sides are trimmed; an int 5 is stored as "5", and Objects.toString gives "null" for
        // a null value.
        getMap().put( theName.toString().trim(), Objects.toString( theValue ).trim() );
    }

    public RvStringMap getMap()
    {
        return m_map;
    }

    private final OutputIndentor myIndent;

    @NotNull
    private final RvStringMap m_map;
}
