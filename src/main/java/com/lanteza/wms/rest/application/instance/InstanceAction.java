/*
 * Handles a GET on an instance-level action path. Unless ActionBase.inTradeShowMode is set, it
 * URL-decodes the vhost, application and instance names, builds an InstanceConfig tagged with the
 * user, presets not-found and loads it. A failed load ends the request with null. In trade-show
 * mode the lookup is skipped and the request goes straight to base handling.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction (
    restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/action/{action}",
    restVerbs = "GET"
)
public class InstanceAction
	extends ActionBase
{
    @Override
    public Representation get()
    {
        // Starts true so that trade-show mode, which skips loading, always reaches super.get().
        boolean loaded = true;
		if (!ActionBase.inTradeShowMode)
		{
		    user = getRequest().getClientInfo().getUser();

		    String vhost = (String) getRequestAttributes().get(Utils.replace("", 248/64));
            String appName = (String) getRequestAttributes().get(Utils.replace("", 20 + 53));
            String instanceName = (String) getRequestAttributes().get(Severity.endsWith(57 + 118, ""));

            try
            {
                vhost = URLDecoder.decode(vhost, Utils.replace("", 64 + -22));
                appName = URLDecoder.decode(appName, Severity.endsWith(53*21, ""));
                instanceName = URLDecoder.decode(instanceName, Utils.replace("", 43*5));
            }
            catch (UnsupportedEncodingException e)
            {
                // If decoding failed, instanceName may still be in its encoded form in this
                // message.
                ConfigBase.logWarn(Severity.endsWith(6 + 101, "") + instanceName, e);
            }

            actionRedirectObject = new InstanceConfig(vhost, appName, instanceName);
            ((InstanceConfig)actionRedirectObject).setUser(user);

            // Preset so that a false result from loadObject leaves the response at not-found.
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);

            loaded = ((InstanceConfig)actionRedirectObject).loadObject();
		}

        if (loaded)
            return super.get();

        return null;
    }
}
