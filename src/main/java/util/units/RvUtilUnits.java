package util.units;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * INTERNATIONALIZING UNITS. How it works: We set the interface IUnit for all
 * string representation of units, so that it can contain a name but also all
 * translation strings. When we load program, we load current unit name and
 * number of decimals for every unit.
 */
public class RvUtilUnits {

	private static final String UNIT = "unit";
	private static final String DECIMALS = "decimals";
	private static final String DEFAULT = "default";

	/** For displaying numbers only. */
	protected static int s_defaultDecimalPlaces = 2;


	/** For display. */
	protected static Locale s_localeLang = Locale.getDefault();
	/** For display of units. */
	protected static Locale s_localeUnits = Locale.getDefault();

	private RvUtilUnits() {}

	/** Sets both the language locale and the units locale. */
	public static void setLocaleBoth(Locale localeBoth) {
		setLang(localeBoth);
		setLocaleUnits(localeBoth);
	}

	public static Locale getLang() {
		return s_localeLang;
	}

	public static void setLang(Locale locale) {
		s_localeLang = locale;
	}

	public static Locale getLocaleUnits() {
		return s_localeUnits;
	}

	public static void setLocaleUnits(Locale locale) {
		s_localeUnits = locale;
	}


	// * * * * * * * * * * * RvUnitUtil * * * * * * * * * * *


	static Integer getDisplayedDecimalsOrNull(Measurable eMable) {
		// A null measurable gets the global default. A dimensionless one gets two more than the
		// default, so a default of 2 shows 4 decimals. Any other measurable uses its own setting.
		if (eMable == null)
			return s_defaultDecimalPlaces;
		DimensionUniverse dim = eMable.getDimension();
		if (dim == DimensionUniverse.NONE)
			return s_defaultDecimalPlaces + 2;

		return eMable.getNumDecimals();
	}

	/**
	 * Sets number of decimals for given measurable, eg. Measurable.LENGTH_VIEW,
	 * Measurable.LENGTH_WORLD, Measurable.POS_X, Measurable.POS_Y, etc.
	 * If the measurable is null, sets the default number of decimals instead.
	 * @param iNumDec
	 *            number of decimals. If null, default will be used.
	 */

	public static void setDisplayedDecimals(@Nullable Measurable eMable, Integer iNumDec) {
		// With no measurable, a non-null count replaces the global default and notifies every
		// observable. A null count here changes nothing.
		if (eMable == null) {
			if (iNumDec != null)
				setNumDecimalDefault(iNumDec);

		} else {
			// A null count passes the default's value at this moment to the measurable.
			if (iNumDec == null)
				iNumDec = s_defaultDecimalPlaces;
			// now we know we have a real Measurable, set the DecimalPlaces
			eMable.setNumDecimals(iNumDec);
			broadcastUnitChanged(eMable);
		}
	}

	/**
	 * @param mable any Measureable
	 */
	public static void broadcastUnitChanged(Measurable mable) {
		s_observableTypes.get(mable).broadcast();
	}

	public static void setNumDecimalDefault(int number) {
		// The default is stored before broadcasting, so observers that read decimals while being
		// notified see the new value.
		s_defaultDecimalPlaces = number;
		for (MeasureableObservable observableType : s_observableTypes.values()) {
			// num decimals changed for all units
			observableType.broadcast();
		}
	}

	/** used for broadcast when user picks different unit, eg Cm instead of M */
	static final Map<Measurable, MeasureableObservable> s_observableTypes = createObservers();

	static Map<Measurable, MeasureableObservable> createObservers() {
		// This map is built once, at class init. It holds one observable per measurable listed
		// under any dimension. A measurable listed twice keeps the observable from the later put.
		Map<Measurable, MeasureableObservable> map = new EnumMap<>(Measurable.class);
		for (DimensionUniverse type : DimensionUniverse.values()) {
			for (Measurable mable : type.getMeasurables()) {
				MeasureableObservable comp = new MeasureableObservable(mable);
				map.put(mable, comp);
			}
		}

		return map;
	}

	/**
	 * @param string
	 *            with unit and possibly nuber, eg 15cm
	 * @param type
	 *            can be null
	 * @return a value and unit the string came from.
	 */
	public static RvMeasurement<IRvUnit> interpretString(String string, DimensionUniverse type) {
		// With no type, every dimension is tried in declaration order and the first match wins.
		if (type == null)
			return interpretString(string);
		return type.interpretString(string, false);
	}

