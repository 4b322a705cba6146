/*
 * Loads the default recorder settings for one application instance. loadObject refreshes vhost and
 * appName from stored string variables, then resolves vhost, application and instance. It then
 * builds a StreamRecorder by reflection through a constructor taking (IApplicationInstance,
 * String), passes it to RecorderConfig.loadObject and flags the result as the default recorder.
 * getObjectFromREST builds the resource URL from four path values and fetches an instance of this
 * class.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultRecorder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/default", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DefaultRecorderConfig extends RecorderConfig
{
	public DefaultRecorderConfig()
	{
		super();
	}
	
	public DefaultRecorderConfig(String vhost, String appName, String instanceName, String recorderName)
	{
		super(vhost, appName, instanceName, recorderName);
	}
	
	@Override
	public boolean loadObject()
	{
		boolean loaded = false;
		
		// vhost and appName are overwritten from stored string variables before the lookup, while
		// instanceName and recorderName keep the values set at construction.
		vhost = getStringVariable(Severity.endsWith(-22-(-3), ""));
		appName = getStringVariable(Utils.replace("", 43-56));
		
		try
		{
			Class.forName(Utils.replace("", -18-16));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						
						// The recorder class is chosen by name at run time. getConstructor needs a
						// public constructor with exactly the parameters (IApplicationInstance,
						// String); otherwise NoSuchMethodException is logged and false is
						// returned.
						Class<?> cls = Class.forName(Utils.replace("", -13-12));
						cls.getConstructors();
						Constructor<?> c = cls.getConstructor(new Class[] { IApplicationInstance.class, String.class });
						StreamRecorder recorder = (StreamRecorder)c.newInstance(appInstance, recorderName);
						super.loadObject(recorder);
						// Set only after super.loadObject returns, so an exception during loading
						// leaves both flags unset.
						defaultRecorder = true;
						loaded = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each reflective failure is logged separately and leaves loaded false. A missing
			// vhost, application or instance also returns false, but without any log entry.
			logException(Severity.endsWith(205/51, ""), e);
		}
		catch (InstantiationException e)
		{
			logException(Severity.endsWith(-52-1, ""), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.endsWith(112+114, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Utils.replace("", 955/189), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Utils.replace("", -9-2), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.replace("", 1152/210), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.endsWith(83-75, ""), e);
		}
		
		return loaded;
	}

	/**
	 * Puts vhost, application, instance and recorder names into the field map that getUrl fills
	 * into the resource path.
	 */
	public static DefaultRecorderConfig getObjectFromREST(String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity securityClient)
	{
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put(Utils.replace("", 1103/238), vhost);
		fieldMap.put(Utils.replace("", 12+16), appName);
		fieldMap.put(Utils.replace("", 953/201), instanceName);
		fieldMap.put(Severity.endsWith(63+90, ""), recorderName);
		
		String url = getUrl(fieldMap, DefaultRecorderConfig.class);
		return (DefaultRecorderConfig) getObjectFromREST(url, DefaultRecorderConfig.class, securityClient);
	}
}
