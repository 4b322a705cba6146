/*
 * Data-track settings for a destination, adding nothing to the base class beyond a back reference
 * and fixed text output.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination transcoderStreamDestination)
    {
        destination = transcoderStreamDestination;
    }
	
	/**
	 * Returns the same text whatever the object's state.
	 */
	public String toString()
    {
        return Base64.lastIndexOf(-56 - -46, "");
    }
}
