package util.indexation;

/**
 * Map of areas used to partition records in regions.
 * <p>
 * The map holds nbSubdivPlane horizontal subdivisions and nbSubdivPlane/2 vertical subdivisions.
 * A cell (iH, iV) is identified by the region ID iV*nbSubdivPlane+iH, regions starting at 0.
 * </p>
 * Use {@link #setValue(int, int, boolean)} to change the map rather than tampering with the data structure.
 */
public class RvAreaRangeMap {
	
	// dimensions  : (row, column)
	private boolean[][] m_map = null;
	
	public int nbSubdivPlane() { 
		return m_map != null ? m_map.length : 0;
	}
	
	// order of the indices matters: horizontal first, then vertical
	public void setValue( int iH, int iV, boolean val){
		if (m_map != null)
			m_map[iH][iV] = val;
	}
	
	public boolean getValue( int iH, int iV ){
		return m_map != null ? m_map[iH][iV] : false;
	}
	
	// quoted string map, to be used in SQL table queries
	public String mapDB() {
		return '\''+areaRangMap2String()+'\'';
	}
	
	/**
	 * nbSubdivPlane 8 gives an 8 x 4 grid with region IDs 0 to 31. A count of 5 gives 5 x 2,
	 * because the half is truncated.
	 */
	public RvAreaRangeMap(int nbSubdivPlane) {
		int nbSubdivVertical = (int) (0.5 * nbSubdivPlane );
		m_map = new boolean[nbSubdivPlane][ nbSubdivVertical ]; 
		// i,j from 0 included to their dimension excluded
		for (int i=0; i<nbSubdivPlane; i++)
			for (int j=0 ; j< nbSubdivVertical ; j++)
				m_map[i][j] = false; 
	} 

	/**
	 * @param anotherMap map whose set cells are merged into this map
	 */
	public void updateMap(RvAreaRangeMap anotherMap) { 
		if (m_map == null)
			return; 
		
		final int nbSubdivPlane = m_map.length;
		// The bounds come from this map, so anotherMap must be at least as large or getValue
		// throws. Cells are only set here and never cleared, which makes this a union.
		final int nbSubdivVertical = (int) (0.5 * nbSubdivPlane);
		for (int iH=0 ; iH<nbSubdivPlane; ++iH) {
			for(int iV=0 ; iV<nbSubdivVertical; ++iV) {
				if (anotherMap.getValue(iH, iV)) {
					m_map[iH][iV] = true;
				}
			}
		}  
		
	}
	
	/**
	 * @param str : string formatted space separated holding regions ID
	 * @param nbSubdivPlane : number of horizontal subdivisions
	 * @return the map with the listed regions set
	 */
	public static RvAreaRangeMap string2AreaRangeMap(String str, int nbSubdivPlane) { 
		RvAreaRangeMap map = new RvAreaRangeMap(nbSubdivPlane);
		
		// A blank string gives an empty map. A null string throws NullPointerException.
		if (!str.trim().isEmpty()) {
			// Tokens must be separated by single spaces. An empty token from doubled or leading
			// spaces makes parseInt throw NumberFormatException.
			String[] tmpSplit = str.split(" ");
			for (int i=0; i<tmpSplit.length; i++) { 
				int val = Integer.parseInt(tmpSplit[i].trim());
				// This inverts iV*nbSubdivPlane+iH: with nbSubdivPlane 8, ID 13 gives iV 1 and iH
				// 5. An ID beyond the grid makes setValue throw ArrayIndexOutOfBoundsException.
				int iV = (int) (( (float) val )/nbSubdivPlane);
				int iH = val-( iV*nbSubdivPlane );
				
				map.setValue(iH, iV, true);
			}
			
			return map;
		}
		
		// otherwise the map stays empty
		return map;
		
	}
	
	public String areaRangMap2String() { 
		String line = ""; 
		if( m_map == null )
			return line; 
		
		final int nbSubdivPlane = m_map.length;
		final int nbSubdivVertical = m_map[0].length;
		// IDs come out in iH-major order, not sorted. With nbSubdivPlane 4 and cells (0,1) and
		// (1,0) set, the string is "4 1". string2AreaRangeMap accepts IDs in any order.
		for (int i=0 ; i<nbSubdivPlane; i++) {
			for(int j=0 ; j<nbSubdivVertical; j++) {
				if (m_map[i][j]) {
					if (line.equals(""))
						line = Integer.toString(j*nbSubdivPlane+i);
					else
						line = line + ' ' + (j*nbSubdivPlane+i);
				}
			}
		} 
		
		return line;
	}
}
