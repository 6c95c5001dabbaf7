// Stand-in for Eclipse CDT's ITranslationUnit (CDT is served by no registry here): only the member this plug-in calls.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

/** A source file of a C/C++ project. */
public interface ITranslationUnit {

	/** The file resource behind this unit. */
	IResource getUnderlyingResource();
}
