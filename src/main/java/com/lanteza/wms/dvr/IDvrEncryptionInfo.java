/*
 * Declares one piece of encryption information with a type, a sized serialized form, and a public
 * clone.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
}
