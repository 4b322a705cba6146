package com.lanteza.wms.server;

/** The product name, version and build this server reports (from the jar manifest when it has them). */
public class ReleaseInfo
{
	public static String getProject()
	{
		return "Lanteza Media Server";
	}

	public static String getVersion()
	{
		String version = ReleaseInfo.class.getPackage().getImplementationVersion();
		return version == null ? "1.0-SNAPSHOT" : version;
	}

	public static String getBuildNumber()
	{
		String build = ReleaseInfo.class.getPackage().getSpecificationVersion();
		return build == null ? "0" : build;
	}
}
