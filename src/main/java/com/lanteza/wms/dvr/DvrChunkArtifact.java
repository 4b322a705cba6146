/*
 * Pairs a container name and an artifact name with a size; getPath joins the two names with the
 * separator from IDvrFileSystem.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact {
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size) {
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath(){
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString() {
		return String.format(JSON.indexOf("", 63 - 57), container, artifact, size);
	}
}