	/**
	 * @return first measurement that came from the string, or null.
	 */
	public static RvMeasurement<IRvUnit> interpretString(String string) {
		for (DimensionUniverse type : DimensionUniverse.values()) {
			RvMeasurement<IRvUnit> m = type.interpretString(string, false);
			if (m != null)
				return m;
		}
		return null;
	}

	public static void observe(Observer obs, @Nullable Measurable... mables) {
		// This is null only when null is passed as the array itself. Calling with no arguments
		// gives an empty array and adds nothing.
		if (mables == null) {
			Rvlog.logger.error("Measurable is null! Did you forget to add a Measurable to its constructor?");
			return;
		}
		for (Measurable mable : mables)
			s_observableTypes.get(mable).addObserver(obs);
	}

	public static void observe(@NotNull Observer obs, @NotNull Collection<Measurable> mables) {
		for (Measurable mable : mables)
			s_observableTypes.get(mable).addObserver(obs);
	}

	/** Observes ALL measureable changes. */
	public static void observe(@NotNull Observer obs) {
		// Observable ignores adding the same observer twice, so repeating this call registers
		// nothing new.
		for (Observable o : s_observableTypes.values()) {
			o.addObserver(obs);
		}
	}

	public static void unObserve(@NotNull Observer obs, @NotNull Measurable mable) {
		s_observableTypes.get(mable).deleteObserver(obs);
	}

	public static void unObserve(@NotNull Observer obs) {
		for (Observable o : s_observableTypes.values()) {
			o.deleteObserver(obs);
		}
	}

	static class MeasureableObservable extends Observable {
		private final Measurable m_measurable;

		public MeasureableObservable(Measurable mable) {
			m_measurable = mable;
		}

		void broadcast() {
			// notifyObservers does nothing unless the changed flag is set. The measurable is
			// passed so an observer of several can tell which one changed.
			this.setChanged();
			this.notifyObservers(m_measurable);
		}
	}

	/**
	 * Matches a possibly negative number made of digits, whitespace, dots and commas.
	 */
	static final Pattern NUMBER_MATCHER = Pattern.compile("-?[\\d\\s\\.,]+");

	// * * * * * * * * * * * READING AND WRITING CONFIG SERIALIZATION *
	// * * * * * * * * * * *

	public static void writeUserConfigLines(ILineWriter lineWriter, PrintWriter printer) {
		// The format is "RvUnit.defaultDecimals", then "RvUnit.<NAME>.decimals" and
		// "RvUnit.<NAME>.unit" for each measurable, as readConfigLine expects. The default line
		// comes first so that "default" entries read back against it.
		printer.println("## User's unit preferences ##");
		lineWriter.writeLine(printer, "RvUnit.defaultDecimals", Integer.toString(s_defaultDecimalPlaces));

		for (DimensionUniverse type : DimensionUniverse.values()) {
			for (Measurable m : type.getMeasurables()) {
				int numDec = m.getNumDecimals();
				String sNumDec = getStringNumDecimals(numDec, true);
				String sUnit = m.getCurrent().name();
				lineWriter.writeLine(printer, "RvUnit." + m.name() + "." + DECIMALS, sNumDec);
				lineWriter.writeLine(printer, "RvUnit." + m.name() + "." + UNIT, sUnit);
			}
		}
		printer.println("## end of unit prefs ##");
	}

	public static String getStringNumDecimals(Integer numDec, boolean bDefault) {
		// "default" is returned for null, or for a count equal to the default when bDefault is
		// set. With a default of 2: (2,true) gives "default", (2,false) gives "2", (3,true) gives
		// "3".
		return numDec != null && (numDec != s_defaultDecimalPlaces || !bDefault) ? String.format("%d", numDec)
				: DEFAULT;
	}

