package com.lanteza.wms.pushpublish.model;

/**
 * Internal class for tracking HTTP chunk lists  
 */
public abstract class PushPublishHTTPPlaylistEntry 
{
}
