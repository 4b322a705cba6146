package com.lanteza.wms.vhost;

public class VHostList
{
}
