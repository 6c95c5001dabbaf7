package com.raltetor.svassist.common;

import com.raltetor.svassist.common.EcCommonConstants.BuildType;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.prefs.ui.EcProjectParentPreferencesDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench actions the preference pages start after a setting changed.
 */
public final class TemplateEditorUtility {

	/** Set when the folding settings changed and open editors still show the old folding. */
	private static boolean foldingDirty;

	private TemplateEditorUtility() {
	}

	/** Asks a yes/no question on the active shell. */
	public static boolean askYesNo(String title, String message) {
		return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title, message);
	}

	/** Names of the open workspace projects. */
	public static String[] getAllOpenProjects() {
		return EcProjectManager.getAllOpenProjects();
	}

	/** Reloads the projects (close and reopen each) in a background workspace job. */
	public static void reloadProjects(String[] projectNames) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		WorkspaceJob job = new WorkspaceJob("Reload projects") { //$NON-NLS-1$
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				for (String name : projectNames) {
					IProject project = root.getProject(name);
					project.close(monitor);
					project.open(monitor);
				}
				return Status.OK_STATUS;
			}
		};
		job.setRule(root);
		job.schedule();
	}

	/**
	 * Tells a project preferences dialog what to do with its project when it is closed with OK;
	 * the stronger of the current and the given build type is kept.
	 */
	public static void updatePreferencesDialogStatus(IPreferencePageContainer container, BuildType buildType) {
		if (container instanceof EcProjectParentPreferencesDialog dialog
				&& buildType.compareTo(dialog.getBuildType()) > 0) {
			dialog.setBuildType(buildType);
		}
	}

	/** Marks the folding of the open editors as out of date. */
	public static void updateEditorsFoldingDirty() {
		foldingDirty = true;
	}

	/**
	 * If the folding is out of date, switches folding of each window's active text editor off and on
	 * again, so that the editor computes its folding structure anew.
	 */
	public static void reconcileFoldingOfActiveEditor() {
		if (!foldingDirty) {
			return;
		}
		foldingDirty = false;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			IWorkbenchPage page = window.getActivePage();
			IEditorPart editor = page == null ? null : page.getActiveEditor();
			ITextOperationTarget target = editor == null ? null : editor.getAdapter(ITextOperationTarget.class);
			if (target != null && target.canDoOperation(ProjectionViewer.TOGGLE)) {
				target.doOperation(ProjectionViewer.TOGGLE);
				target.doOperation(ProjectionViewer.TOGGLE);
			}
		}
	}
}
