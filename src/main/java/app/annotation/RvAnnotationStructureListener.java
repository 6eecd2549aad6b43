/*
 * Callbacks told when a node of the annotation structure changes its name or its icon.
 */
package app.annotation;

import java.util.EventListener;

public interface RvAnnotationStructureListener extends EventListener
{
	public void annotationStructureNodeNameModified(RvAnnotationStructureEvent e);

	public void annotationStructureNodeIconModified(RvAnnotationStructureEvent e);
}
