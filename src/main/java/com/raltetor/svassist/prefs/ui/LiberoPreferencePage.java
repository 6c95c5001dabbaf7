package com.raltetor.svassist.prefs.ui;

import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.vendor.Vendor;
import com.raltetor.svassist.vendor.VendorPreferences;
import com.raltetor.svassist.vendor.VendorUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Libero specific Settings preference page.<p>
 * 
 * This class is derived from {@link FPGASetupPreferencePage}.<p>
 *
 * It sets the vendor to Libero and validates the Libero install path on update.
 *
 */
@SuppressWarnings("restriction")
public class LiberoPreferencePage extends FPGASetupPreferencePage
{
	
	///////////////////////////////////////////////////////////////////////////
	//  Data Members
	///////////////////////////////////////////////////////////////////////////
	/// Path to vendor to override the current dialog specific path.
	protected static String overrideVendorPath = null;

	///////////////////////////////////////////////////////////////////////////
	//  Constructors
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor <br>
	 * Setup vendor as Libero.
	 * 
	 * @param style Integer value for the style.
	 */
	public LiberoPreferencePage(int style)
	{
		super(style);
		this.vendor = Vendor.Libero;
	}

	/**
	 * Default constructor
	 * <br>Setup vendor as Libero.
	 */
	public LiberoPreferencePage()
	{
		super();
		this.vendor = Vendor.Libero;
	}

	///////////////////////////////////////////////////////////////////////////
	//  Protected Methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Get the installation path at the dialog.
	 * <br> Uses {@code projectNameOrLayer} (the project name), falling back to the layer.
	 * 
	 * @return Install path from dialog according to project.
	 */
	protected String getInstallPath()
	{
		//  Get the project name from the dialog selection
		if((projectNameOrLayer == null) || projectNameOrLayer.equals(""))
		{	
			projectNameOrLayer = getLayer();
		}
		
		// Override data member vendor path with static variable vendor path.
		if(overrideVendorPath!=null)
			return EcCoreUtilities.hardenAndMakeAbsolutePath(overrideVendorPath,"",projectNameOrLayer);

		return VendorPreferences.getVendorInstallationPath(projectNameOrLayer, vendor);
	}  

	/**
	 * Validate the passed install path.
	 * <br> Display error message:
	 * - if install path is empty, or
	 * - if install path does not exist, or
	 * - if the install path name does not contain the vendor exec name and neither
	 *   the exec in the install path nor in its sub folder exists.
	 * 
	 * @param installPath Install path at dialog
	 * @return True if installPath is valid otherwise False.
	 */
	protected Boolean validatePath(String installPath)
	{
		if (installPath.isEmpty())
		{
			setErrorMessage(messages[2]);
			return false;
		}
		Path pathAsPath = Paths.get(installPath);
		if (!Files.exists(pathAsPath) && !Files.isDirectory(pathAsPath)) 
		{
			setErrorMessage(messages[0]);
			return false;
		}
		String execName = VendorUtils.getInstance().getVendorExecName(vendor);
		if (!pathAsPath.getFileName().toString().contains(execName))
		{

			String separator = EcEclipseUtils.getPathSeparator();
			String binPath = installPath + separator + execName;

			String casePath = new StringBuilder(installPath + separator)
			.append(messages[1])
			.append(separator)
			.append(execName)
			.toString();

			Path binPathAsPath = Paths.get(binPath);
			Path casePathAsPath = Paths.get(casePath);
			if (!Files.exists(binPathAsPath) && !Files.exists(casePathAsPath))
			{
				setErrorMessage(messages[3]);
			    return false;
			}
		}
		setErrorMessage(null);
		return true;
	}


	///////////////////////////////////////////////////////////////////////////
	//  Overridden Methods
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * After the base class update, call {@link #validatePath(String)} to validate the 
	 * install path.
	 */
	@Override
	public void update()
	{
		super.update();

		String installPath = getInstallPath();
		validatePath(installPath);
	}
	
	private static final String[] messages;
	static {
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 51;
		int key = 54;
		int pos = -1;
		boolean lastPart = false;
		//  Chunks after the first are preceded by their length; the second packed string uses another key.
		while (true) {
			pos++;
			decoded[count++] = decodeString3(key, toXorChars2(packed.substring(pos, pos + chunkLength)));
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = 58;
			key = 10;
			pos = -1;
			lastPart = true;
		}
		messages = decoded;
		overrideVendorPath = null;
	}
	private static char[] toXorChars2(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2)
			result[0] ^= 101;
		return result;
	}
	private static String decodeString3(int key, char[] result) {
		for (int i = 0, j = result.length; j > i; ++i)
				result[i] ^= key ^ (i % 7 == 0 ? 127 : 
				i % 7 == 1 ? 74 :
				i % 7 == 2 ? 64 :
				i % 7 == 3 ? 61 :
				i % 7 == 4 ? 112 :
				i % 7 == 5 ? 12 : 101);
		return new String(result).intern();
	}
}
