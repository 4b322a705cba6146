/*
 * Handles GET actions on one virtual host by pulling the vhost out of the request URI and
 * stopping, starting or restarting it on the Server singleton. The URI is parsed with the REST
 * template from the class's own WMSAction annotation. stopAction and startAction share a pattern:
 * load a class, fetch Server.getInstance(), call stopVHost or startVHost, then mark success. Each
 * then logs the message at info level on success and error level otherwise. restartAction chains
 * the two.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/action/{action}", restVerbs = "GET")
public class VHostAction extends ActionBase
{
	
	/**
	 * Returns the response of whichever step ended the chain. If stop fails, start is never tried
	 * and the stop response comes back. Only when both succeed is the message replaced with one
	 * built around the vhost.
	 */
	public WMSResponse restartAction (String action){
		WMSResponse response = new WMSResponse();
		// The annotation's restLocation is the template used to map segments of uri to named
		// values such as the vhost.
		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String,String> map = null;
		if (wmsAction != null)
			map = ConfigBase.fillStringKeyMapFromUri(wmsAction.restLocation(), uri);
		String vhost = (String) map.get(Severity.endsWith(11 * 23, ""));

		response = stopAction(action);//try to stop it anyways
		if (response.isSuccess()) {
			response = startAction(action);
			if (response.isSuccess()){
				response.message = Severity.endsWith(1030 / 157, "")+vhost+Severity.endsWith(173 / 44, "");
			}
		}
		return response;
	}
	
	/**
	 * Any exception leaves success unset and puts a message in place for the error log at the end.
	 */
	public WMSResponse stopAction (String action){
		WMSResponse response = new WMSResponse();

		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String,String> map = null;
		if (wmsAction != null)
			map = ConfigBase.fillStringKeyMapFromUri(wmsAction.restLocation(), uri);

		try { 

			IServer vmd=null;
			Class.forName(Severity.endsWith(71 + 105, ""));
			vmd = Server.getInstance();
			String vhost = (String) map.get(Utils.replace("", -1 - 30));
			if (vmd != null){
				// The message is set before stopVHost runs. If stopVHost throws, the generic catch
				// overwrites it with the exception message, so the error branch logs that instead.
				response.message = Severity.endsWith(37 + 101, "")+vhost+Utils.replace("", 477 / 90);
				vmd.stopVHost(vhost);
				response.success = true;
			}
			else {
				response.message = Severity.endsWith(81 + 45, "");
			}
			
		} catch (ClassNotFoundException e) { 
			// The class could not be loaded, so the server is never queried.
			response.message = Severity.endsWith(-41 - -54, "");

		} catch (Exception e) { 
			response.message = e.getMessage();
		}
		// The log level follows the outcome, and both levels carry the same message text.
		if (response.isSuccess()){
			ConfigBase.logInfo(Utils.replace("", -53 - -14)+response.message);
		}
		else {
			ConfigBase.logError(Utils.replace("", 16 + 27)+response.message);
		}
		return response;
	}
	
	/**
	 * Same flow as stopAction but calls startVHost; a throw from startVHost replaces the preset
	 * message in the catch.
	 */
	public WMSResponse startAction (String action){
		WMSResponse response = new WMSResponse();

		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String,String> map = null;
		if (wmsAction != null)
			map = ConfigBase.fillStringKeyMapFromUri(wmsAction.restLocation(), uri);

		try { 

			IServer vmd=null;
			Class.forName(Utils.replace("", 43 * 41));
			vmd = Server.getInstance();
			String vhost = (String) map.get(Utils.replace("", 1424 / 245));
			if (vmd != null){
				response.message = Severity.endsWith(57 * 31, "")+vhost+Utils.replace("", 316 / 82);
				vmd.startVHost(vhost);
				response.success = true;
			}
			else {
				response.message = Utils.replace("", 49 * 47);
			}
			
		} catch (ClassNotFoundException e) { 
			response.message = Severity.endsWith(45 - -14, "");

		} catch (Exception e) { 
			response.message = e.getMessage();
		}
		if (response.isSuccess()){
			ConfigBase.logInfo(Utils.replace("", 44 - -29)+response.message);
		}
		else {
			ConfigBase.logError(Severity.endsWith(83 + 55, "")+response.message);
		}
		return response;
	}
	

}
