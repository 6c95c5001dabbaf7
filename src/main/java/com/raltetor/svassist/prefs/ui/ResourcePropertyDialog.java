/*
 * Builds a workbench property dialog for one selected resource, limits its pages to those suited
 * to the resource kind, and attaches context help to known pages as they are shown. A static
 * initializer fills a string table that supplies the page ids, the help ids, a page to drop and
 * the title prefix. createDialogOn contributes the pages, prunes them, creates the dialog and then
 * sets the shell title. showPage uses the ids from that table to choose which help id goes on a
 * page's control.
 */
package com.raltetor.svassist.prefs.ui;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.core.model.CProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ltk.internal.ui.refactoring.history.RefactoringPropertyPage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.PropertyDialog;
import org.eclipse.ui.internal.dialogs.PropertyPageContributorManager;
import org.eclipse.ui.internal.dialogs.PropertyPageManager;
import org.eclipse.ui.internal.ide.dialogs.ResourceFilterPage;
import org.eclipse.ui.internal.ide.dialogs.ResourceInfoPage;

public class ResourcePropertyDialog extends PropertyDialog 
{
	/**
	 * Page ids are compared with node ids in createDialogOn and showPage; the static initializer
	 * assigns them once from dialogStrings.
	 */
	private static String infoPageId;
	private static String refactoringPageId;
	private static String filterPageId;
	
	/**
	 * Help context ids handed to the workbench help system when the matching page is shown.
	 */
	private static String infoPageHelp;
	private static String refactoringPageHelp;
	private static String filterPageHelp;
	
	private final static String[] dialogStrings;
	
	static 
	{
		// The two loops below fill all eight slots in order; strIdx carries over, so the second
		// loop continues where the first stopped.
		String[] strings = new String[8];
		int strIdx = 0;
		// each chunk is preceded by its length; the first chunk length is given here
		String encoded = "";
		int strLen = encoded.length();
		char chunkLen = '1';
		int i = -1;
		while(true)
		{
			// Steps past the length character so that i points at the chunk's first character; the
			// first chunk has no length character because its length comes from chunkLen.
			i++;
			// chunkLen is a char used as a number, so a length character's code point is the chunk
			// size.
			char[] chars = decodeChars(encoded.substring(i, i + chunkLen));
			strings[strIdx++] = decodeString(7, chars);
			// Advances past the chunk and stops at the end of the text; otherwise the character at
			// i gives the next chunk's length.
			if((i += chunkLen) >= strLen)
				break;
			chunkLen = encoded.charAt(i);
		}
		// The second group has its own starting length and uses shift 88, but it writes into the
		// same array.
		encoded = "";
		strLen = encoded.length();
		chunkLen = '+';
		i = -1;
		while(true)
		{
			i++;
			char[] chars = decodeChars(encoded.substring(i, i + chunkLen));
			strings[strIdx++] = decodeString(88, chars);
			if((i += chunkLen) >= strLen)
				break;
			chunkLen = encoded.charAt(i);
		}
		dialogStrings = strings;
		// These indices map table slots to roles, so changing one makes a different decoded string
		// act as that id.
		infoPageId = dialogStrings[7];
		refactoringPageId = dialogStrings[1];
		filterPageId = dialogStrings[3];
		
		infoPageHelp = dialogStrings[6];
		refactoringPageHelp = dialogStrings[0];
		filterPageHelp = dialogStrings[4];
	}

	public ResourcePropertyDialog(Shell parent,
			PreferenceManager manager, ISelection selection)
	{
		super(parent, manager, selection);
	}
	
