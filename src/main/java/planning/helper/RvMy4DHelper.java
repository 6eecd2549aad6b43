/*
 * Static helpers for a Swing editor and its exports. The helpers build rows of labels, fields and
 * checkboxes into a panel using "cell column row,growx" constraint strings, with the caller's row
 * counter shared through an AtomicInteger. Capacity settings go from widgets made by
 * drivingCapacities into an AnimationCapacityParameter through setAnimationCapacityParameter, and
 * back through setAnimationCapacityParameterOfIhm. The other helpers split durations into day to
 * millisecond parts, parse and format dates, write semicolon-separated CSV header rows, and build
 * a plane rotation matrix that the last method wraps in a change of axes.
 */
package planning.helper;

import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.units.UnitOfTime;

public class RvMy4DHelper {

	/**
	 * Every header cell, the last one included, is followed by this delimiter, so a header row
	 * ends with ";\n".
	 */
	private static final String DELIMITER = ";";
	private static final String NEW_LINE_SEPARATOR = "\n";

	/******************************************************************/
	public static float castInMillimiters(double x) 
	{
		// Truncates toward zero to three decimals: the scaled value is cast to int, which drops
		// the fraction. For example 1.23456 becomes 1234 and then 1.234, and -1.23456 becomes
		// -1.234. Magnitudes above about 2.1 million overflow the int range and saturate.
		return ((int) (x * 1000d)) / 1000f;
	}

	/******************************************************************/
	public static PivotMatrixEdition pivotMatrixEdition(JPanel panel, String name, String refName, Mat4f mtx, AtomicInteger pos)
	{
		// Delegates with isReferTo true, so the offset labels are added on the row below.
		return pivotMatrixEdition(panel, name, refName, mtx, pos, true);
	}

	/******************************************************************/
	public static PivotMatrixEdition pivotMatrixEdition(JPanel panel, String name, String refName, Mat4f mtx, AtomicInteger pos, boolean isReferTo)
	{
		// With a null matrix the three fields stay empty, so isReferTo must then be false,
		// otherwise Float.parseFloat("") throws NumberFormatException.
		PivotMatrixEdition editionPivotMtx = new PivotMatrixEdition();
		editionPivotMtx.nameLb = new JLabel(name + ":");
		editionPivotMtx.nameRef = refName;
		editionPivotMtx.isReferTo = isReferTo;
		// The counter is only read here and stays unchanged until the end, so the name and the X,
		// Y and Z fields share row pos in columns 0 to 3.
		panel.add(editionPivotMtx.nameLb, "cell 0 " + pos.get() + ",growx");
		editionPivotMtx.centerMtx = mtx;
		editionPivotMtx.xTF = new JTextField();
		editionPivotMtx.xTF.setColumns(10);
		editionPivotMtx.xTF.setText(mtx != null ? ""+castInMillimiters(mtx.m03) : "");
		panel.add(editionPivotMtx.xTF, "cell 1 " + pos.get() + " ,growx");
		if ( isReferTo )
		{
			// The field was just filled from the same matrix, so the offset shown is only the
			// truncation loss. For example, m03 = 2.0005 gives field 2.0 and a difference of
			// -0.0005, which truncates to 0.0. The difference is negative, so no "+ " is added and
			// the label reads "(ref_X 0.0)".
			float pivotX = Float.parseFloat(editionPivotMtx.xTF.getText());
			editionPivotMtx.xRefereToCenterLabel = new JLabel();
			// A non-negative offset gets an explicit "+ ", while a negative one carries its own
			// minus sign from the number.
			editionPivotMtx.xRefereToCenterLabel.setText("("+refName+"_X " + (pivotX -mtx.m03 >= 0f ? "+ " : "")+castInMillimiters(pivotX -mtx.m03)+")");
			panel.add(editionPivotMtx.xRefereToCenterLabel, "cell 1 " + (pos.get() +1) + ",growx");
		}
		editionPivotMtx.yTF = new JTextField();
		editionPivotMtx.yTF.setColumns(10);
		editionPivotMtx.yTF.setText(mtx != null ? ""+castInMillimiters(mtx.m13) : "");
		panel.add(editionPivotMtx.yTF, "cell 2 " + pos.get() + ",growx");
		if ( isReferTo )
		{
			float pivotY = Float.parseFloat(editionPivotMtx.yTF.getText());
			editionPivotMtx.yRefereToCenterLabel = new JLabel();
			editionPivotMtx.yRefereToCenterLabel.setText("("+refName+"_Y " + (pivotY -mtx.m13 >= 0f ? "+ " : "")+castInMillimiters(pivotY -mtx.m13)+")");
			panel.add(editionPivotMtx.yRefereToCenterLabel, "cell 2 " + (pos.get() +1) + ",growx");
		}
		editionPivotMtx.zTF = new JTextField();
		editionPivotMtx.zTF.setColumns(10);
		editionPivotMtx.zTF.setText(mtx != null ? ""+castInMillimiters(mtx.m23) : "");
		panel.add(editionPivotMtx.zTF, "cell 3 " + pos.get() + ",growx");
		if ( isReferTo )
		{
			float pivotZ = Float.parseFloat(editionPivotMtx.zTF.getText());
			editionPivotMtx.zRefereToCenterLabel = new JLabel();
			editionPivotMtx.zRefereToCenterLabel.setText("("+refName+"_Z " + (pivotZ -mtx.m23 >= 0f ? "+ " : "")+castInMillimiters(pivotZ -mtx.m23)+")");
			panel.add(editionPivotMtx.zRefereToCenterLabel, "cell 3 " + (pos.get() +1) + ",growx");
		}

		// The counter moves two rows even when isReferTo is false, which leaves row pos+1 empty;
		// the next widget group starts at pos+2.
		pos.set(pos.get() + 2);

		return editionPivotMtx;
	}

