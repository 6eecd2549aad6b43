package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import util.logging.Rvlog;

/**
 * Caractérise un objet temporel nommé avec une date de début, une date de fin et une durée
 */
public class ObjectTimed
{
	/**
	 * Identifiant de l'objet
	 */
	private String id="";
	/**
	 * Retourne l'identifiant
	 * @return
	 */
	public String getId() { return id; }
	public void setId(String id) {  this.id = id; }
	/**
	 * Nom de l'objet
	 */
	private String name="";
	/**
	 * Retourne le nom
	 * @return
	 */
	public String getName() { return name; }
	
	/**
	 * Date de début relative a la date de début du scénario auquel il participe
	 */
	private long relativeStartDate=0;
	/**
	 * Retourne la date de début relative a la début du scénario
	 * @return
	 */
	public long getRelativeStartDate() { return relativeStartDate; }
	
	/**
	 * Objet actif depuis le début (toujours présent)
	 */
	private boolean bAlwaysUsed=true;
	/**
	 * Retourne l'état actif depuis le début
	 * @return
	 */
	public boolean isAlwaysUsed() { return bAlwaysUsed; }
	/**
	 * positionne l'objet toujours actif depuis le début
	 * @param bAlwaysUsed
	 */
	public void setAlwaysUsedFlag(boolean bAlwaysUsed) { this.bAlwaysUsed = bAlwaysUsed; }

	/**
	 * date de début temporelle
	 */
	private long startDate=0;
	/**
	 * Retourne la date de début
	 * @return
	 */
	public long getStartDate() { return startDate; }
	/**
	 * Fixe la date de début et recalcule la durée
	 * @param startDate
	 */
	public void setStartDate(long startDate) 
	{ 
		// Keeps duration = endDate - startDate. With the default end of 0, setStartDate(100)
		// leaves a duration of -100 until setEndDate is called. relativeStartDate is not
		// recomputed here.
		this.startDate = startDate; 
		duration = endDate - this.startDate;
	}

	/**
	 * date de fin temporelle
	 */
	private long 	endDate=0;
	/**
	 * Retourne la date de fin
	 * @return
	 */
	public long getEndDate() { return endDate; }
	/**
	 * Fixe la date de fin et recalcule la durée
	 * @param endDate
	 */
	public void setEndDate(long endDate) 
	{ 
		this.endDate = endDate;
		duration = this.endDate - startDate;
	}

	/**
	 * Durée temporelle
	 */
	private long duration = 0;
	/**
	 * Retourne la duration
	 * @return
	 */
	public long getDuration() { return duration; }
	
	
	/**
	 * Constructeur
	 */
	public ObjectTimed()
	{
	}
	
	
	/**
	 * Constructeur
	 * @param id
	 * @param name
	 * @param scenarioStartDate
	 * @param bAlwaysUsed
	 * @param startDate
	 * @param endDate
	 */
	public ObjectTimed(String id, String name,long scenarioStartDate, boolean bAlwaysUsed, long startDate,long endDate)
	{
		// Concatenation turns a null id into the text "null", so writeUTF never gets a null id.
		// name has no such conversion.
		this.id = ""+id;
		this.name = name;
		// Example: a scenario start of 1000 and a start of 1200 give 200. Only this constructor
		// sets it; the setters leave it unchanged.
		this.relativeStartDate = startDate - scenarioStartDate;
		
		this.bAlwaysUsed = bAlwaysUsed;
		this.startDate = startDate;
		this.endDate=endDate;
		duration = endDate - startDate;
	}
	
	/**
	 * Retourne vrai si l'objet est actif à la date time
	 * @param time
	 * @return
	 */
	public boolean isInside(long time)
	{
		// An always-used object is active at any time, whatever its dates.
		if( bAlwaysUsed ) return true;
		// Both bounds are inclusive: with start 10 and end 20, times 10 and 20 are inside.
		return time >= startDate && time <= endDate;
	}
	
	/**
	 * Serialize l'objet
	 * @param data_out
	 * @param versionId
	 */
	public void writeBinary(DataOutputStream data_out,String versionId, boolean bCopyAttachedData, Path outputDirectory )
	{
		String version = versionId != null ? versionId : "V1.0";
		version = version.trim().toLowerCase();
		try
		{
			// Record layout: id, name, then startDate, endDate and duration as longs. readBinary
			// reads in the same order, so both must change together. bAlwaysUsed and
			// relativeStartDate are not written.
			data_out.writeUTF(this.id);
			data_out.writeUTF(this.name);
			
			data_out.writeLong(startDate);
			data_out.writeLong(endDate);
			data_out.writeLong(duration);
		}
		catch (Exception e)
		{
			// @formatter:off
			Rvlog.logger.debug(Rvlog.toString(e));
			// @formatter:on
		}
	}
	
	
	/**
	 * Writes relativeStartDate and duration instead of the three absolute dates, so this record
	 * does not match the layout readBinary expects.
	 */
	public void writeBinaryVR(DataOutputStream data_out,String versionId, boolean bCopyAttachedData, Path outputDirectory )
	{
		String version = versionId != null ? versionId : "V1.0";
		version = version.trim().toLowerCase();
		try
		{
			data_out.writeUTF(this.id);
			data_out.writeUTF(this.name);
			
			data_out.writeLong(relativeStartDate);			
			data_out.writeLong(duration);
		}
		catch (Exception e)
		{
			// @formatter:off
			Rvlog.logger.debug(Rvlog.toString(e));
			// @formatter:on
		}
	}
	
	
	/**
	 * Relit l'objet
	 * @param dis
	 * @param versionId
	 */
	public void 	readBinary(DataInputStream dis,String versionId)
	{
		// A null stream leaves every field unchanged.
		if (dis == null) return;
		
		String version = versionId != null ? versionId : "V1.0";
		version = version.trim().toLowerCase();
		
		try
		{
			id = dis.readUTF();
			name = dis.readUTF();
			
			startDate=dis.readLong();
			endDate=dis.readLong();
			// duration is taken as stored, not recomputed from the dates. bAlwaysUsed and
			// relativeStartDate keep their current values.
			duration=dis.readLong();
		}
		catch (Exception e)
		{
			// @formatter:off
			Rvlog.logger.debug(Rvlog.toString(e));
			// @formatter:on
		}
	}

}
