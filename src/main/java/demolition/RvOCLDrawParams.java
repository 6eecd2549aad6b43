/*
 * Holds the drawing settings for one octree projection type: pattern type, two colours, line
 * spacing and width, alignment, density, brush, enhance level and maximum distance. The type
 * constructor fills defaults through init and initAdvanced, and the setters return this so calls
 * can be chained. The text serialize writes the values in the order the String constructor parses
 * them, and the ByteBuffer serialize writes a fixed 28-byte subset.
 */
package demolition;

import demolition.RvDemoManager.OctreeProjectionType;

import java.awt.Color;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import util.logging.Rvlog;

public class RvOCLDrawParams
{
    /**
     * Passed to init by each branch of the type constructor.
     */
    public static final float DEFAULT_ALIGN = -1;
    protected byte m_iPatternType = 0;
    protected float m_fLineSpacing;
	protected float m_fLineWidth;
    protected Color m_color1;
    protected Color m_color2;
    protected float m_fAlign;
    protected float m_fPixelDensityRatio;
    protected float m_fBrush;
    
	protected byte m_iEnhanceLevel;
	protected byte m_iMaxDistance;
    
	protected OctreeProjectionType m_type;

    public RvOCLDrawParams setPatternType(byte iPatternType)
	{
		this.m_iPatternType = iPatternType;
		return this;
	}
    public byte getPatternType()
    {
    	return m_iPatternType;
    }
	
	public RvOCLDrawParams setLineSpacing(float fLineSpacing)
	{
		this.m_fLineSpacing = fLineSpacing;
		return this;
	}
	public float getLineSpacing()
	{
		return m_fLineSpacing;
	}
	
	public RvOCLDrawParams setLineWidth(float fLineWidth)
	{
		this.m_fLineWidth = fLineWidth;
		return this;
	}
	public float getLineWidth()
	{
		return m_fLineWidth;
	}
	
	public RvOCLDrawParams setColor1(Color color1)
	{
		this.m_color1 = color1;
		return this;
	}
	public Color getColor1()
	{
		return m_color1;
	}
	public RvOCLDrawParams setColor2(Color color2)
	{
		this.m_color2 = color2;
		return this;
	}
	public Color getColor2()
	{
		return m_color2;
	}
	public RvOCLDrawParams setAlign(float fAlign )
	{
		this.m_fAlign = fAlign;
		return this;
	}
	public float getAlign()
	{
		return m_fAlign;
	}
	
	/**
	 * Pixel density ratio of the pattern lines
	 */
	public RvOCLDrawParams setDensity(float fPixelDensityRatio)
	{
		this.m_fPixelDensityRatio = fPixelDensityRatio;
		return this;
	}
	/**
	 * Pixel density ratio of the pattern lines
	 */
	public float getDensity()
	{
		return m_fPixelDensityRatio;
	}
	
		
	public RvOCLDrawParams setBrush(float fBrush)
	{
		this.m_fBrush = fBrush;
		return this;
	}
	public float getBrush()
	{
		return m_fBrush;
	}
	
	public RvOCLDrawParams setEnhance(byte iEnhanceLevel)
	{
		this.m_iEnhanceLevel = iEnhanceLevel;
		return this;
	}
	public byte getEnhance()
	{
		return m_iEnhanceLevel;
	}
	
	public RvOCLDrawParams setMaxDistance(byte iMaxDistance)
	{
		this.m_iMaxDistance = iMaxDistance;
		return this;
	}
	public byte getMaxDistance()
	{
		return m_iMaxDistance;
	}
	
	public RvOCLDrawParams setType(OctreeProjectionType type) {
		this.m_type = type;
		return this;
	}
	public OctreeProjectionType getType() {
		return m_type;
	}
	
	/**
	 * Starts a default pattern based on the input type VIRTUAL
	 */
	public RvOCLDrawParams() {
		this( OctreeProjectionType.VIRTUAL );
	}
	
	/**
	 * DISABLED logs an error and falls through to the VIRTUAL defaults, as does any type not
	 * listed. VIRTUAL gets pattern 0, density 1.2 and brush 1.4; DEMO_PATCH gets pattern 2 and
	 * brush 1.0; DEMO_HQ_FLATTEN gets pattern 0, density 1.3 and brush 1.0.
	 */
	public RvOCLDrawParams(OctreeProjectionType type) {
		m_type = type;
		switch ( type )
		{
			case DISABLED:
				Rvlog.logger.error("RvOCLDrawParams should not be called when projections are DISABLED!");
				//$FALL-THROUGH$
			default:
			case VIRTUAL:
				init(0, DEFAULT_ALIGN);
				initAdvanced( 1.2f, 1.4f, (byte)2, (byte)10);
				break;
			case DEMO_PATCH:
				init(2, DEFAULT_ALIGN);
				initAdvanced( 1.2f, 1.0f, (byte)2, (byte)10);
				break;
			case DEMO_HQ_FLATTEN:
			{
				init(0, DEFAULT_ALIGN);
				initAdvanced( 1.3f, 1.0f, (byte)2, (byte)10);
			}
			break;	
		}
	}
	
	/**
	 * Alignment, density, brush, enhance level and maximum distance stay at zero here; the copy
	 * constructor sets them afterwards.
	 */
	public RvOCLDrawParams(OctreeProjectionType type, byte patternType, float lineSpacing, float lineWidth, Color color1, Color color2)
	{
		m_type = type;
		this.m_iPatternType = patternType;
		this.m_fLineSpacing = lineSpacing;
		this.m_fLineWidth = lineWidth;
		this.m_color1 = color1;
		this.m_color2 = color2;
	}
	
