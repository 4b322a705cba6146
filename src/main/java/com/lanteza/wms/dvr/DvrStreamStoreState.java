/*
 * Carries five booleans about a stream store and packs them into two bytes: a leading 1, then one
 * byte of bit flags. deserialize reads the flags from the second byte and ignores the first. It
 * returns null for null data or data shorter than two bytes.
 */
package com.lanteza.wms.dvr;

/**
 * The recording and playing state of a stream store, as sent to DVR repeaters.
 */
public class DvrStreamStoreState
{
	/**
	 * Each flag has its own bit, so all five fit in one byte; a new flag must take an unused bit
	 * no higher than 0x80.
	 */
	private static final int FLAG_RECORDING = 0x01;
	private static final int FLAG_RECORDING_PAUSED = 0x02;
	private static final int FLAG_LIVE = 0x04;
	private static final int FLAG_CAN_RECORD = 0x08;
	private static final int FLAG_CAN_PLAY = 0x10;

	private boolean isRecording;
	private boolean isRecordingPaused;
	private boolean isLive;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean isRecording, boolean isRecordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		this.isRecording = isRecording;
		this.isRecordingPaused = isRecordingPaused;
		this.isLive = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isLive()
	{
		return isLive;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		int flags = (isRecording ? FLAG_RECORDING : 0) | (isRecordingPaused ? FLAG_RECORDING_PAUSED : 0) | (isLive ? FLAG_LIVE : 0)
				| (canRecord ? FLAG_CAN_RECORD : 0) | (canPlay ? FLAG_CAN_PLAY : 0);
		// Example: with recording and canPlay set, flags is 0x01 | 0x10 = 0x11, so the result is
		// {1, 0x11}.
		return new byte[] {1, (byte)flags};
	}

	public static DvrStreamStoreState deserialize(byte[] data)
	{
		if (data == null || data.length < 2)
			return null;
		// The byte is sign-extended, but that has no effect because only the low five bits are
		// tested.
		int flags = data[1];
		return new DvrStreamStoreState((flags & FLAG_RECORDING) != 0, (flags & FLAG_RECORDING_PAUSED) != 0, (flags & FLAG_LIVE) != 0,
				(flags & FLAG_CAN_RECORD) != 0, (flags & FLAG_CAN_PLAY) != 0);
	}

	@Override
	public String toString()
	{
		return "storeState{recording:" + isRecording + " paused:" + isRecordingPaused + " live:" + isLive + " canRecord:" + canRecord + " canPlay:" + canPlay + "}";
	}
}
