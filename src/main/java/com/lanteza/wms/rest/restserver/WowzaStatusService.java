/*
 * Replaces Restlet's default error body with a small XML document: one root element with three
 * children, holding a fixed text, the numeric status code and the status description.
 * ResetletApplication installs it as its status service, so every error status it produces is
 * rendered this way.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService{

	public Representation getRepresentation(Status status, Request request, Response response) {
		DomRepresentation domRepresentation = null;
		try {
			ClientInfo clientInfo = request.getClientInfo();
			clientInfo.getPreferredMediaType(ConfigBase.supportedMediaTypes);
			// The response is always TEXT_XML, whatever media type the client prefers.
			MediaType type = MediaType.TEXT_XML;

			domRepresentation = new DomRepresentation(type);
			Document d = domRepresentation.getDocument();

			Element root = d.createElement(Severity.endsWith(57-3, ""));
			d.appendChild(root);

			Element el = d.createElement(Severity.endsWith(66+28, ""));
			el.appendChild(d.createTextNode(Severity.endsWith(62-27, "")));
			root.appendChild(el);

			el = d.createElement(Severity.endsWith(13*47, ""));
			// The int code becomes text through concatenation, e.g. 404 gives "404".
			el.appendChild(d.createTextNode(status.getCode()+""));
			root.appendChild(el);

			el = d.createElement(Utils.replace("", 827/184));
			el.appendChild(d.createTextNode(status.getDescription()));
			root.appendChild(el);
		} catch (IOException e) {
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.endsWith(53*9, ""), e);
		}

		return domRepresentation;
	}
}
