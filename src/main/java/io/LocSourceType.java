/*
 * Lists the kinds of located source data (PTX and E57 scan variants, panoramas, virtual stations,
 * points of interest, user data), each with a name, a description and an icon path. find maps a
 * string to a constant by either the stored name or the constant's own name, and falls back to
 * UNDEFINED. The list methods and predicates group the constants into scan and panorama families.
 */
package io;

import java.util.Arrays;
import java.util.List;

import util.logging.Rvlog;

public enum LocSourceType {
	
	UNDEFINED("Undefined", "Undefined", "question.png"),
	PTX("PTX", "PTX", "icons/msimport/cloud_empty.png"),
	PTXBW("PTXBW", "PTX intensité", "icons/msimport/cloud_bw.png"),
	/**
	 * Its stored name "PTXBW255" differs from the constant name, so find accepts either string.
	 */
	PTXRGB("PTXBW255", "PTX couleur uniquement", "icons/msimport/cloud_color.png"),
	PTXRGBBW("PTXRGBBW", "PTX couleur & intensité", "icons/msimport/cloud_colorBW.png"),
	PANO("PANO", "Image panoramique", "icons/msimport/PanoRGB.png"),
	UHD("PANOHD", "Image panoramique Ultra-HD", "icons/msimport/PanoRGB.png"),
	
	E57("E57", "E57", "icons/msimport/cloud_empty.png"),
	E57BW("E57BW", "E57 intensité", "icons/msimport/cloud_bw.png"),
	E57RGB("E57RGB", "E57 couleur uniquement", "icons/msimport/cloud_color.png"),
	E57RGBBW("E57RGBBW", "E57 couleur & intensité", "icons/msimport/cloud_colorBW.png"),
	VIRTUAL("VIRTUAL", "Virtual station", "icons/msimport/cloud_colorBW.png"),
	POI("POI", "Point Of Interest", ""),
	/**
	 * The stored name contains a space, so find matches it only as "USER DATA" or "USERDATA".
	 */
	USERDATA("USER DATA", "USERDATA", "icons/msimport/cloud_colorBW.png"),
	;

	protected static final String CLOUD_COLOR       = "icons/msimport/cloud_color.png";
    protected static final String CLOUD_COLOR_BW    = "icons/msimport/cloud_colorBW.png";

	
    LocSourceType(String name, String description, String iconName){

			m_sName = name;
			m_sDescription = description;
			m_sIconName = iconName;

	    }
	

    private String m_sName = "";
    private String m_sDescription = "";
    private String m_sIconName = "" ;


	public String getName(){ return m_sName; }
	/**
	 * This is the declaration order, so reordering constants changes every index.
	 */
	public int getIndex(){ return this.ordinal() ; }
	public String geticonName(){ return m_sIconName; }
	public String getDesciption(){ return m_sDescription; }
	
	@Override
	public String toString() {
		// Returns the constant name rather than m_sName, and isScanType relies on that.
		return name();
	}
	
	/**
	 * sType must be non-null, since equals is called on it. Either form matches; for example
	 * "PTXBW255" and "PTXRGB" both give PTXRGB. Unknown strings log a warning and return
	 * UNDEFINED.
	 */
	public static LocSourceType find(String sType)
	{
		for(LocSourceType type : LocSourceType.values()){
			if(sType.equals(type.getName()) || sType.equals(type.name()))
				return type;
		}
	
		Rvlog.logger.warn("Unknown Source Type: " + sType);
		return LocSourceType.UNDEFINED;
	}
	
	
	public static List<LocSourceType> allScansFormats() {
		// A fixed-size list is built on each call.
		return Arrays.asList(PTX, PTXBW, PTXRGB, PTXRGBBW, E57, E57BW, E57RGB, E57RGBBW);
	}	

	public static List<LocSourceType> allPanoFormats() {
		return Arrays.asList(PANO, UHD);
	}	

	
    public static boolean isScanType(LocSourceType type)
    {
    	if(type != null)
    	{
    		// The prefix test matches exactly the eight constants in allScansFormats, since no
    		// other constant name starts with "PTX" or "E57".
    		return type.toString().startsWith(PTX.toString()) || type.toString().startsWith(E57.toString());
    	}
    	return false;
    }
    
    
    public static boolean isPanoType(LocSourceType type)
    {
    	if(type != null)
    	{
    		// Only PANO and UHD count; null gives false.
    		return allPanoFormats().contains(type);
    	}
    	return false;
    }
    
	

}
