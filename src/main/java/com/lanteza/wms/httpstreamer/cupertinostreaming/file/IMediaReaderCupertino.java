/*
 * Declares the reader side of on-demand HLS. indexFile walks the media and adds items to the given
 * index. fillChunk writes one item's media into a chunk for a rendition and bitrate, with optional
 * ID3 frames, an encryptor and a video-demuxing switch.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/** A media reader that can cut its file into HLS segments: it indexes the file and fills a segment. */
public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bitrate, ID3Frames id3Frames, ID3Frames extraID3Frames, ICupertinoEncryptor encryptor, boolean videoDemuxingEnabled);
	public boolean isOnChunkStartResetCounter();
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter);
}