	/**
	 * Reads the text between the first "{" and the last "}", split on ";", in serialize order. The
	 * type comes from the parameter, not the text prefix. For
	 * "APP_OCL_DP_VIRTUAL::{-1.0;0.2;0.05;1.2;2;10;0;1077952576;1077952576}" the brush is 1.0
	 * because a tenth field is absent.
	 */
	public RvOCLDrawParams(OctreeProjectionType type, String dataStr)
	{
		m_type = type;
		int start = dataStr.indexOf("{") + 1;
		int end = dataStr.lastIndexOf("}");
		
		String sInternal = dataStr.substring(start, end);
		String[] sWords = sInternal.split(";");
		int i = 0;

		m_fAlign = Float.parseFloat(sWords[i++]);
		m_fLineSpacing = Float.parseFloat(sWords[i++]);
		m_fLineWidth = Float.parseFloat(sWords[i++]);
		m_fPixelDensityRatio = Float.parseFloat(sWords[i++]);
		
		m_iEnhanceLevel = Byte.parseByte(sWords[i++]);
		m_iMaxDistance = Byte.parseByte(sWords[i++]);
		
		m_iPatternType = Byte.parseByte(sWords[i++]);
		
		// getRGB values with alpha of 128 or more are negative, and parseInt reads the sign; the
		// true flag keeps alpha.
		m_color1 = new Color(Integer.parseInt(sWords[i++]), true);
		m_color2 = new Color(Integer.parseInt(sWords[i++]), true);
		// The brush value is optional and defaults to 1
		m_fBrush = i < sWords.length ? Float.parseFloat(sWords[i++]) : 1.0f;
	}
	
	/**
	 * Deep copy of the input src element
	 */
	public RvOCLDrawParams(RvOCLDrawParams src) {
		// Colours are rebuilt from the source's ARGB values with alpha kept, then the remaining
		// five fields are copied through the chained setters.
		this( src.m_type, src.m_iPatternType, src.m_fLineSpacing, src.m_fLineWidth, 
				new Color(src.m_color1.getRGB(), true), new Color(src.m_color2.getRGB(), true));
		setAlign(src.m_fAlign).setDensity(src.m_fPixelDensityRatio).setBrush(src.getBrush())
			.setEnhance(src.m_iEnhanceLevel).setMaxDistance(src.m_iMaxDistance);
	}
	
	/**
	 * Patterns 0 to 3 each pick a colour pair. Any other value logs an error, uses red for both
	 * colours and stores pattern 0; for example init(5, -1) ends with pattern 0. Spacing 0.2 and
	 * width 0.05 are set whatever the pattern.
	 */
	public void init(int patternType, float fAlign)
	{
		switch (patternType)
		{
			case 0:
				m_color1 = new Color(64, 64, 64, 64);
				m_color2 = new Color(64, 64, 64, 64);
				break;
			case 1:
				m_color1 = new Color(16, 160, 16, 50);
				m_color2 = new Color(16, 16, 16, 16);
				break;
			case 2:
				m_color1 = new Color(64, 64, 64, 64);
				m_color2 = new Color(160, 160, 160, 160);
				break;
			case 3:
				m_color1 = new Color(64, 64, 64, 64);
				m_color2 = new Color(153, 153, 0, 100);
				break;
			default: 
				Rvlog.logger.error("createDrawParams unknown pattern type: " + patternType);
				m_color1 = new Color(255, 0, 0, 100);
				m_color2 = new Color(255, 0, 0, 100);
				patternType = 0;
				break;	
		}
		
		m_fLineSpacing = 0.2f;
		m_fLineWidth = 0.05f;
		m_iPatternType = (byte)patternType;
		m_fAlign = fAlign;
	}
	
	public void initAdvanced(float fPixelDensityRatio, float fBrush, byte iEnhanceLevel, byte iMaxDistance)
	{
		m_fPixelDensityRatio = fPixelDensityRatio;
		m_fBrush = fBrush;
		m_iEnhanceLevel = iEnhanceLevel;
		m_iMaxDistance = iMaxDistance;
	}
	
	public void serialize(PrintWriter outFileprinter)
	{
		String del = ";";

		// The prefix carries the type name; the String constructor skips everything up to "{".
		outFileprinter.print("APP_OCL_DP_"+m_type.name()+"::" + "{");	
		outFileprinter.print(    m_fAlign            + del
								+ m_fLineSpacing     + del
								+ m_fLineWidth       + del
								+ m_fPixelDensityRatio + del
								+ m_iEnhanceLevel    + del
								+ m_iMaxDistance     + del
								+ m_iPatternType + del
								+ m_color1.getRGB() + del
								+ m_color2.getRGB() + del
								+ m_fBrush);
		outFileprinter.println("}");
	}
	
	public void serialize(ByteBuffer buff)
	{
		// The two zero bytes pad the header to four bytes before the floats. The layout is 4
		// bytes, two floats, two ARGB ints and two floats, 28 bytes in the buffer's byte order;
		// density and maximum distance are not written.
		buff.put(m_iPatternType).put(m_iEnhanceLevel).put((byte)0).put((byte)0)
			.putFloat(m_fLineSpacing).putFloat(m_fLineWidth)
			.putInt(m_color1.getRGB()).putInt(m_color2.getRGB())
			.putFloat(m_fAlign).putFloat(m_fBrush);
	}
}
