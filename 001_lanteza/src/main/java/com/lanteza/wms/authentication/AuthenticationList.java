package com.lanteza.wms.authentication;

public class AuthenticationList
{
}