	/******************************************************************/
	public static AnimationStandardCapacity drivingCapacities(JPanel panel, String capacityName, int capacityId)
	{
		// Defaults are "0" for min, max and step, with the capacity enabled and the constraint
		// widgets shown and checked.
		return drivingCapacities(panel, capacityName, capacityId, "0", "0", "0", true, true);
	}
	
	/******************************************************************/
	public static AnimationStandardCapacity drivingCapacities(JPanel panel, String capacityName, int capacityId, String minValue, String maxValue, String stepValue, boolean bEnable, boolean bDisplayConstraint)
	{
		// All widgets are put on row capacityId. The min, max and step fields start disabled
		// whatever bDisplayConstraint says; only the listeners below enable them.
		AnimationStandardCapacity capacity = new AnimationStandardCapacity();
		capacity.name = capacityName;
		capacity.enableCB = new JCheckBox(capacityName, false);
		capacity.enableCB.setSelected(bEnable);
		capacity.constraintCB = new JCheckBox("Contraint", false);
		capacity.constraintCB.setSelected(bDisplayConstraint);
		JLabel constraint = new JLabel("Contraintes:");
		constraint.setEnabled(false);
		capacity.minTF = new JTextField(minValue);
		capacity.minTF.setColumns(10);
		capacity.minTF.setEnabled(false);
		capacity.maxTF = new JTextField(maxValue);
		capacity.maxTF.setColumns(10);
		capacity.maxTF.setEnabled(false);
		capacity.stepTF = new JTextField(stepValue);
		capacity.stepTF.setColumns(10);
		capacity.stepTF.setEnabled(false);

		// The "Contraintes:" label and the three fields follow the constraint checkbox together.
		capacity.constraintCB.addActionListener( e ->
		{
			JCheckBox cb = (JCheckBox) e.getSource(); 
			constraint.setEnabled(cb.isSelected());
			capacity.minTF.setEnabled(cb.isSelected());
			capacity.maxTF.setEnabled(cb.isSelected());
			capacity.stepTF.setEnabled(cb.isSelected());
		});

		// Toggling the capacity unchecks the constraint box. setSelected fires no action event, so
		// the constraint listener does not run here, which is why the disabled branch turns the
		// fields off directly. On re-enable the fields stay disabled until the constraint box is
		// clicked again.
		capacity.enableCB.addActionListener( e ->
		{
			JCheckBox cb = (JCheckBox) e.getSource(); 
			boolean selected = cb.isSelected();
			capacity.constraintCB.setEnabled(selected);
			capacity.constraintCB.setSelected(false);
			if ( !selected ) {
				constraint.setEnabled(selected);
				capacity.minTF.setEnabled(selected);
				capacity.maxTF.setEnabled(selected);
				capacity.stepTF.setEnabled(selected);
			}
		});

		panel.add(capacity.enableCB, "cell 0 " + capacityId + ",growx");
		// When bDisplayConstraint is false, only the enable checkbox is placed. The other widgets
		// still exist and are returned, so setAnimationCapacityParameter can still read their
		// texts.
		if ( bDisplayConstraint )
		{
			panel.add(capacity.constraintCB, "cell 1 " + capacityId + ",growx");
			panel.add(constraint, "cell 2 " + capacityId + ",growx");
			panel.add(capacity.minTF, "cell 3 " + capacityId + ",growx");
			panel.add(capacity.maxTF, "cell 4 " + capacityId + ",growx");
			panel.add(capacity.stepTF, "cell 5 " + capacityId + ",growx");
		}

		return capacity;

	}