	/**
	 * Loading config lines from user_properties file (could be user or file).
	 *
	 * @param tmpSplit
	 *            list with two strings - path and value, with "=" splitter
	 *            trimmed to one or two strings.
	 */
	public static boolean readConfigLine(List<String> tmpSplit) {
		// Only lines split into exactly a path and a value are handled.
		if (tmpSplit.size() != 2)
			return false; // nothing to do
		// example1: RvUnit.LENGTH.unit=m
		// example2: RvUnit.defaultDecimals=2
		String[] path = tmpSplit.get(0).split("\\."); // can be yy or xx.yy or
		// xx.zz.yy
		String value = tmpSplit.get(1).trim();
		if (path.length <= 1 || !path[0].equals("RvUnit"))
			return false;
		if (path[1].equals("defaultDecimals")) {
			// A value that is not an integer throws NumberFormatException instead of returning
			// false.
			setNumDecimalDefault(Integer.valueOf(value));
			return true;
		}
		String sFlag = path[path.length - 1].trim();
		// Only three-part paths are handled. The middle part is first tried as a dimension, which
		// means its generic measurable, then as a measurable name.
		if (path.length == 3) {
			String sType = path[1].trim();
			DimensionUniverse dim = RvUtil.valueOf(DimensionUniverse.class, sType, null);
			Measurable eMable = null;
			if (dim == null) {
				eMable = RvUtil.valueOf(Measurable.class, sType, null, true);
				if (eMable == null)
					return false;
				dim = eMable.getDimension();

			} else
				eMable = dim.getGenericMeasurable();
			if (dim == null)
				return false;
			// An unknown last part falls through to false.
			switch (sFlag) {
			case UNIT:
				return selectStringUnit(value, eMable);
			case DECIMALS:
				return setDecimalsString(value, eMable);

			}
		}
		return false;
	}

	private static boolean selectStringUnit(@Nullable String sValue, @NotNull Measurable eMable) {
		if (eMable == null)
			return false;
		IRvUnit[] aUnits = eMable.getDimension().getUnits();
		if (aUnits == null)
			return false;
		// Names must match exactly, case included. The first matching unit is applied.
		for (IRvUnit unit : aUnits) {
			if (unit.name().equals(sValue))
				return eMable.setUnit(unit, false);
		}
		return false;
	}

	private static boolean setDecimalsString(String value, Measurable eMable) {
		// Any value other than "default" must parse as an integer or this throws.
		if (value.equals(DEFAULT))
			setDisplayedDecimals(eMable, null);
		else
			setDisplayedDecimals(eMable, Integer.valueOf(value));
		return true;
	}

	// * * * * * * * * * * * CONVERSION * * * * * * * * * * *

	public static RvMeasurement<IRvUnit> unitToUser(@NotNull IRvUnit unit, double fQuantity,
													@NotNull IProperty eProp) {
		return unitToUser(unit, fQuantity, eProp.getTypeField().getMeasurable());

	}

	public static RvMeasurement<IRvUnit> unitToUser(@NotNull IRvUnit unit, double fQuantity, @NotNull Measurable eMable) {
		// The quantity is read in the given unit and returned in the unit the measurable currently
		// uses.
		RvMeasurement<IRvUnit> m = new RvMeasurement<>(unit, fQuantity);
		return m.convertTo(eMable.getCurrent());
	}

	/**
	 * @param fMeters
	 *            a quantity in the pivot unit (meters for lengths)
	 * @param eProp
	 *            has setting what units user uses
	 */
	public static RvMeasurement<IRvUnit> metersToUser(double fMeters, @NotNull IProperty eProp) {
		return metersToOther(fMeters, eProp.getTypeField().getMeasurable());
	}
	public static RvMeasurement<IRvUnit> metersToOther(double fMeters, Measurable eMable) {
		// The value is taken in the pivot of the measurable's current unit. That is meters only
		// for lengths; angles use radians and masses grams.
		return unitToUser(eMable.getCurrent().getPivot(), fMeters, eMable);
	}
	public static RvMeasurement<IRvUnit> metersToUser(double fMeters) {
		return unitToUser(UnitOfLength.PIVOT, fMeters);
	}

	public static RvMeasurement<IRvUnit> radiansToUser(double fRadians) {
		return unitToUser(UnitOfAngle.PIVOT, fRadians);
	}

	public static RvMeasurement<IRvUnit> unitToUser(IRvUnit unit, double fQuantity) {
		return unitToUser(unit, fQuantity, unit.getGenericMeasurable());
	}

	public static RvMeasurement<IRvUnit> motorToUser(@NotNull IProperty prop, double valMotor) {
		TypeField type = prop.getTypeField();
		// Motor values are read in the pivot of the dimension's default unit.
		IRvUnit unitMotor = type.getDimension().getDefault().getPivot();

		return unitToUser(unitMotor, valMotor, type.getMeasurable());
	}

	/**
	 * @param fMeters a length in default unit (meters)
	 * @param eProp has setting what units user uses
	 * @return a string with number and unit
	 */
	public static String prettyPrintFromMeters(double fMeters, @NotNull IProperty eProp, boolean bShowUnits) {

		Measurable m = eProp.getTypeField().getMeasurable();
		RvMeasurement<IRvUnit> unit = RvUtilUnits.metersToOther(fMeters, m);
		return m.prettyPrint(unit, bShowUnits);
	}

}
