package com.lanteza.wms.util;

public class AuthenticationUtils
{
}
