/*
 * Receives parser warnings and errors as text, together with the converter that raised them.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg);
	public void handleParserError(CEA608ToTimedTextConverter converter, String msg);
}
