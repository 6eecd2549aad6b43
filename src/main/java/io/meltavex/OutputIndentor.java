/*
 * Holds a nesting depth and turns it into a text prefix made of one dash per level followed by a
 * space; the scene visitor raises and lowers the depth as it enters and leaves instances and
 * parts.
 */
package io.meltavex;

public class OutputIndentor
{

    public int myNumOfTabs;

    public OutputIndentor ()
     {
          myNumOfTabs = 0;
     }

    public OutputIndentor (int theNumOfTabs)
     {
          myNumOfTabs = theNumOfTabs;
     }
  
    public void print()
    {
    }
    
    /**
     * For example, a depth of 3 gives "--- " and 0 gives a single space; the capacity allows one
     * character per dash plus the space.
     */
    public String indentStr()
    {
        StringBuilder sb = new StringBuilder(myNumOfTabs+1);
        for(int i = 0; i<(myNumOfTabs); i++)
        {
            sb.append("-");
        }
        sb.append(" ");
        return sb.toString();
    }

}
