package com.lanteza.wms.stream.publish;

/** What the publishing providers share: whether they send the source's metadata when they start. */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
