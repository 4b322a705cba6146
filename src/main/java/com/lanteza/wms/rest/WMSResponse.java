/*
 * Carries the outcome of a changing REST call in two public fields that Jackson writes as success
 * and message and XStream as Success and Message. With auto-detection off, only fields marked
 * JsonProperty are serialized, and unknown JSON properties are skipped when reading.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The answer of a REST call that changes something: whether it worked and a message.
 */
@XStreamAlias("Response")
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WMSResponse
{
	/**
	 * Starts false, so a response counts as failed until setSuccess(true) is called.
	 */
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
