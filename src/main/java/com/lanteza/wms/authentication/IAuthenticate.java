package com.lanteza.wms.authentication;

/**
 * An authentication method (AuthenticationFactory makes one by its name in the vhost's authentication
 * list); what it checks is told by the narrower interfaces it implements (HTTP provider, RTSP, SIP).
 */
public interface IAuthenticate
{
}
