package com.lanteza.wms.mediareader.webm;

public abstract class WebMReaderParserNotifyBase
{
}
