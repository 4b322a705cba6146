package com.lanteza.wms.server;

public class ServerHandlerThreaded
{
}
