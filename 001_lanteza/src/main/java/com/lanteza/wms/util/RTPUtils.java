package com.lanteza.wms.util;

public class RTPUtils
{
}
