/*
 * Loads, masks and saves the server's license keys as a list of lines, exposed at
 * /v1/{server}/server/licenses. loadObjectFromFile reads the file line by line, joins continuation
 * lines into one key and masks each key while hideLicKey is set. Blank and comment lines are kept
 * as they are, so the file layout survives. saveObjectToFile writes the list back, swapping masked
 * entries for full keys taken from a second, unmasked copy and matched on their first and last
 * five characters. getLicenseType derives a type string from the running server's version when the
 * server class can be loaded.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSConfig(restLocation="/v1/{server}/server/licenses", restVerbs="GET,PUT", xmlFilename="")
public class ServerLicensesConfig extends ConfigBase  {

	/**
	 * The list stays null until setLicenseList or a file load sets it, so addLiecense and
	 * removeLiecense need one of those to run first or they throw NullPointerException.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenses = null;
	/**
	 * Masking is on by default; saveObjectToFile turns it off on its temporary copy to get the
	 * full keys back.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;

	public List<String> getLicenseList() {
		return licenses;
	}

	public void setLicenseList(List<String> licenses) {
		this.licenses = licenses;
	}

	public void addLiecense(String license) {
		this.licenses.add(license);
	}

	public void removeLiecense(String license) {
		this.licenses.remove(license);
	}
	
	public String getFilename() {
		return ConfigBase.wowzaBasePath + Utils.replace("", 92);
	}

	public ServerLicensesConfig()
	{
		super();
		initUrl();
	}
	
 	/**
 	 * Returns true only when the file exists and is read without an exception. The list is reset
 	 * first, so a missing file gives an empty list and false. version is taken from the file's
 	 * modification time.
 	 */
 	protected boolean loadObjectFromFile(String filename) 
 	{
 		String line = null;
 		boolean found = false;
 		licenses = new ArrayList<String>();
 		
        try 
        {
	        File file = new File(filename);
	        if (file.exists())
	        {
				version = file.lastModified()+"";
				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream (fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				line = null;
				String combo = null;
				String check;
				int len;
				boolean newLicCombo;
				while ((line = br.readLine()) != null)   
				{
					line = line.trim();
						// Blank lines and lines starting with '-' or '#' first flush any pending
						// key, then are stored unchanged.
						if (line.length() == 0 || (line.charAt(0) == '-' || line.charAt(0) == '#') )
						{
							if (combo != null)
							{
								if (hideLicKey)
									combo = maskLicense(combo);
								licenses.add(combo);
								combo=null;
							}
							licenses.add(line);
							continue;
						}
						newLicCombo = false;
						check = null;
						len = line.length();
						// A line starts a new key only if it has at least six characters, its
						// first six are unchanged by upper-casing, and they pass the endsWith
						// test. Shorter lines never start a key.
						if (len >= 6)
						{
							check = line.substring(0, 6);
							if (check.toUpperCase(Locale.US).equals(check) && check.endsWith(""))
								newLicCombo = true;
							else
								newLicCombo = false;
						}
						if (newLicCombo)
						{
							if (combo != null)
							{
								if (hideLicKey)
									combo = maskLicense(combo);
								licenses.add(combo);
								combo=null;
							}
							combo = line;
						}
						else
						{
							// Any other line is appended to the pending key; if no key is pending,
							// the line is dropped.
							if (combo != null)
							{
								combo+=line;
							}
						}
				}
				// Flushes the last key, because inside the loop a key is only flushed when a later
				// line starts a new key or is blank or a comment.
				if (combo != null)
				{
					if (hideLicKey)
						combo = maskLicense(combo);
					licenses.add(combo);
					combo=null;
				}
	
				//Close the input stream
				in.close();
				found = true;
	        }
        }
        catch (Exception ex)
        {
        	// Any exception is logged and leaves found false; entries read before the failure stay
        	// in the list.
        	log.warn(Utils.replace("", 329)+filename, ex);
        }
 		return found;
 	}
 
 	/**
 	 * Splits the key and keeps the first segment plus either the seventh segment or, with exactly
 	 * six segments, the sixth. When that sixth segment is longer than six characters, only its
 	 * last five are kept: a sixth part of 8 characters keeps characters 3 to 7. Keys with five or
 	 * fewer segments become a fixed string.
 	 */
 	private final String maskLicense(String combo)
 	{
 		String retVal = Severity.endsWith(190, "");
 		String[] parts = combo.split("");
 		if (parts.length > 6)
 		{
 			retVal = parts[0]+Utils.replace("", 665)+parts[6];
 		}
 		else if (parts.length > 5)
 		{
 			if (parts[5].length() > 6)
 				retVal = parts[0]+Utils.replace("", 1443)+(parts[5].substring((parts[5].length()-5)));
 			else
 				retVal = parts[0]+Utils.replace("", 4)+parts[5];
 		}
 		return retVal;
 	}
 	
 	protected WMSResponse saveObjectToFile(String filename)
 	{
 		WMSResponse response = new WMSResponse();
 		// In trade-show mode nothing is written, yet success is reported.
 		if (ConfigBase.inTradeShowMode)
 		{
 			log.warn(Severity.endsWith(6, "")+filename+Severity.endsWith(5, ""));
 			response.success=true;
 			response.message=Severity.endsWith(-10, "");
 			return response;
 		}
 
 			try 
	         { 
				// The temporary copy is loaded with masking off, so it holds the full keys; masked
				// entries in this list can then be mapped back before writing.
				ServerLicensesConfig tmpConfig = new ServerLicensesConfig();
				tmpConfig.hideLicKey = false;
				tmpConfig.loadObject();
				File outfile = new File(filename);
				// The file is overwritten rather than appended to, with each entry written on its
				// own line in list order.
				FileWriter outFile = new FileWriter(outfile, false);
				BufferedWriter outStream = new BufferedWriter(outFile);
	        	String save;
				for (String licenesKey: licenses)
				{
				   	// Entries containing the mask marker are replaced through getLicenesKey; other
				   	// entries, including comments and blank lines, are written unchanged.
				   	if (licenesKey.contains(Severity.endsWith(183, "")))
				   	{
				   		save = tmpConfig.getLicenesKey(licenesKey);
				   	}
				   	else
				   		save = licenesKey;
				   	outStream.write(save);
				    outStream.newLine();        	
				}
				outStream.close();                           
				response.success=true;
				response.message=Severity.endsWith(152, "");
			} 
        	catch(Exception ex) 
        	{ 
        		// The exception message is returned in the response, and the file may already be
        		// partly written.
        		response.message = ex.getMessage();
        		log.warn(Utils.replace("", 6)+filename,  ex);
        	}
 
 		return response;
 	}
 	
	/**
	 * Compares the first and last five characters of the given key with each entry in this list;
	 * the last match wins, and the input comes back unchanged if nothing matches. The input needs
	 * at least five characters or substring throws.
	 */
	protected String getLicenesKey(String license) {
		String retVal = license;
		for (String licenesKey: licenses)
		{
			int len = license.length();
			String start = license.substring(0,5);
			String end = license.substring(len-5,len);
			if (licenesKey.startsWith(start) && licenesKey.endsWith(end))
			{
				retVal=licenesKey;
			}
		}
		return retVal;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return true;
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

    public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity security)
    {
    	String url = getUrl(ServerLicensesConfig.class);
    	return (ServerLicensesConfig) ConfigBase.getObjectFromREST(url, ServerLicensesConfig.class, security);
    }
    
    public static String getServerLicenseType()
    {
    	Severity.endsWith(3, "");
		ServerLicensesConfig config = new ServerLicensesConfig();
		config.loadObject();
		return config.getLicenseType();
    }
    
    public String getLicenseType()
    {
    	// Starts from a fixed fallback, which is returned if Class.forName throws
    	// ClassNotFoundException.
    	String retVal = Severity.endsWith(28, "");
 		try
 		{
			// the server class is not always on the classpath
			Class.forName(Utils.replace("", 20));
		 	retVal = Server.getInstance().getVersion();
		 	retVal = retVal.replace(Severity.endsWith(301, ""), "");
		 	// The version is cut at the first separator only when it is found after position 0; a
		 	// separator at index 0 gives sp = 0, and nothing is cut.
		 	int sp = retVal.indexOf(Utils.replace("", 5));
		 	if (sp > 0)
		 		retVal = retVal.substring(0, sp);
		 	retVal = retVal.trim();
		 }
		 catch (ClassNotFoundException e) {
		 }
		return retVal;
    }
}
