/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the textures of an appearance.
 */
package cadex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModelData_TextureSet {
	/** Iterates over the textures of a set, in order. */
	public static class TextureIterator {
		private final Iterator<ModelData_Texture> m_iterator;

		public TextureIterator(ModelData_TextureSet theSet) {
			m_iterator = theSet.m_textures.iterator();
		}

		public boolean HasNext() {
			return m_iterator.hasNext();
		}

		public ModelData_Texture Next() {
			return m_iterator.next();
		}
	}

	private final List<ModelData_Texture> m_textures = new ArrayList<>();
}
