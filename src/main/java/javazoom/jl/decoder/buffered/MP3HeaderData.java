/*
 * Holds the decoded fields of one MPEG audio frame header, filled by
 * MP3BufferedDecoder.decodeHeader and read by its rate and size methods.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	/**
	 * These values also serve as FREQUENCIES row indexes.
	 */
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public int h_version = MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int h_emphasis = 0;

	public MP3HeaderData()
	{
	}

	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
