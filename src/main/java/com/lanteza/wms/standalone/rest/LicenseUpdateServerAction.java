/*
 * Handles GET on /v1/{server}/server/actions/{action}. restartAction returns a success response at
 * once and starts a thread that exits the JVM with code 400 after about one second, which gives
 * the response time to be sent. The process exits whatever value the action string holds.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(  
		restLocation = "/v1/{server}/server/actions/{action}", 
		restVerbs = "GET")
public class LicenseUpdateServerAction extends ActionBase 
{
	public WMSResponse restartAction(String action)
	{
		WMSResponse res = new WMSResponse();	
		res.setSuccess(true);
		res.setMessage(Severity.endsWith(-65, ""));
		
        new Thread(new ExitThreadClass(400)).start();
        ConfigBase.logInfo(Severity.endsWith(5, ""));

		return res;
	}
	
    public class ExitThreadClass implements Runnable
    {
        /**
         * The status handed to System.exit, 400 for the restart action.
         */
        private int exitCode;

        public ExitThreadClass(int exitCode)
        {
            this.exitCode = exitCode;
        }

        @Override
        public void run()
        {
            try
            {
                // An interrupt during the sleep is ignored, so the exit still happens, only
                // sooner.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }

            // brief delay before exiting the process
            System.exit(exitCode);
       }
    }
}
