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
	void writeFailureReachesTheCaller() {
		RvMy4DPlanning planning = new RvMy4DPlanning(null);
		My4DynScenario scenario = new My4DynScenario(planning.getPlanningSetting());
		My4DynScenarioElement elt = new My4DynScenarioElement(scenario);
		scenario.addScenarioElement(elt);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		elt.writeBinary(new DataOutputStream(whole), "v1.4", false, null);

		// a disk that fills up just before the element's last byte
		DataOutputStream full = new DataOutputStream(new OutputStream() {
			int m_count;

			@Override
			public void write(int b) throws IOException {
				if (++m_count >= whole.size())
					throw new IOException("No space left on device");
			}
		});
		assertThrows(RuntimeException.class, () -> elt.writeBinary(full, "v1.4", false, null));
	}
}
