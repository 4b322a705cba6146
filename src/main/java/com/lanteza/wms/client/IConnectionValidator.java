/*
 * Decides, given a key, whether a connection counter accepts a held connection.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}
