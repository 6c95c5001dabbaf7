package com.raltetor.svassist.vendor;

/** The FPGA vendor tools the plug-in works with. */
public enum Vendor {
	Vivado, Libero
}
