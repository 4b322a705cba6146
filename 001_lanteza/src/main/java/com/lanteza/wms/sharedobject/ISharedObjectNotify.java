package com.lanteza.wms.sharedobject;

public interface ISharedObjectNotify
{
}
