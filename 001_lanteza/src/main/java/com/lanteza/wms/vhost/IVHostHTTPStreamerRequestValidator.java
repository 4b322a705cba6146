package com.lanteza.wms.vhost;

public interface IVHostHTTPStreamerRequestValidator
{
}
