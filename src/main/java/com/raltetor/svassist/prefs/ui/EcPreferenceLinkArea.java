package com.raltetor.svassist.prefs.ui;

import java.text.MessageFormat;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * A PreferenceLinkArea whose link opens the given page in the given container.
 */
public class EcPreferenceLinkArea extends PreferenceLinkArea {

    /**
     * Creates a preference link area.
     * 
     * @param parent the parent composite
     * @param style the SWT style to be used
     * @param pageId the id of the page opened by the link
     * @param message the link text, formatted with an empty argument
     * @param preferencepageContainer the container the page is opened in
     * @param pageData the data that will be used when opening the page
     */

    public EcPreferenceLinkArea(Composite parent, int style, final String pageId, String message, final IWorkbenchPreferenceContainer preferencepageContainer,
            final Object pageData) {
        super(parent, style, pageId, message, preferencepageContainer, pageData);
        // change the link content
        Link control = (Link) getControl();
        control.setText(MessageFormat.format(message, new Object[] { "" })); //$NON-NLS-1$
        // open the wanted page
        control.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                preferencepageContainer.openPage(pageId, pageData);
            }
        });
    }
}
