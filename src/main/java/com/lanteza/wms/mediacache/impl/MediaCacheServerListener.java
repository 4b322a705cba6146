package com.lanteza.wms.mediacache.impl;

/**
 * The media cache server listener under its first name; MediaCacheServerListener2 does the work.
 */
public class MediaCacheServerListener extends MediaCacheServerListener2
{
}
