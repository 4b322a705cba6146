package com.lanteza.wms.mediacaster;

public abstract class MediaCasterStreamContext
{
}
