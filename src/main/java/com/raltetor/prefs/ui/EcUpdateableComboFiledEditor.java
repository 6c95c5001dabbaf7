package com.raltetor.prefs.ui;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A labelled editable combo whose items can be replaced at run time; its text is the selected item and the value. */
public class EcUpdateableComboFiledEditor extends FieldEditor {

	Combo combo;
	private String oldValue;

	public EcUpdateableComboFiledEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	public Combo getComboBoxControl(Composite parent) {
		if (combo == null) {
			combo = new Combo(parent, SWT.DROP_DOWN);
			combo.setFont(parent.getFont());
			combo.addModifyListener(e -> valueChanged());
		}
		return combo;
	}

	/** Replaces the items with data and selects data[index]; the text is cleared when data has no such item. */
	public void addNewDataToCombo(String[] data, int index) {
		setItems(data, index < data.length ? data[index] : "");
	}

	/** Replaces the items and sets the text. */
	void setItems(String[] items, String text) {
		combo.setItems(items);
		setSelectedItem(text);
	}

	public String getSelectedItem() {
		return combo.getText();
	}

	public void setSelectedItem(String item) {
		combo.setText(item);
		valueChanged();
	}

	/** Fires a VALUE event when the text differs from the last value seen. */
	private void valueChanged() {
		String value = combo.getText();
		if (!value.equals(oldValue)) {
			String old = oldValue;
			oldValue = value;
			fireValueChanged(VALUE, old, value);
		}
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) combo.getLayoutData()).horizontalSpan = numColumns - getNumberOfControls() + 1;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		getLabelControl(parent);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = numColumns - getNumberOfControls() + 1;
		getComboBoxControl(parent).setLayoutData(data);
	}

	@Override
	protected void doLoad() {
		oldValue = getPreferenceStore().getString(getPreferenceName());
		combo.setText(oldValue);
	}

	@Override
	protected void doLoadDefault() {
		setSelectedItem(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	@Override
	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), combo.getText());
	}

	@Override
	public int getNumberOfControls() {
		return 2;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		getComboBoxControl(parent).setEnabled(enabled);
	}
}
