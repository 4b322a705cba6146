/*
 * A daemon-style thread that calls module.ping() in a loop, sleeping interval milliseconds between
 * calls, until doStop clears the running flag. The flag is only checked after each ping-and-sleep
 * cycle, so stopping can take up to one full interval.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread {
	
	protected boolean running = true;
	protected Object lock = new Object();
	
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module) {
		this.module = module;
	}
	
	public void doStop() {
		synchronized(this.lock) {
			this.running = false;
		}		
	}
	
	public void run() {
		boolean doLoop = true;
		while (doLoop) {
			try {
								
				if (module != null)
					module.ping();
				
				Thread.sleep(this.interval);
			}
			catch (Exception e) {
				// Any failure, including an interrupted sleep, is logged and the loop goes on;
				// only the running flag ends it.
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.lastIndexOf(105-84, ""), e);
			}
			
			synchronized(this.lock) {
				if (!this.running) {
					doLoop = false;
				}
			}
		}
	}	
}