	/**
	 * Creates a new Property Dialog for the selected resource
	 * 
	 * @param parentShell
	 * @param startPage id of the page to select, or null
	 * @param selection
	 * @return the dialog, or null if no resource is selected
	 */
	public static ResourcePropertyDialog createDialogOn(Shell parentShell, String startPage, 
														IStructuredSelection selection)
	{
		 // The manager is created before the null check and is discarded when null is returned.
		 PropertyPageManager manager = new PropertyPageManager();
		
		if(selection == null)
			return null;
		
		// Only the first selected element counts; CDT project and translation-unit elements are
		// mapped to their workspace resource so they pass the IResource test below.
		Object selectedElement = selection.getFirstElement();
		if(selectedElement instanceof CProject)
			selectedElement = ((CProject)selectedElement).getProject();      		
		else if(selectedElement instanceof ITranslationUnit)
			selectedElement = ((ITranslationUnit)selectedElement).getUnderlyingResource();
		
		if(!(selectedElement instanceof IResource))
			return null;
			
		// Contributes every property page registered for the element; pruning then keeps two pages
		// for projects and drops the page whose id is in slot 2 for files and folders, while other
		// resource kinds keep all pages.
		PropertyPageContributorManager.getManager().contribute(manager, 
															   selectedElement);

		// remove unintended pages
		if(selectedElement instanceof IProject)
		{
			// keep only info and refactoring pages
			IPreferenceNode nodes[] = manager.getRootSubNodes();
			// Root nodes are captured before removeAll and then re-added only when their id equals
			// infoPageId or refactoringPageId, keeping their original order.
			manager.removeAll();
			for(IPreferenceNode node : nodes)
			{
				if(node.getId().equals(infoPageId))
					manager.addToRoot(node);
				else if(node.getId().equals(refactoringPageId))
					manager.addToRoot(node);
			}
		}
		else if(selectedElement instanceof IFile || 
				selectedElement instanceof IFolder)
			manager.remove(dialogStrings[2]);

		String title = getSelectedResourceName(selection);
		// The title is the decoded prefix followed by the resource name, so a file named top.sv
		// gives prefix plus "top.sv".
		title = new StringBuilder(dialogStrings[5]).append(title).toString();
		ResourcePropertyDialog dialog = new ResourcePropertyDialog(parentShell,
																   manager, 
																   selection);
		
		// The start page is set before create(), so it is selected when the dialog builds its page
		// tree.
		if(startPage != null)
			dialog.setSelectedNode(startPage);
		
		// getShell() returns the shell only after create(), so the title must be set after this
		// call.
		dialog.create();
		dialog.getShell().setText(title);
		
		return dialog;
	}
	
	@Override
	protected boolean showPage(IPreferenceNode node)
	{
		// Help is attached only after the base class has shown the page, because the page control
		// exists only from then on.
		if (super.showPage(node))
		{
			IPreferencePage page = node.getPage();
			
			// Each cast relies on the id check in front of it to fix the page type; the control
			// null checks skip pages whose control has not been created.
			if(page != null && node.getId().equals(refactoringPageId) &&
					((RefactoringPropertyPage)page).getControl() != null)
	        	PlatformUI.getWorkbench().getHelpSystem().setHelp(
	        			((RefactoringPropertyPage)page).getControl(), refactoringPageHelp);
			else if(page != null && node.getId().equals(infoPageId) && 
					((ResourceInfoPage)page).getControl() != null)
				PlatformUI.getWorkbench().getHelpSystem().setHelp(
								((ResourceInfoPage)page).getControl(), infoPageHelp);
			else if(page != null && node.getId().equals(filterPageId) && 
					((ResourceFilterPage)page).getControl() != null)
				PlatformUI.getWorkbench().getHelpSystem().setHelp(
								((ResourceFilterPage)page).getControl(), filterPageHelp);	
			
			// The dialog is refreshed on both outcomes.
			super.update();
			return true;
		}
		
		super.update();
		return false;
	}

    private static String getSelectedResourceName(IStructuredSelection selection)
    {
        String title = ""; //$NON-NLS-1$
        // Uses the first element only if it is an IResource; a CDT element in the selection gives
        // an empty name here, because createDialogOn maps it only locally.
        Object selectedElement= selection.getFirstElement();
        if (selectedElement instanceof IResource)
            title= ((IResource)selectedElement).getName();
        return title;
    }
    private static char[] decodeChars( String encoded )
	{
		// single-character strings get an extra mask
		char[] chars;
		chars = encoded.toCharArray();
		// A one-character chunk is also XORed with 0x33 before the key pass.
		if( chars.length < 2 ) chars[0] ^= 0x33;
		return chars;
	}
	private static String decodeString( int shift, char[] chars )
	{
		// Each char is XORed with keys[i % 7] ^ shift, so index 8 uses keys[1]; the result is
		// interned so that equal strings share one instance.
		final char[] keys = { 0x1b, 0x65, 0x33, 0x38, 0x39, 0x57, 0x33 };
		// decode
		for( int i = 0; i < chars.length; ++i )
			chars[i] ^= keys[ i % keys.length ] ^ shift;
		return (new String( chars )).intern();
	}
}
