/*
 * Declares no methods; it only marks a type as a media list provider.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
