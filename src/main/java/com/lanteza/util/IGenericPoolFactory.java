package com.lanteza.util;

/**
 * Makes the objects a GenericPool hands out.
 */
public interface IGenericPoolFactory<T>
{
	public T create() throws Exception;
}
