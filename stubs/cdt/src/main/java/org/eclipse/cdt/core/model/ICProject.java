// Stand-in for Eclipse CDT's ICProject (CDT is served by no registry here): only the members this plug-in calls.
package org.eclipse.cdt.core.model;

import java.net.URI;

import org.eclipse.core.resources.IProject;

/** A C/C++ project over a workspace project. */
public interface ICProject {

	/** The workspace project. */
	IProject getProject();

	/** The project's location, null if it has none. */
	URI getLocationURI();

	/** The project's name. */
	String getElementName();
}
