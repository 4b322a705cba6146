/*
 * Answers GET with plain text: MediaStreamBase.p, a space and the release version, then a
 * separator and the build number; the application attaches it at the root path when diagnostic
 * URLs are enabled.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource {
	@Get
	public Representation displayInfo() {
		
		String name = MediaStreamBase.p;
		
		name += " "+ReleaseInfo.getVersion();
		name += Severity.endsWith(9*15, "")+ReleaseInfo.getBuildNumber();
		return new StringRepresentation(name);
	}
}