	/******************************************************************/
	public static void setAnimationCapacityParameter(AnimationStandardCapacity capacityIn, AnimationCapacityParameter capacityOut)
	{
		// A null argument makes this a no-op.
		if ( capacityIn == null || capacityOut == null )
			return;
		
		String name = capacityIn.name;
		boolean bEnable = capacityIn.enableCB.isSelected();
		boolean bConstraint = capacityIn.constraintCB.isSelected();
		// An empty or non-numeric field throws NumberFormatException before capacityOut is
		// touched, so the parameter object is left unchanged.
		float constraintMin = Float.parseFloat(capacityIn.minTF.getText());
		float constraintMax = Float.parseFloat(capacityIn.maxTF.getText());
		float constraintStep = Float.parseFloat(capacityIn.stepTF.getText());

		capacityOut.setDrivingCapacityParameter(name, bEnable, bConstraint, constraintMin, constraintMax, constraintStep);
	}

	/******************************************************************/
	public static void setAnimationCapacityParameterOfIhm(AnimationCapacityParameter capacityIn, AnimationStandardCapacity capacityOut )
	{
		// Follows the same enable rules as the listeners in drivingCapacities: everything is
		// disabled first and then re-enabled from bEnable and bConstraint. Numbers come back as
		// Java float text, e.g. 0 becomes "0.0". The local "Contraintes:" label is not reachable
		// from here, so its state is left as it was.
		capacityOut.enableCB.setSelected(capacityIn.bEnable);
		capacityOut.constraintCB.setSelected(capacityIn.bConstraint);
		capacityOut.minTF.setText(""+capacityIn.min);
		capacityOut.maxTF.setText(""+capacityIn.max);
		capacityOut.stepTF.setText(""+capacityIn.step);
		capacityOut.constraintCB.setEnabled(false);
		capacityOut.minTF.setEnabled(false);
		capacityOut.maxTF.setEnabled(false);
		capacityOut.stepTF.setEnabled(false);
		if ( capacityIn.bEnable )
		{
			capacityOut.constraintCB.setEnabled(true);
			if ( capacityIn.bConstraint )
			{
				capacityOut.minTF.setEnabled(true);
				capacityOut.maxTF.setEnabled(true);
				capacityOut.stepTF.setEnabled(true);
			}
		}
	}
	
