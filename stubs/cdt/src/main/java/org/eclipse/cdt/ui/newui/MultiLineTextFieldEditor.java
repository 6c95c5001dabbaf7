// Stand-in for Eclipse CDT's MultiLineTextFieldEditor (CDT is served by no registry here): only the members this plug-in calls.
package org.eclipse.cdt.ui.newui;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** A field editor for a string preference edited in a multi-line text. */
public class MultiLineTextFieldEditor extends FieldEditor {

	private Text text;

	public MultiLineTextFieldEditor(String name, String labelText, Composite parent) {
		init(name, labelText);
		createControl(parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) text.getLayoutData()).horizontalSpan = numColumns - 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		getLabelControl(parent).setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numColumns - 1, 1));
	}

	@Override
	protected void doLoad() {
		text.setText(getPreferenceStore().getString(getPreferenceName()));
	}

	@Override
	protected void doLoadDefault() {
		text.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), text.getText());
	}

	@Override
	public int getNumberOfControls() {
		return 2;
	}

	public String getStringValue() {
		return text.getText();
	}

	public void setStringValue(String value) {
		text.setText(value);
	}
}
