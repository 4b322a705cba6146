package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
}
