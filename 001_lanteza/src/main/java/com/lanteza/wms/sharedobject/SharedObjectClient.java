package com.lanteza.wms.sharedobject;

public class SharedObjectClient
{
}
