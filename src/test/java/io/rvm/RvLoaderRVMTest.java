/*
 * Builds an RVM model in memory in binary form, with the big-endian ints and floats of
 * DataOutputStream, and loads it through RvLoaderRVM both as is and after RvmConverter has turned
 * it into text. assertModel holds what both loads must give: a root named after the file's base
 * name, one group, and that group's box and triangle mesh with their sizes, translation and
 * vertices. Cut or headless input must be refused, convert answering false and RvIoRVM.loadRVM
 * answering null.
 */
package io.rvm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Points.Point3d;
import util.model.primitives.RvPrimBox;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;

public class RvLoaderRVMTest {

	@TempDir
	Path m_dir;

	/**
	 * An id is written as four-byte ints, one per character, followed by the ints 0 and 1.
	 */
	private static void id(DataOutputStream out, String id) throws Exception {
		for (char c : id.toCharArray())
			out.writeInt(c);
		out.writeInt(0);
		out.writeInt(1);
	}

	private static void string(DataOutputStream out, String s) throws Exception {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		// A string is its count of four-byte words, then its bytes padded with zeros to that
		// count; "PLANT" is 5 bytes, so 2 words and 3 zero bytes, and "" writes only a 0.
		int words = (b.length + 3) / 4;
		out.writeInt(words);
		out.write(b);
		out.write(new byte[4 * words - b.length]);
	}

	/** HEAD, MODL, a group holding a 2 x 3 x 4 box at (10, 20, 30) and a triangle mesh, END: */
	public static byte[] binaryModel() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		id(out, "HEAD");
		out.writeInt(1);
		for (String s : new String[] { "AVEVA PDMS", "", "today", "me" })
			string(out, s);
		id(out, "MODL");
		out.writeInt(1);
		string(out, "PLANT");
		string(out, "/SITE-1");
		id(out, "CNTB");
		out.writeInt(1);
		string(out, "/PIPE-1 of ZONE/A");
		for (int i = 0; i < 3; i++)
			out.writeFloat(0);
		out.writeInt(3);
		id(out, "PRIM");
		out.writeInt(1);
		out.writeInt(RvLoaderRVM.PRIMITIVETYPE_BOX);
		float[] m = { 1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 20, 30 }; // columns: the axes then the translation
		for (float f : m)
			out.writeFloat(f);
		for (int i = 0; i < 6; i++)
			out.writeFloat(i);
		out.writeFloat(2);
		out.writeFloat(3);
		out.writeFloat(4);
		id(out, "PRIM");
		out.writeInt(1);
		out.writeInt(RvLoaderRVM.PRIMITIVETYPE_MESH);
		for (float f : new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0 })
			out.writeFloat(f);
		for (int count : new int[] { 1, 1, 3 }) // one polygon of one contour of three vertices
			out.writeInt(count);
		for (float[] v : new float[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 } })
			for (float f : new float[] { v[0], v[1], v[2], 0, 0, 1 }) // the position, then the normal
				out.writeFloat(f);
		id(out, "CNTE");
		out.writeInt(1);
		for (char c : "END:".toCharArray())
			out.writeInt(c);
		out.writeInt(0);
		out.writeInt(1);
		return bytes.toByteArray();
	}

	private static RvBaseOBS load(File file) throws Exception {
		// The loader needs no arguments to load a file; load fills the tree that getRootNode
		// returns.
		RvLoaderRVM loader = new RvLoaderRVM(null, null);
		loader.load(file);
		return loader.getRootNode();
	}

	private static void assertModel(RvBaseOBS root, String fileBaseName) {
		assertEquals(fileBaseName, root.id());
		assertEquals(1, root.children().size());
		RvBaseOBS pipe = root.children().get(0);
		// The group was written as "/PIPE-1 of ZONE/A", and its id keeps only "/PIPE-1".
		assertEquals("/PIPE-1", pipe.id());
		assertEquals(2, pipe.getPrimitives().size());
		RvPrimitive prim = pipe.getPrimitives().get(0);
		RvPrimBox box = assertInstanceOf(RvPrimBox.class, prim);
		assertArrayEquals(new double[] { 2, 3, 4 }, new double[] { box.lengthX, box.lengthY, box.lengthZ }, 1e-6);
		// The fourth column of the transform holds the translation written after the three axes.
		assertEquals(10, box.getTransformMatrix().m03, 1e-6);
		assertEquals(20, box.getTransformMatrix().m13, 1e-6);
		assertEquals(30, box.getTransformMatrix().m23, 1e-6);
		assertTrue(box.isValid());
		// the mesh, read with its vertices merged
		RvPrimIndexedMesh mesh = assertInstanceOf(RvPrimIndexedMesh.class, pipe.getPrimitives().get(1));
		assertTrue(mesh.isValid());
		mesh.compile();
		// The three vertices written with their normals come back as three points in the order
		// written.
		assertArrayEquals(new Point3d[] { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0) }, mesh.tabVerticesLocal);
		assertEquals(List.of(0, 1, 2), mesh.indexedGroups.get(0).faces.get(0).vertexIndices);
	}

	@Test
	void binaryAndTextModelsLoadAlike() throws Exception {
		byte[] binary = binaryModel();
		// isBinaryHeader must accept the bytes as written and reject the converted text below.
		assertTrue(RvmConverter.isBinaryHeader(binary));
		File binFile = m_dir.resolve("plant.rvm").toFile();
		Files.write(binFile.toPath(), binary);
		assertModel(load(binFile), "plant");

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// convert takes its input's byte count, and must answer true here and false for the cut
		// copy in the next test.
		assertTrue(new RvmConverter().convert(new ByteArrayInputStream(binary), text, null, binary.length));
		assertFalse(RvmConverter.isBinaryHeader(text.toByteArray()));
		File textFile = m_dir.resolve("plantA.rvm").toFile();
		Files.write(textFile.toPath(), text.toByteArray());
		// The text copy must load to the same tree, its root named "plantA" after its file.
		assertModel(load(textFile), "plantA");
	}

	@Test
	void truncatedBinaryIsRefused() throws Exception {
		byte[] binary = binaryModel();
		// Worked: the END: record takes 24 bytes, so cutting 40 drops it and the last 16 of the 28
		// bytes of the CNTE record.
		byte[] cut = java.util.Arrays.copyOf(binary, binary.length - 40);
		assertFalse(new RvmConverter().convert(new ByteArrayInputStream(cut), new ByteArrayOutputStream(), null, cut.length));
	}

	@Test
	void fileThatIsNoModelIsNotImported() throws Exception {
		// a binary model that lost its header reads as text of control characters, which the parser refuses
		File file = m_dir.resolve("cut.rvm").toFile();
		// Bytes 0 to 15 are the four characters of "HEAD", so the copy starts in the middle of
		// that record.
		Files.write(file.toPath(), java.util.Arrays.copyOfRange(binaryModel(), 16, 200));
		assertNull(RvIoRVM.loadRVM(new io.files.RvImportOperation(null, file)));
	}
}
