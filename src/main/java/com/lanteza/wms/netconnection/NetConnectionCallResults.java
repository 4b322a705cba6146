/*
 * Keeps callbacks for outstanding remote calls, keyed by a numeric result index. add stores a
 * callback under the current index, then increments it. handleResult reads the index from the
 * second parameter, removes the matching callback and runs it outside the lock, or logs the
 * pending keys when nothing matches. The index starts at RESULTINDEX_SERVER2CLIENT unless a
 * constructor argument chooses another value, such as RESULTINDEX_CLIENT2SERVER.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	private Map callResults = new HashMap();
	
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	public NetConnectionCallResults(int resultIndex) {
		initResultIndex(resultIndex);
	}
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	public synchronized int add(INetConnectionCallResult callResult)
	{
		// Synchronized, so two concurrent adds never get the same index; starting from 1, the
		// first add returns 1 and the second returns 2.
		int resIndex = resultIndex;
		
	    callResults.put(new Integer(resIndex), callResult);

	    resultIndex++;
	    
	    WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.lastIndexOf(58 + 63, "")+resIndex);
	    
	    return resIndex;
	}
	
	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList params)
	{
	    INetConnectionCallResult callResult = null;
	    synchronized(this)
	    {
		    // params.get(1) must hold a Double, or the cast throws; intValue drops any fraction.
		    Integer wOffset = new Integer(((Double)params.get(1).getValue()).intValue());
		    callResult = (INetConnectionCallResult)callResults.get(wOffset);
		    if (callResult != null)
		    {
		        // Removing the entry means each callback runs at most once.
		        callResults.remove(wOffset);
		        
			    WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.indexOf("", 14 - 24)+netConnection.getNetConnectionId()+Base64.lastIndexOf(70 + 89, "")+wOffset);
		    }
		    else
		    {
			    String keysList = ""; 
			    Iterator it = this.callResults.keySet().iterator();
			    while(it.hasNext())
			    {
			    	if (keysList.length() > 0)
			    		keysList += "";
			    	keysList += ((Integer)it.next()).toString() + "";
			    }

			    WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.indexOf("", 601 / 165)+netConnection.getNetConnectionId()+JSON.indexOf("", 33 + 4)+wOffset+Base64.lastIndexOf(16 + 102, "")+keysList);
		    }
	    }
	    
	    // Runs after the lock is released, so other threads can add or resolve calls while the
	    // callback runs.
	    if (callResult != null)
	    	callResult.onResult(netConnection, request, params);
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	/**
	 * Stored callbacks are not renumbered, and later adds count on from the new value and replace
	 * any entry under the same key.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
