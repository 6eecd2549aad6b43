/*
 * Reads a TrajectoryMilestone from JSON, checks its matrix and rotation centre, writes it back out
 * and reads that output again to compare. A matrix array that is too short leaves the milestone
 * unset, and nothing is written for it.
 */
package trajectories;

import static org.junit.jupiter.api.Assertions.*;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4f;

class TrajectoryMilestoneTest {

	@Test
	void milestoneIsWrittenAndReadBack() {
		JsonObject json = Json.createObjectBuilder()
				.add("translationSpeed", 2.0)
				.add("matFromReference", Json.createArrayBuilder().add(1).add(0).add(0).add(3).add(0).add(1).add(0).add(4)
						.add(0).add(0).add(1).add(5).add(0).add(0).add(0).add(1))
				.add("rotationCenter", Json.createArrayBuilder().add(1.5).add(2).add(0))
				.build();
		TrajectoryMilestone m = new TrajectoryMilestone(json);
		assertTrue(m.matFromReferenceIsSet() && m.rotationCenterIsSet());
		Mat4f mat = m.getMatFromReferenceToMilestoneStart();
		assertEquals(3f, mat.getElement(0, 3));
		assertEquals(5f, mat.getElement(2, 3));
		assertEquals(1.5f, m.getRotationCenter().x);

		JsonObjectBuilder out = Json.createObjectBuilder();
		assertTrue(m.writeJSON(out));
		JsonObject written = out.build();
		// The speed is compared within 1e-6 because it passes through a float and back.
		assertEquals(2.0, written.getJsonNumber("translationSpeed").doubleValue(), 1e-6);
		TrajectoryMilestone back = new TrajectoryMilestone(written);
		// The matrix read from the written JSON must equal the first one.
		assertEquals(mat, back.getMatFromReferenceToMilestoneStart());
		assertEquals(m.getRotationCenter(), back.getRotationCenter());
	}

	@Test
	void aMilestoneWithoutPositionStaysUnset() {
		TrajectoryMilestone m = new TrajectoryMilestone(Json.createObjectBuilder()
				.add("matFromReference", Json.createArrayBuilder().add(1).add(2)).build());
		assertFalse(m.matFromReferenceIsSet());
		assertFalse(m.rotationCenterIsSet());
		JsonObjectBuilder out = Json.createObjectBuilder();
		m.writeJSON(out);
		// Only a set matrix is written, so the key is absent from the output.
		assertFalse(out.build().containsKey("matFromReference"));
	}
}
