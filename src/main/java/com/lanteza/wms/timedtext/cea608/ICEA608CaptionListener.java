/*
 * Callback for CEA-608 decoders, receiving batches of caption entries and of XDS commands together
 * with the decoder that produced them.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder source, ArrayList<TimedTextEntry> entries);
	public void onXDSAdded(ICEA608Decoder source, ArrayList<XDSCommand> xdsCommands);
}
