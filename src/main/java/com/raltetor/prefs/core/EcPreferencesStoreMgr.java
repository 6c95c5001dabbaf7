package com.raltetor.prefs.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.FrameworkUtil;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProjectManager;

/**
 * One persistent preference store per layer. A layer is the name of the project whose settings it holds,
 * or {@link #WORKSPACE_LAYER}; a project layer reads the workspace layer's values as its defaults.
 */
public class EcPreferencesStoreMgr {

	/** The workspace layer: a name no project can have. */
	public static final String WORKSPACE_LAYER = "";
	/** Joins the values of a multi-valued preference: the ASCII unit separator, which no value holds. */
	static final String SEPARATOR = "\u001F";
	static final String STORE_FILE = "com.raltetor.prefs.prefs";

	private static final EcPreferencesStoreMgr INSTANCE = new EcPreferencesStoreMgr();
	private final Map<String, PreferenceStore> stores = new HashMap<>();

	EcPreferencesStoreMgr() {
	}

	public static EcPreferencesStoreMgr getInstance() {
		return INSTANCE;
	}

	/** The plug-in's state folder; in a plain JVM (no OSGi) a folder below java.io.tmpdir. */
	static File stateFolder() {
		return Platform.isRunning() ? Platform.getStateLocation(FrameworkUtil.getBundle(EcPreferencesStoreMgr.class)).toFile()
				: new File(System.getProperty("java.io.tmpdir"), "com.raltetor.prefs");
	}

	/** The folder of a layer's store file: the state folder, or the project's .settings folder. */
	private static File folder(String layer) {
		if (WORKSPACE_LAYER.equals(layer))
			return stateFolder();
		if (!Platform.isRunning())
			return new File(new File(stateFolder(), layer), ".settings");
		return new File(new File(EcProjectManager.getCProject(layer).getLocationURI()), ".settings");
	}

	public IPreferenceStore getPreferenceStore(String layer) {
		return store(layer);
	}

	private synchronized PreferenceStore store(String layer) {
		PreferenceStore store = stores.get(layer);
		if (store != null)
			return store;
		File file = new File(folder(layer), STORE_FILE);
		file.getParentFile().mkdirs();
		store = new PreferenceStore(file.getPath());
		if (file.exists()) {
			try {
				store.load();
			} catch (IOException e) {
				EcLog.exception(e);
			}
		}
		stores.put(layer, store);
		if (!WORKSPACE_LAYER.equals(layer))
			inheritWorkspace(store);
		return store;
	}

	/** Makes the workspace layer's current values the defaults of a project layer's store. */
	private void inheritWorkspace(PreferenceStore store) {
		PreferenceStore workspace = store(WORKSPACE_LAYER);
		for (String key : workspace.preferenceNames())
			store.setDefault(key, workspace.getString(key));
		workspace.addPropertyChangeListener(e -> store.setDefault(e.getProperty(), workspace.getString(e.getProperty())));
	}

	public String getPreferenceValue(String key, String layer) {
		return store(layer).getString(key);
	}

	/** The values of a multi-valued preference; a single value (also an empty one) gives one element. */
	public String[] getPreferenceValues(String key, String layer) {
		return getPreferenceValue(key, layer).split(SEPARATOR, -1);
	}

	public String[] getPreferenceDefaultValues(String key, String layer) {
		return store(layer).getDefaultString(key).split(SEPARATOR, -1);
	}

	/** Sets the value and saves the layer's store. */
	public void setPreferenceValue(String key, String value, String layer) {
		PreferenceStore store = store(layer);
		store.setValue(key, value);
		try {
			store.save();
		} catch (IOException e) {
			EcLog.exception(e);
		}
	}

	public void setPreferenceValue(String key, String[] values, String layer) {
		setPreferenceValue(key, String.join(SEPARATOR, values), layer);
	}
}
