package com.lanteza.wms.authentication;

public class AuthenticationFactory
{
}
