/*
 * Holds one application instance's transcoder settings: the template name and the directories for
 * templates and profiles.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/** An application instance's transcoder settings: the template(s) to use and where templates and profiles are. */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * The template name and both directories stay null until their setters run; nothing here gives
	 * them a default.
	 */
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
