/*
 * Checks that an I/O error raised while a planning holding one scenario element is saved comes out
 * of writeBinary as a runtime exception. The save is first made to memory to learn its full
 * length. It is then repeated on a stream that fails at the last byte.
 */
package planning.my4DElement.scenario;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

import planning.RvMy4DPlanning;

class My4DynScenarioElementTest {

	@Test
	void writeFailureInAnElementReachesThePlanningSave() throws IOException {
		RvMy4DPlanning planning = new RvMy4DPlanning(null);
		My4DynScenario scenario = new My4DynScenario(planning.getPlanningSetting());
		scenario.addScenarioElement(new My4DynScenarioElement(scenario));
		planning.addScenario(scenario);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		planning.writeBinary(new DataOutputStream(whole), "v1.2", "v1.4", null, false, null, null);

		// a disk that fills up just before the element's last byte, the last of the save
		DataOutputStream full = new DataOutputStream(new OutputStream() {
			int m_count;

			@Override
			public void write(int b) throws IOException {
				// With a save of N bytes, the first N-1 writes pass and the Nth throws; for
				// example, with 100 bytes, the 100th write fails.
				if (++m_count >= whole.size())
					throw new IOException("No space left on device");
			}
		});
		// The version strings match the first pass, so the second save has the same length and
		// fails at its last byte.
		assertThrows(RuntimeException.class, () -> planning.writeBinary(full, "v1.2", "v1.4", null, false, null, null));
	}
}
