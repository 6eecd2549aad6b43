/*
 * Checks how measurements convert between units. Conversions stay inside one dimension, and asking
 * for a unit of another dimension gives null. Plain numbers are wrapped as unitless values or in
 * the unit asked for. The surface, time and volume units convert to and from their default units.
 */
package util.units;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RvMeasurementTest {

	@Test
	void measurementsConvertWithinTheirDimensionOnly() {
		RvMeasurement<IRvUnit> feet = new RvMeasurement<>(UnitOfLength.FOOT, 3);
		// 3 ft × 0.3048 = 0.9144 m, which is 91.44 cm.
		assertEquals(0.9144, feet.convertTo(UnitOfLength.METRE).doubleValue(), 1e-12);
		assertEquals(91.44, RvMeasurement.toDouble(feet, UnitOfLength.CENTIMETER), 1e-9);
		// A length asked for in an angle unit has no value, so both conversion paths return null
		// instead of a number.
		assertNull(feet.convertTo(UnitOfAngle.DEGREE));
		assertNull(RvMeasurement.toDouble(feet, UnitOfAngle.RADIAN));
		assertEquals(Math.PI, new RvMeasurement<IRvUnit>(UnitOfAngle.DEGREE, 180).convertTo(UnitOfAngle.RADIAN).doubleValue(), 1e-12);

		assertTrue(feet.equals(new RvMeasurement<IRvUnit>(UnitOfLength.INCH, 36), 1e-9));
		// 3 ft (0.9144 m) is less than 1 m. Measurements of different dimensions compare as 0, not
		// as an error.
		assertTrue(feet.compareTo(new RvMeasurement<>(UnitOfLength.METRE, 1)) < 0);
		assertEquals(0, feet.compareTo(new RvMeasurement<>(UnitOfAngle.DEGREE, 1)));
	}

	@Test
	void plainNumbersAreCoercedIntoTheAskedUnit() {
		assertEquals(Unitless.INTEGER, RvMeasurement.toMeasurement(Integer.valueOf(3)).getUnit());
		assertEquals(Unitless.SCALAR, RvMeasurement.toMeasurement(Double.valueOf(3)).getUnit());
		RvMeasurement<UnitOfLength> five = RvMeasurement.toMeasurement(5, UnitOfLength.MILLIMETER);
		assertEquals(UnitOfLength.MILLIMETER, five.getUnit());
		assertEquals(5, five.doubleValue());
		// 0.25 m × 1000 = 250 mm. A degree has no millimetre value, so the coercion below returns
		// null.
		RvMeasurement<UnitOfLength> mm = RvMeasurement.toMeasurement(new RvMeasurement<>(UnitOfLength.METRE, 0.25), UnitOfLength.MILLIMETER);
		assertEquals(250, mm.doubleValue(), 1e-9);
		assertNull(RvMeasurement.toMeasurement(new RvMeasurement<>(UnitOfAngle.DEGREE, 1), UnitOfLength.METRE));
		assertEquals(6.0, new RvMeasurement<>(UnitOfLength.METRE, 3).scale(2).getQuantity());
	}

	@Test
	void surfacesVolumesAndDurationsConvertTowardsTheAskedUnit() {
		// The test expects 1 km² to be 1e6 in the default surface unit, 2 s to be 2000 ms, and 3
		// default volume units to be 3e6 cm³.
		assertEquals(1e6, UnitOfSurface.ConvertToDefault(1, UnitOfSurface.KM2), 1e-6);
		assertEquals(2000, UnitOfTime.MILLISECONDS.convertFrom(2, UnitOfTime.SECONDS), 1e-9);
		assertEquals(3e6, UnitOfVolume.ConvertFromDefault(3, UnitOfVolume.CM3), 1e-6);
	}
}
