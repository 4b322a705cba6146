/*
 * Declares no methods and serves only as a type that classes can implement.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface ITranscode
{
}
