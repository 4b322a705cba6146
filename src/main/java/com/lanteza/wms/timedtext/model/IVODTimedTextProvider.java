/*
 * Caption source for on-demand media, initialised with a name, configuration item, media reader
 * and context. It can index its timed text and reports whether it can provide any. It answers
 * which languages, interfaces and file extensions it supports and returns a rendition per
 * language.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public String getName();
	public String getSourceType();
	public void indexTimedText();
	public boolean canProvideTimedText();
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String languageId);
	public boolean supportsInterface(Class<?> iface);
	public boolean supportsFileExtension(String extension);
}
