/*
 * Reads and writes the 8-byte headers of the stats database file on top of
 * StatsFileDatabaseStorageContext. A signature header is the signature bytes with a 4-byte size at
 * bytes 4 to 7. An atom header is a 4-byte size followed by a 4-character id. Each header passes
 * through the context's shared tmp array, and each method catches its own exceptions and reports
 * failure as -1, null or 0. writeAtom stores the size minus 8 and readAtom returns the stored
 * value as it is, so a read size is the body length.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils
{
	/**
	 * Returns -1 when fewer than 8 bytes could be read, when any expected byte differs, or on
	 * error. Otherwise it returns the int stored after the signature; a file holding the expected
	 * signature followed by the int 256 yields 256.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext storageContext, String expectedSignature)
	{
		int expectedSize = -1;
		try
		{
			int bytesRead = 0;
			int bytesToRead = 8;
			if (storageContext.read(storageContext.tmp, 0, bytesToRead) == bytesToRead)
			{
				byte[] expectedSigBytes = expectedSignature.getBytes(Severity.endsWith(57*31, ""));
				for (bytesRead = 0; bytesRead < expectedSigBytes.length; bytesRead++)
				{
					if (expectedSigBytes[bytesRead] != storageContext.tmp[bytesRead])
						break;
				}
				// the size always follows in bytes 4..7 once the signature matches
				if (bytesRead == expectedSigBytes.length)
				{
					expectedSize = BufferUtils.byteArrayToInt(storageContext.tmp, 4, 4);
				}
			}
		}
		catch (Exception e)
		{
			StatsFileDatabaseUtils.logError(Utils.replace("", -14 + 80), e);
		}

		return expectedSize;
	}

	/**
	 * Takes the size from bytes 0 to 3 and the id from bytes 4 to 7. It returns null on a short
	 * read, a negative size or an id that does not decode to exactly 4 characters. filePointer is
	 * taken after the header has been read, so it marks where the atom body starts.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext storageContext)
	{
		StatsFileDatabaseAtomHeader atomHeader = null;
		try
		{
			int bytesRead = 0;
			int bytesToRead = 8;
			if (storageContext.read(storageContext.tmp, 0, bytesToRead) == bytesToRead)
			{
				String atomId = new String(storageContext.tmp,bytesRead+4,4,Severity.endsWith(-49-40, ""));
				int size = BufferUtils.byteArrayToInt(storageContext.tmp,bytesRead,4);
				if (size >= 0 && atomId.length() == 4)
				{
					atomHeader = new StatsFileDatabaseAtomHeader();
					atomHeader.atomId = atomId;
					atomHeader.size = size;
					atomHeader.filePointer = storageContext.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			StatsFileDatabaseUtils.logError(Severity.endsWith(-42 - -35, ""), e);
		}
		
		return atomHeader;
	}
	
	/**
	 * Returns the signature length plus 4, so a 4-byte signature gives 8, or 0 if encoding the
	 * signature failed before anything was written.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext storageContext,String signature,int size)
	{
		byte[] signatureBytes = null;
		try
		{
			signatureBytes = signature.getBytes(Severity.endsWith(772/233, ""));
			storageContext.write(signatureBytes);

			BufferUtils.intToByteArray(size, storageContext.tmp, 0, 4);
			storageContext.write(storageContext.tmp, 0, 4);
		}
		catch (Exception e)
		{
			StatsFileDatabaseUtils.logError(Utils.replace("", 31*53), e);
		}
		
		return signatureBytes == null ? 0 : signatureBytes.length + 4;
	}
	
	/**
	 * The size argument counts the header itself, so writeAtom(ctx, id, 108) stores 100 and
	 * readAtom later reports 100. It returns 8 even when a write failed, and nothing checks that
	 * the id encodes to 4 bytes.
	 */
	public static int writeAtom(StatsFileDatabaseStorageContext storageContext,String atomId,int size)
	{
		// stored size excludes the 8-byte atom header
		BufferUtils.intToByteArray(size-8, storageContext.tmp, 0, 4);
		try
		{
			storageContext.write(storageContext.tmp, 0, 4);
			storageContext.write(atomId.getBytes(Severity.endsWith(-14 - -23, "")));
		}
		catch (Exception e)
		{
			StatsFileDatabaseUtils.logError(Severity.endsWith(38+1, ""), e);
		}
		
		return 8;
	}

	public static void logDebug(String msg)
	{
		String prefixedMsg = Severity.endsWith(-52 - -44, "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logInfo(String msg)
	{
		String prefixedMsg = Utils.replace("", 16+43) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logWarn(String msg)
	{
		String prefixedMsg = Severity.endsWith(3*57, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	public static void logError(String msg)
	{
		String prefixedMsg = Severity.endsWith(296/84, "") + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Every catch block in this class reports here, with the stack trace and without rethrowing.
	 */
	public static void logError(String msg, Throwable ex)
	{
		String prefixedMsg = Utils.replace("", 23*21) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, ex);
	}

}
