/*
 * Adds a push button as a third grid control after the label and combo, and exposes the combo and
 * button through getters so a page can wire their behaviour.
 */
package com.raltetor.prefs.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A labelled combo with a push button beside it; the page decides what the button does. */
public class EcComboFieldWithButtonEditor extends EcUpdateableComboFiledEditor {

	private Button button;

	public EcComboFieldWithButtonEditor(String name, String labelText, String buttonText, Composite parent) {
		// The superclass constructor lays out the controls through doFillIntoGrid, so the button
		// already exists here.
		super(name, labelText, parent);
		button.setText(buttonText);
	}

	public Combo getComboBox() {
		return combo;
	}

	public Button getComboButton() {
		return button;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		button = new Button(parent, SWT.PUSH);
		button.setFont(parent.getFont());
		button.setLayoutData(new GridData());
	}

	@Override
	public int getNumberOfControls() {
		// Label, combo and button; the combo spans numColumns minus two, so with 3 columns it
		// takes 1 and the button gets the last.
		return 3;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		button.setEnabled(enabled);
	}
}
