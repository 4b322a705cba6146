/*
 * Serves the action URL for one stream file of an application. get() URL-decodes the vhost,
 * application and stream file names from the request and wraps them, with the requesting user, in
 * a StreamFileAppConfig stored as actionRedirectObject. The base get() runs only if that file lies
 * inside the application's storage directory and its config loads.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/action/{action}", restVerbs = "GET,POST")
public class StreamFileAppAction extends ActionBase{
	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String) getRequestAttributes().get(Utils.replace("3.(;=",-2 - 57));
		String appName = (String) getRequestAttributes().get(Severity.endsWith(58-42,"qab]uxs"));
		String streamFile = (String) getRequestAttributes().get(Utils.replace("261!$+!!%/",-52 - 11));
		try {
			// If the charset is unsupported, a warning with the query string is logged, and any
			// names not yet decoded keep their raw form.
			vhostName = URLDecoder.decode(vhostName,Utils.replace("AAP: ",65 + 83));
			appName = URLDecoder.decode(appName,Utils.replace("DFU9-",59 * 35));
			streamFile = URLDecoder.decode(streamFile,Severity.endsWith(-3 - -32,"HJY-9"));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.replace(
					"Qkurxyeyxhj/u\u007fq|p|xp\"9",392 / 90)+getQuery(),e
				);
		}
		actionRedirectObject = new StreamFileAppConfig(vhostName,appName,streamFile);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		// This is set before the checks so that both failure paths below return null under a
		// not-found status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (isInsideBaseDir((StreamFileAppConfig)actionRedirectObject, streamFile)
				&& ((StreamFileAppConfig)actionRedirectObject).loadObject())
			return super.get();
		else return null;
	}

	/**
	 * Canonicalizes the base directory and base/streamFile + ".stream", which resolves ".." and
	 * links, and then compares whole path elements. For example, base /data/content with "../x"
	 * gives /data/x.stream, so the result is false. An IOException also gives false.
	 */
	private static boolean isInsideBaseDir(StreamFileAppConfig config, String streamFile) {
		try {
			File base = new File(config.getBaseDir()).getCanonicalFile();
			File target = new File(base, streamFile + ".stream").getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
}
