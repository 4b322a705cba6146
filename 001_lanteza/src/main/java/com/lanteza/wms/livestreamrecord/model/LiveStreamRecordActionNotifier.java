package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecordActionNotifier
{
}
