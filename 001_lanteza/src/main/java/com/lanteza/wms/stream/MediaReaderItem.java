package com.lanteza.wms.stream;

public class MediaReaderItem
{
}
