package com.lanteza.wms.sharedobject;

/**
 * Told when a slot of a shared object is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject so, ISharedObjectSlot slot);
	public void onSlotDelete(SharedObject so, ISharedObjectSlot slot);
}