	/******************************************************************/
	public static String getDurationSmartString(long duration)
	{
		// Each level divides the remainder of the larger unit by one unit from
		// UnitOfTime.ConvertToDefault and casts the result to long. Zero parts are omitted and
		// each kept part ends with a space. For example, one day, two hours and three seconds give
		// "1 jours 2 h 3s ". A duration below one millisecond gives "", and the leftover below a
		// millisecond is discarded.
		long nbDay = (long) (duration / (UnitOfTime.ConvertToDefault(1, UnitOfTime.DAY)));
		long nbDayRemainder = (long) (duration % (UnitOfTime.ConvertToDefault(1,UnitOfTime.DAY)));
		long nbHours = (long) (nbDayRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.HOURS)));
		long nbHourRemainder = (long) (nbDayRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.HOURS)));
		long nbMinutes = (long) (nbHourRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.MINUTES)));
		long nbMinuteRemainder = (long) (nbHourRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.MINUTES)));
		long nbSeconds = (long) (nbMinuteRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.SECONDS)));
		long nbSecondRemainder = (long) (nbMinuteRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.SECONDS)));
		long nbMilliseconds = (long) (nbSecondRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.MILLISECONDS)));
		long nbMillisecondRemainder = (long) (nbSecondRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.MILLISECONDS)));

		return "" +
				(nbDay != 0 ? nbDay + " jours " : "") +
				(nbHours != 0 ? nbHours  + " h " : "") +
				(nbMinutes != 0 ? nbMinutes  + "min " : "") +
				(nbSeconds != 0 ? nbSeconds  + "s " : "") +
				(nbMilliseconds != 0 ? nbMilliseconds  + "ms " : "") 
				;
	}

	/******************************************************************/
	public static UnitOfTime getDurationUnit(long duration)
	{
		// Returns the largest unit whose count is nonzero, checking from DAY down; 1 h 30 min
		// yields HOURS. If every count is zero, SECONDS is returned.
		UnitOfTime durationUnit = UnitOfTime.SECONDS;
		
		long nbDay = (long) (duration / (UnitOfTime.ConvertToDefault(1, UnitOfTime.DAY)));
		long nbDayRemainder = (long) (duration % (UnitOfTime.ConvertToDefault(1,UnitOfTime.DAY)));
		if ( nbDay != 0 )
		{
			durationUnit = UnitOfTime.DAY;
			return durationUnit;
		}
		
		long nbHours = (long) (nbDayRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.HOURS)));
		long nbHourRemainder = (long) (nbDayRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.HOURS)));
		if ( nbHours != 0 )
		{
			durationUnit = UnitOfTime.HOURS;
			return durationUnit;
		}

		long nbMinutes = (long) (nbHourRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.MINUTES)));
		long nbMinuteRemainder = (long) (nbHourRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.MINUTES)));
		if ( nbMinutes != 0 )
		{
			durationUnit = UnitOfTime.MINUTES;
			return durationUnit;
		}

		long nbSeconds = (long) (nbMinuteRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.SECONDS)));
		long nbSecondRemainder = (long) (nbMinuteRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.SECONDS)));
		if ( nbSeconds != 0 )
		{
			durationUnit = UnitOfTime.SECONDS;
			return durationUnit;
		}

		long nbMilliseconds = (long) (nbSecondRemainder / (UnitOfTime.ConvertToDefault(1, UnitOfTime.MILLISECONDS)));
		long nbMillisecondRemainder = (long) (nbSecondRemainder % (UnitOfTime.ConvertToDefault(1,UnitOfTime.MILLISECONDS)));
		if ( nbMilliseconds != 0 )
		{
			durationUnit = UnitOfTime.MILLISECONDS;
			return durationUnit;
		}

		return durationUnit;
	}

	/******************************************************************/
	public static void parseTimes(String dateStr, Calendar cal)
	{
        //"31 juillet 2020 10:29"
        //"31/07/2020 10:29"
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.FRANCE);
        Date startDateStr = new Date();  
		// The long French month-name pattern is tried before the numeric pattern. SimpleDateFormat
		// is lenient by default and parses from the start of the string.
		try {
			startDateStr = formatter.parse(dateStr);
		} catch (ParseException e) {
				formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
				try {
					startDateStr = formatter.parse(dateStr);
				} catch (ParseException e1) {
					// fallback: the second token is read as a dd/MM/yy date
					String[] dateStrSplit = dateStr.split(" ");
		        	// The year gets a "20" prefix and the month is reduced by one because Calendar
		        	// months start at zero. For example, "Le 05/03/21" sets 5 March 2021. Only
		        	// year, month and day are set, so cal keeps its earlier time of day. A missing
		        	// second token or fewer than three parts throws
		        	// ArrayIndexOutOfBoundsException.
		        	String[] dateStrSplit2 = dateStrSplit[1].split("\\/");
			        cal.set(Integer.parseInt("20" + dateStrSplit2[2]), 
		        			Integer.parseInt(dateStrSplit2[1])-1,
		        			Integer.parseInt(dateStrSplit2[0]));
		        	int month = cal.get(Calendar.MONTH)+1;
		            int hour = cal.get(Calendar.HOUR_OF_DAY);
		            int year = cal.get(Calendar.YEAR);
		            int date = cal.get(Calendar.DAY_OF_MONTH);
		        	return ;
				}
		}
        // Reached only after a successful parse; cal takes the parsed instant in its own time
        // zone.
        cal.setTime(startDateStr);
	}

	/******************************************************************/
	public static String timeString(Calendar cal)
	{
		String dateStr="";
        int monthC = cal.get(Calendar.MONTH)+1;
        int yearC = cal.get(Calendar.YEAR);
        int dateC = cal.get(Calendar.DAY_OF_MONTH);

        int hourC = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Zero-pads every field to produce the "dd/MM/yyyy HH:mm" shape that parseTimes accepts,
        // e.g. "05/03/2021 09:07". The hour's padding zero is emitted together with the separating
        // space.
        dateStr += (dateC<10?"0":"")+ dateC + "/" +( monthC<10?"0":"") + monthC +"/" + yearC
        		+ (hourC<10?" 0":" ") + hourC + ":" +( minute<10?"0":"") + minute ;
        return dateStr ;
	}
	
	/******************************************************************/
	public static boolean csvFileWriter(DataOutputStream data_out, HashMap<String, Integer> columnNames)
	{
		// The TreeMap reorders names by ascending column index, so {"B"=1, "A"=0} writes "A;B;\n".
		// If two names share an index, only the one seen last in HashMap iteration is kept.
		TreeMap<Integer, String> columnNamesSort = new TreeMap<Integer, String>();
		for (Entry<String, Integer> column : columnNames.entrySet())
		{
			columnNamesSort.put(column.getValue(), column.getKey());
		}

		try {
			String data="";
			for (Entry<Integer, String> column : columnNamesSort.entrySet())
			{
				int key = column.getKey();
				String columnName = column.getValue();
				data += columnName;
				data += DELIMITER;
			}
			data += NEW_LINE_SEPARATOR;
			// writeBytes keeps only the low eight bits of each char.
			data_out.writeBytes(data);
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
		// Returns true whether or not the write threw, since exceptions are only logged at debug
		// level.
		return true;
	}
	
	/******************************************************************/
	public static boolean inconsistencyExport(DataOutputStream data_out)
	{
		// Writes a fixed five-column header using the same trailing-delimiter layout as
		// csvFileWriter.
		try {
			String data="";
			data += "Nom";
			data += DELIMITER;
			data += "Type de Source";
			data += DELIMITER;
			data += "Nom de Source";
			data += DELIMITER;
			data += "Type";
			data += DELIMITER;
			data += "Message";
			data += DELIMITER;
			data += NEW_LINE_SEPARATOR;
			data_out.writeBytes(data);
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
		return true;
	}

	/**
	 * Builds a rotation in the (horizontal, vertical) plane about point 2. The rotation sits in
	 * m00..m11 and tX, tZ in m03, m13, chosen so that point 2 maps to itself. In the else branch
	 * point 1 lands at distance D straight down the vertical axis from point 2. For example, p1 =
	 * (0,0) and p2 = (3,4) give D = 5, sTheta = 0.6 and cTheta = 0.8, and p1 maps to (3,-1).
	 */
	@Deprecated
	public static Mat4f getMatrixUV_ELEVATION_1_PROTOTYPE_POC4D(
			double horizontal_1, double vertical_1, 
			double horizontal_2, double vertical_2, 
			double elevation, double ratio)
	{
		float x1 = (float) horizontal_1;
		float z1 = (float) vertical_1;
		float x2 = (float) horizontal_2;
		float z2 = (float) vertical_2;
		float hH = (float) elevation;

		float dx = x2 - x1;
		float dz = z2 - z1;
		float dD = (float) Math.sqrt(dx*dx + dz*dz);
		float sStar = (dD - dz)/hH;
		float cTheta = 0f;
		float sTheta = 0f;

		Mat4f mtx = new Mat4f();
		mtx.setIdentity();

		// For positive elevation, ratio <= sStar means dz + ratio*h <= D, which keeps the square
		// root defined as long as dz + ratio*h >= -D. At ratio = sStar, sqrtDelta is 0 and the
		// formulas reduce to sTheta = dx/D and cTheta = dz/D, so both branches meet. If dx is 0,
		// cTheta divides by zero.
		if ( ratio <= sStar )
		{
			float sqrtDelta = (float) Math.sqrt(dD*dD-(dz +ratio*hH)* (dz +ratio*hH));
			sTheta = (dz*(dx-sqrtDelta) +((float) ratio*hH)*dx)/(dD*dD);
			cTheta = (sTheta * dz + sqrtDelta)/dx;
		}
		else 
		{
			sTheta = dx/dD;
			cTheta = dz/dD;
		}

		mtx.m00 = cTheta;
		mtx.m01 = -sTheta;
		mtx.m10 = sTheta;
		mtx.m11 = cTheta;

		float tX = x2*(1f-cTheta) + z2*sTheta;
		float tZ = z2*(1f-cTheta) - x2*sTheta;
		mtx.m03 = tX;
		mtx.m13 = tZ;

		return mtx;
	}

	/**
	 * matrixM has the horizontal axis, the vertical axis and the vector from
	 * RvUtilGeom.produitVectoriel as its rows. q1 and q2 are reduced to their dot products with
	 * the first two rows, and the plane matrix from those coordinates is combined with matrixM and
	 * its inverse. mInv exists only if the three rows are linearly independent.
	 */
	@Deprecated
	public static Mat4f getMatrix_ELEVATION_1_PROTOTYPE_POC4D(
			Point3f q1local,
			Point3f q2local,
			Vector3f axisDeplHorizontal_local,
			Vector3f axisDeplVertical_local,
			double elevation, double ratio, boolean bReverse)
	{
		Vector3f axisHori = axisDeplHorizontal_local;
		Vector3f axisVerti = axisDeplVertical_local;
		Vector3f axisOrtho = RvUtilGeom.produitVectoriel(axisHori, axisVerti);

		Mat4f matrixM = new Mat4f();
		matrixM.setIdentity();
		matrixM.m00 = axisHori.x;	matrixM.m01 = axisHori.y;	matrixM.m02 = axisHori.z;
		matrixM.m10 = axisVerti.x;	matrixM.m11 = axisVerti.y;	matrixM.m12 = axisVerti.z;
		matrixM.m20 = axisOrtho.x;	matrixM.m21 = axisOrtho.y;	matrixM.m22 = axisOrtho.z;

		Mat4f mInv = new Mat4f(matrixM);
		mInv.invert();

		double horizontal_1 = matrixM.m00*q1local.x + matrixM.m01*q1local.y + matrixM.m02*q1local.z;
		double vertical_1 = matrixM.m10*q1local.x + matrixM.m11*q1local.y + matrixM.m12*q1local.z;
		double horizontal_2 = matrixM.m00*q2local.x + matrixM.m01*q2local.y + matrixM.m02*q2local.z;
		double vertical_2 = matrixM.m10*q2local.x + matrixM.m11*q2local.y + matrixM.m12*q2local.z;
		
		// In reverse, the ratio is mirrored and the result is multiplied by the inverse of the
		// ratio-1 matrix. At ratio 0 this gives a matrix times its own inverse, which is the
		// identity.
		double ratioToConsider = bReverse ? (1d - ratio) : ratio;
		
		Mat4f planeMtx = 
				getMatrixUV_ELEVATION_1_PROTOTYPE_POC4D(
				horizontal_1, vertical_1, horizontal_2, vertical_2,
				elevation, ratioToConsider);
		
		if ( bReverse )
		{
			Mat4f planeMtx2 =				
					getMatrixUV_ELEVATION_1_PROTOTYPE_POC4D(
					horizontal_1, vertical_1, horizontal_2, vertical_2,
					elevation, 1d);
			Mat4f planeMtx2_inv = new Mat4f(planeMtx2);
			planeMtx2_inv.invert();
			
			planeMtx.mul(planeMtx2_inv);
		}

		// Starting from the identity, the matrices are multiplied in the order mInv, planeMtx,
		// matrixM.
		Mat4f result = new Mat4f();
		result.setIdentity();
		result.mul(mInv);
		result.mul(planeMtx);
		result.mul(matrixM);

		return result;
	}

	
	
}
