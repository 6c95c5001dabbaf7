package com.raltetor.svassist.core.project;

import org.eclipse.core.resources.IProject;

/**
 * A workspace project seen by the product.
 */
public class EcProject {

	private final IProject project;

	EcProject(IProject project) {
		this.project = project;
	}

	public String getName() {
		return project.getName();
	}
}
