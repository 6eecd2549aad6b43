package util.geom;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.project.RvProject;
import app.project.RvProject.CoordinateSystemSet;
import io.project.IRvProject;
import io.xml.RvXmlHelper;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import util.logging.Rvlog;

/**
 * A named coordinate system of a project: the transform from its inner system to its parent system.
 * The parent of a local or user-defined system is the common system; the one of the common system
 * (inner: native) is the common system too, and the native system's inner system is the data.
 */
public interface IRvCoordinateSystem {

	enum CoordinateSystemType {
		/** data to native */
		NATIVE,
		/** native to common */
		COMMON,
		/** common to a local system of the project */
		LOCAL,
		/** common to a system that the user defined (written in the user's file) */
		USER_DEFINED
	}

	@NotNull
	CoordinateSystemType getType();

	String getSystemName();

	void setSystemName(String name);

	@Nullable
	IRvProject getProject();

	@Nullable
	Object getMetadata(String key);

	@Nullable
	default String getStringMetadata(String key) {
		Object o = getMetadata(key);
		return o == null ? null : o.toString();
	}

	/** @return a copy of the matrix from the inner system to the parent system */
	@NotNull
	Mat4d getTransformInnerToParent();

	@NotNull
	default Mat4d getTransformParentToInner() {
		return RvMatrixTransformation.invert(getTransformInnerToParent());
	}

	void setMatInnerToParentCS(@NotNull Mat4d mat);

	default void setIdentity() {
		setMatInnerToParentCS(RvMatrixTransformation.createIdentityMatrix());
	}

	/** @return the matrix from the inner system to the common system */
	@NotNull
	default Mat4d getInnerToCommon() {
		IRvProject project = getProject();
		if (getType() == CoordinateSystemType.NATIVE && project != null && project.getNativeToCommonCS() != null) {
			return RvMatrixTransformation.prod(project.getNativeToCommonCS().getTransformInnerToParent(), getTransformInnerToParent());
		}
		return getTransformInnerToParent();
	}

	/** @return the matrix from the common system to the inner system */
	@NotNull
	default Mat4d getCommonToInner() {
		return RvMatrixTransformation.invert(getInnerToCommon());
	}

	/**
	 * @return the matrix from the inner system of csSource to the inner system of csDest, a null system standing for the common one
	 */
	@NotNull
	static Mat4d calcTransitionMatrix(@Nullable IRvCoordinateSystem csSource, @Nullable IRvCoordinateSystem csDest) {
		return RvMatrixTransformation.prod(csDest != null ? csDest.getCommonToInner() : null,
				csSource != null ? csSource.getInnerToCommon() : null);
	}

	/** Writes the inner to parent matrix of cs as the text of matrixEl: its 16 values, row by row. */
	static void writeInnerToParentXML(@NotNull IRvCoordinateSystem cs, @NotNull Element matrixEl) {
		matrixEl.setTextContent(RvMatrixTransformation.getStringMatrix(cs.getTransformInnerToParent()));
	}

	/** @return the matrix written by {@link #writeInnerToParentXML}, null when the text holds no 16 values */
	@Nullable
	static Mat4d readInnerToParentXML(@NotNull Element matrixEl) {
		String[] values = matrixEl.getTextContent().trim().split("\\s+");
		if (values.length != 16) {
			return null;
		}
		Mat4d mat = new Mat4d();
		for (int i = 0; i < 16; i++) {
			try {
				mat.setElement(i / 4, i % 4, Double.parseDouble(values[i]));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return mat;
	}

	/**
	 * Reads the coordinate systems file: a CoordinateSystems root (its attribute "default" names the default system)
	 * holding CoordSys elements (type, name, description, author, date, Matrix).
	 * @return the systems read, or null when the file is missing or unreadable
	 */
	@Nullable
	static CoordinateSystemSet load(@NotNull File file, @Nullable RvProject project) {
		if (!file.exists()) {
			return null;
		}
		Document doc;
		try (InputStream in = new FileInputStream(file)) {
			doc = RvXmlHelper.parseXMLStream(in);
		} catch (Exception e) {
			Rvlog.logger.error("Error while reading the coordinate systems file : " + file + " " + e.getMessage());
			return null;
		}
		if (doc == null) {
			return null;
		}
		Element root = doc.getDocumentElement();
		List<IRvCoordinateSystem> list = new ArrayList<>();
		NodeList nodes = root.getElementsByTagName("CoordSys");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			String sType = RvXmlHelper.getTextValue(el, "type");
			CoordinateSystemType type = CoordinateSystemType.LOCAL;
			if (sType != null) {
				sType = sType.trim().toUpperCase(Locale.ROOT);
				try {
					type = "USER".equals(sType) ? CoordinateSystemType.USER_DEFINED : CoordinateSystemType.valueOf(sType);
				} catch (IllegalArgumentException e) {
					Rvlog.logger.warn("Unknown coordinate system type '" + sType + "' in " + file + ", read as LOCAL");
				}
			}
			RvCoordinateSystem cs = new RvCoordinateSystem(project, type);
			cs.setSystemName(RvXmlHelper.getTextValue(el, "name"));
			for (String key : new String[] { "description", "author" }) {
				String value = RvXmlHelper.getTextValue(el, key);
				if (value != null) {
					cs.setMetadata(key, value);
				}
			}
			String date = RvXmlHelper.getTextValue(el, "date");
			if (date != null) {
				try {
					cs.setMetadata("date", new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date));
				} catch (java.text.ParseException e) {
					Rvlog.logger.warn("Unreadable date of coordinate system " + cs.getSystemName() + ": " + date);
				}
			}
			Element matrixEl = RvXmlHelper.getFirstChild(el, "Matrix");
			Mat4d mat = matrixEl != null ? readInnerToParentXML(matrixEl) : null;
			if (mat != null) {
				cs.setMatInnerToParentCS(mat);
			}
			list.add(cs);
		}
		return new CoordinateSystemSet(list, RvXmlHelper.getTextAttribute(root, "default"));
	}
}
