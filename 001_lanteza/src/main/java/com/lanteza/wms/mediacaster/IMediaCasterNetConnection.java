package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
