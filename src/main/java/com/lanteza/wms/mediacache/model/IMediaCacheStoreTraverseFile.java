/*
 * Callback that receives one File per call, for visiting the files of a media cache store.
 */
package com.lanteza.wms.mediacache.model;

import java.io.File;

public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
