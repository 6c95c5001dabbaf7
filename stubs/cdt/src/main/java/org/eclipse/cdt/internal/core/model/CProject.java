// Stand-in for Eclipse CDT's internal CProject (CDT is served by no registry here): only the members this plug-in calls.
package org.eclipse.cdt.internal.core.model;

import java.net.URI;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;

/** ICProject over a workspace project. */
public class CProject implements ICProject {

	private final IProject project;

	public CProject(IProject project) {
		this.project = project;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public URI getLocationURI() {
		return project.getLocationURI();
	}

	@Override
	public String getElementName() {
		return project.getName();
	}
}
