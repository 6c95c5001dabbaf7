package com.raltetor.prefs.core;

import java.io.File;

/** Where the vendor query results are cached: one file per vendor in a vendor-named folder of the plug-in state. */
public class EcPreferencesHelper {

	private static final EcPreferencesHelper INSTANCE = new EcPreferencesHelper();

	private EcPreferencesHelper() {
	}

	public static EcPreferencesHelper getInstance() {
		return INSTANCE;
	}

	public String getXilinxCachePath() {
		return cacheFile("xilinx");
	}

	public String getLiberoCachePath() {
		return cacheFile("libero");
	}

	/** The cache file of a vendor; its folder is created on demand, the file is written by the vendor run. */
	private static String cacheFile(String vendor) {
		File folder = new File(EcPreferencesStoreMgr.stateFolder(), vendor);
		folder.mkdirs();
		return new File(folder, vendor + ".cache").getPath();
	}
}
