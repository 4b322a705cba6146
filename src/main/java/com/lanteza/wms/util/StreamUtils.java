/*
 * Reads a stored stream's duration and bitrate by opening a media reader chosen by file extension,
 * writes an AMF packet to an output stream as either chunked binary framing or WOWZ session
 * framing, and loads stream type definitions from an XML file into a StreamList. The output
 * methods share per-channel state through the AMFObj passed in: its new flag, last absolute
 * timecode, size, type, timecode and source id decide how compact the next header can be. The
 * caller's headerBuffer is scratch space that gets overwritten many times within one call.
 * Failures are caught and logged, and each method returns its default or partial result: 0, the
 * bytes counted so far, or false.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; the class keeps no state, so all per-channel state lives in the AMFObj
 * passed to each output call.
 */
public class StreamUtils {
   /**
    * Gets the duration of a stream that is already attached to an application instance, in
    * seconds, by opening a reader on the stored file.
    */
   public static double getStreamLength(IMediaStream stream) {
      double length = 0.0D;
      IApplicationInstance appInstance = stream.getStreams().getAppInstance();
      String streamName = stream.getName();

      try {
         // The reader is chosen by the stream's extension from the vhost's reader list; with no
         // matching reader the method returns 0.
         IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
         if (mediaReader != null) {
            String storagePath = appInstance.getStreamStoragePath();
            mediaReader.init(appInstance, stream, stream.getExt(), storagePath, stream.getName());
            double duration = (double)mediaReader.getDuration();
            // Reader duration is in milliseconds, so 8000 ms becomes 8.0 seconds.
            length = duration / 1000.0D;
            mediaReader.close();
         }
      } catch (Exception e) {
         // Failures are logged with the application instance and stream name; the length set
         // before the failure is returned, or 0 if none was set.
         WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.indexOf("", 63 * 61) + appInstance + "" + streamName + JSON.indexOf("", 779 / 163), e);
      }

      return length;
   }

   /**
    * Gets average bitrate in bits per second as file length times 8 divided by duration in
    * seconds, using the same reader lookup as getStreamLength.
    */
   public static double getStreamBitrate(IMediaStream stream) {
      double bitrate = 0.0D;
      IApplicationInstance appInstance = stream.getStreams().getAppInstance();
      String streamName = stream.getName();

      try {
         IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
         if (mediaReader != null) {
            String storagePath = appInstance.getStreamStoragePath();
            mediaReader.init(appInstance, stream, stream.getExt(), storagePath, stream.getName());
            double duration = (double)mediaReader.getDuration() / 1000.0D;
            long fileLength = mediaReader.getLength();
            // A zero duration would divide by zero, so the bitrate stays 0 instead.
            if (duration != 0.0D) {
               // A 1,000,000-byte file lasting 8000 ms gives 1,000,000 * 8 / 8.0 = 1,000,000 bits
               // per second.
               bitrate = (double)fileLength * 8.0D / duration;
            }

            mediaReader.close();
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(39 * 41, "") + appInstance + "" + streamName + Base64.lastIndexOf(329 / 54, ""), e);
      }

      return bitrate;
   }

   /**
    * Same length lookup, but from a bare stream name, so it can run on a stream that is not
    * currently open.
    */
   public static double getStreamLength(IApplicationInstance appInstance, String streamName) {
      double length = 0.0D;
      String ext = MediaStream.BASE_STREAM_EXT;
      String queryStr = "";
      // decodeStreamExtension returns the name without its extension prefix in index 0 and the
      // extension in index 1, with BASE_STREAM_EXT as the default.
      String[] decoded = ModuleUtils.decodeStreamExtension(streamName, ext);
      streamName = decoded[0];
      ext = decoded[1];
      boolean hasMarker = streamName.indexOf(JSON.indexOf("", 7 * 25)) >= 0;
      int separatorIndex = streamName.indexOf("");
      if (!hasMarker && separatorIndex >= 0) {
         queryStr = streamName.substring(separatorIndex + 1);
         streamName = streamName.substring(0, separatorIndex);
      }

      String oldName = null;

      try {
         IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
         if (mediaReader != null) {
            MediaStreamMap streams = appInstance.getStreams();
            // The reader's init needs an IMediaStream, so a disconnected stream with id 0 and
            // empty properties is built and named here instead of a live one.
            IMediaStream stream = new MediaStreamDisconnected();
            WMSProperties properties = new WMSProperties();
            stream.init(streams, 0, properties);
            stream.setName(streamName, oldName, ext, queryStr, 0.0D, -1.0D, 1);
            mediaReader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), streamName);
            double duration = (double)mediaReader.getDuration();
            length = duration / 1000.0D;
            mediaReader.close();
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.indexOf("", 122 + 43) + appInstance + "" + streamName + Base64.lastIndexOf(63 * 59, ""), e);
      }

      return length;
   }

   /**
    * Bitrate from a bare stream name; name decoding and the disconnected stream setup match the
    * length variant.
    */
   public static double getStreamBitrate(IApplicationInstance appInstance, String streamName) {
      double bitrate = 0.0D;
      String ext = MediaStream.BASE_STREAM_EXT;
      String queryStr = "";
      String[] decoded = ModuleUtils.decodeStreamExtension(streamName, ext);
      streamName = decoded[0];
      ext = decoded[1];
      boolean hasMarker = streamName.indexOf(JSON.indexOf("", -32 - -33)) >= 0;
      int separatorIndex = streamName.indexOf("");
      if (!hasMarker && separatorIndex >= 0) {
         queryStr = streamName.substring(separatorIndex + 1);
         streamName = streamName.substring(0, separatorIndex);
      }

      String oldName = null;

      try {
         IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
         if (mediaReader != null) {
            MediaStreamMap streams = appInstance.getStreams();
            IMediaStream stream = new MediaStreamDisconnected();
            WMSProperties properties = new WMSProperties();
            stream.init(streams, 0, properties);
            stream.setName(streamName, oldName, ext, queryStr, 0.0D, -1.0D, 1);
            mediaReader.init(appInstance, stream, ext, appInstance.getStreamStoragePath(), streamName);
            double duration = (double)mediaReader.getDuration() / 1000.0D;
            long fileLength = mediaReader.getLength();
            if (duration != 0.0D) {
               bitrate = (double)fileLength * 8.0D / duration;
            }

            mediaReader.close();
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(782 / 173, "") + appInstance + "" + streamName + JSON.indexOf("", 3 + 5), e);
      }

      return bitrate;
   }

   /**
    * Writes one message whose type, size and timecode come from packetInfo[0], [1] and [2], and
    * returns the total bytes written including framing. The caller must supply a headerBuffer of
    * at least 12 bytes and a positive chunkSize.
    */
   public static int directOutput(byte[] data, int[] packetInfo, boolean forceAbsTimecode, int src, OutputStream out, AMFObj amfObj, byte[] headerBuffer, int chunkSize) {
      int bytesWritten = 0;

      try {
         // packetInfo holds type, size and timecode
         long timecode = (long)packetInfo[2] & 4294967295L;
         int size = packetInfo[1];
         int type = packetInfo[0];
         int protocol = IFasterByteArrayOutputStream.getProtocol(out);
         int channelId = amfObj.getId();
         boolean isNew = amfObj.isNew();
         // The header is absolute when the channel has not sent yet or the caller forces it;
         // otherwise the timecode is sent as given.
         boolean isTimecodeAbs = isNew | forceAbsTimecode;
         boolean extendedTimecode = false;
         // The flag is cleared before writing, so later calls on this channel use compact headers
         // unless forceAbsTimecode is set.
         amfObj.setNew(false);
         // Protocol 4 outputs go through the stream's WOWZ session rather than the chunked byte
         // layout below.
         if (protocol == 4) {
            WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
            WOWZHeader header = new WOWZHeader();
            header.cid = channelId;
            header.timecode = timecode;
            header.isTimecodeAbs = isTimecodeAbs;
            header.size = size;
            header.type = type;
            header.src = src;
            header.updateFlags();
            amfObj.setSize(size);
            amfObj.setType(type);
            amfObj.setTimecode(timecode);
            amfObj.setLastSentAbsTimecode(isNew);
            amfObj.setSrc(src);
            // Order matters: session start, header, payload, then session stop, each adding its
            // returned byte count.
            bytesWritten += wowzSession.sendStart(out);
            bytesWritten += wowzSession.writeHeader(out, header);
            if (size > 0) {
               out.write(data, 0, size);
               bytesWritten += size;
            }

            bytesWritten += wowzSession.sendStop(out);
         } else {
            int headerSize = 0;
            // Byte 0 carries the channel id; the header-form bits are added further down once the
            // header size is known.
            headerBuffer[0] = (byte)(255 & channelId);
            // Timecodes of 16,777,215 or more cannot fit in 3 bytes, so all three are set to 0xFF
            // and the full value follows the header. Example: 20,000,000 writes FF FF FF here and
            // later 01 31 2D 00.
            if (timecode >= 16777215L) {
               headerBuffer[1] = -1;
               headerBuffer[2] = -1;
               headerBuffer[3] = -1;
               extendedTimecode = true;
            } else {
               headerBuffer[1] = (byte)((int)(255L & timecode >> 16));
               headerBuffer[2] = (byte)((int)(255L & timecode >> 8));
               headerBuffer[3] = (byte)((int)(255L & timecode));
            }

            // Size is stored as 3 big-endian bytes, so only its low 24 bits are kept.
            headerBuffer[4] = (byte)(255 & size >> 16);
            headerBuffer[5] = (byte)(255 & size >> 8);
            headerBuffer[6] = (byte)(255 & size);
            headerBuffer[7] = (byte)type;
            headerSize += 8;
            amfObj.setSize(size);
            amfObj.setType(type);
            amfObj.setTimecode(timecode);
            // The 4-byte source id goes out little-endian, and only when the header is absolute or
            // the source differs from the one last sent on this channel. Example: src 1 gives 01
            // 00 00 00 and a 12-byte header.
            if (isTimecodeAbs || amfObj.getSrc() != src) {
               headerBuffer[8] = (byte)(255 & src);
               headerBuffer[9] = (byte)(255 & src >> 8);
               headerBuffer[10] = (byte)(255 & src >> 16);
               headerBuffer[11] = (byte)(255 & src >> 24);
               headerSize += 4;
               amfObj.setSrc(src);
            }

            // Channels 64 and up take a two-byte prefix: a flag byte with zero channel bits, then
            // channelId - 64. Channel 70 with an 8-byte header gives 0x40 0x06.
            if (channelId >= 64) {
               byte[] channelBytes = new byte[2];
               if (headerSize < 12) {
                  channelBytes[0] = 64;
               }

               channelBytes[1] = (byte)(channelId - 64 & 255);
               out.write(channelBytes, 0, 2);
               out.write(headerBuffer, 1, headerSize - 1);
               // The two-byte prefix replaces header byte 0, which is why the header is written
               // from index 1 and the count grows by headerSize + 1.
               bytesWritten += headerSize + 1;
            } else {
               // Bit 64 marks the 8-byte form without a source id; a 12-byte header keeps both top
               // bits clear.
               if (headerSize < 12) {
                  headerBuffer[0] |= 64;
               }

               out.write(headerBuffer, 0, headerSize);
               bytesWritten += headerSize;
            }

            // The full 32-bit timecode is written big-endian right after the header when the
            // 3-byte field held the 0xFF marker.
            if (extendedTimecode) {
               headerBuffer[0] = (byte)((int)(255L & timecode >> 24));
               headerBuffer[1] = (byte)((int)(255L & timecode >> 16));
               headerBuffer[2] = (byte)((int)(255L & timecode >> 8));
               headerBuffer[3] = (byte)((int)(255L & timecode));
               out.write(headerBuffer, 0, 4);
               bytesWritten += 4;
            }

            // The payload is split into chunkSize pieces, and each piece after the first gets a
            // continuation header. Example: size 300 with chunkSize 128 writes 128, 128 and 44
            // bytes with two continuation headers.
            if (size > 0) {
               int total = size;
               int offset = 0;

               while(true) {
                  if (offset > 0) {
                     // continuation chunk header
                     if (channelId >= 64) {
                        // -64 is the byte 0xC0, the continuation flag with zero channel bits,
                        // followed by channelId - 64.
                        headerBuffer[0] = -64;
                        headerBuffer[1] = (byte)(channelId - 64 & 255);
                        out.write(headerBuffer, 0, 2);
                        bytesWritten += 2;
                     } else {
                        headerBuffer[0] = (byte)(255 & channelId | 192);
                        out.write(headerBuffer, 0, 1);
                        ++bytesWritten;
                     }

                     // When the extended timecode was used, it is repeated after every
                     // continuation header as well.
                     if (extendedTimecode) {
                        headerBuffer[0] = (byte)((int)(255L & timecode >> 24));
                        headerBuffer[1] = (byte)((int)(255L & timecode >> 16));
                        headerBuffer[2] = (byte)((int)(255L & timecode >> 8));
                        headerBuffer[3] = (byte)((int)(255L & timecode));
                        out.write(headerBuffer, 0, 4);
                        bytesWritten += 4;
                     }
                  }

                  // The last piece is cut to the remaining bytes; with chunkSize 0 or less the
                  // offset would never advance.
                  int chunkLength = chunkSize;
                  if (chunkLength > total - offset) {
                     chunkLength = total - offset;
                  }

                  out.write(data, offset, chunkLength);
                  bytesWritten += chunkLength;
                  offset += chunkLength;
                  if (offset == total) {
                     break;
                  }
               }
            }
         }
      } catch (Exception e) {
         // On failure, the bytes counted so far are returned, so the return value can be smaller
         // than what was meant to be sent.
         WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(-15 - -58, ""), e);
      }

      return bytesWritten;
   }

   /**
    * Uses the write-reference path whenever the output supports it.
    */
   public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj amfObj, byte[] headerBuffer, int chunkSize) {
      return packetOutput(out, stream, packet, absTimecode, amfObj, headerBuffer, chunkSize, true);
   }

   /**
    * Writes an AMFPacket for a stream, turning the absolute timecode into a delta against the last
    * one sent on this channel. Returns the bytes written including framing; the header layout and
    * chunking follow directOutput, except that large channel ids can take a 3-byte prefix.
    */
   public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj amfObj, byte[] headerBuffer, int chunkSize, boolean useWriteReference) {
      int bytesWritten = 0;

      try {
         byte[] data = packet.getData();
         int protocol = IFasterByteArrayOutputStream.getProtocol(out);
         int channelId = amfObj.getId();
         int src = stream.getSrc();
         // A packet with null data is sent as a zero-size message with no payload bytes.
         int size = data != null ? data.length : 0;
         int type = packet.getType();
         boolean isAbsTimecode = amfObj.isNew();
         IFasterByteArrayWriteReference writeReference = null;
         // The write-reference path is used only when the caller allows it and the output
         // implements IFasterByteArrayWriteReference; otherwise plain OutputStream.write is used.
         if (useWriteReference && out instanceof IFasterByteArrayWriteReference) {
            writeReference = (IFasterByteArrayWriteReference)out;
         }

         // A timecode lower than the last one sent cannot be expressed as a delta, so it forces an
         // absolute header.
         if (!isAbsTimecode) {
            isAbsTimecode = absTimecode < amfObj.getAbsTimecode();
         }

         // Example: last absolute 5000, new 5040 gives delta 40; a new value of 4000 gives
         // absolute 4000 and a full 12-byte header.
         long timecode = isAbsTimecode ? absTimecode : absTimecode - amfObj.getAbsTimecode();
         // The new absolute timecode is stored before sending, so the next call computes its delta
         // from this packet.
         amfObj.setAbsTimecodeLong(absTimecode);
         boolean sendFullHeader = isAbsTimecode;
         boolean extendedTimecode = false;
         // Only the low 24 bits go into the header field. 20,000,000 becomes 3,222,784, and
         // exactly 16,777,215 is sent as 0.
         long headerTimecode = timecode & 16777215L;
         if (headerTimecode == 16777215L) {
            headerTimecode = 0L;
         }

         amfObj.setNew(false);
         if (protocol == 4) {
            WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
            WOWZHeader header = new WOWZHeader();
            header.cid = channelId;
            header.timecode = timecode;
            header.isTimecodeAbs = sendFullHeader;
            header.size = size;
            header.type = type;
            header.src = src;
            header.updateFlags();
            amfObj.setSize(size);
            amfObj.setType(type);
            // The channel records the delta sent, or 0 for an absolute header, along with size,
            // type and source.
            amfObj.setTimecode(isAbsTimecode ? 0L : timecode);
            amfObj.setLastSentAbsTimecode(isAbsTimecode);
            amfObj.setSrc(src);
            bytesWritten += wowzSession.sendStart(out);
            bytesWritten += wowzSession.writeHeader(out, header);
            if (size > 0) {
               if (writeReference != null) {
                  writeReference.write(data, 0, size, true);
               } else {
                  out.write(data, 0, size);
               }

               bytesWritten += size;
            }

            bytesWritten += wowzSession.sendStop(out);
         } else {
            int headerSize = 0;
            // Byte 0 holds the channel id until the prefix form is chosen below.
            headerBuffer[0] = (byte)(255 & channelId);
            if (headerTimecode >= 16777215L) {
               headerBuffer[1] = -1;
               headerBuffer[2] = -1;
               headerBuffer[3] = -1;
               extendedTimecode = true;
            } else {
               headerBuffer[1] = (byte)((int)(255L & headerTimecode >> 16));
               headerBuffer[2] = (byte)((int)(255L & headerTimecode >> 8));
               headerBuffer[3] = (byte)((int)(255L & headerTimecode));
            }

            headerBuffer[4] = (byte)(255 & size >> 16);
            headerBuffer[5] = (byte)(255 & size >> 8);
            headerBuffer[6] = (byte)(255 & size);
            headerBuffer[7] = (byte)type;
            headerSize += 8;
            amfObj.setSize(size);
            amfObj.setType(type);
            amfObj.setTimecode(isAbsTimecode ? 0L : timecode);
            // The source id is added little-endian only for absolute headers or a changed source,
            // which makes the header 12 bytes.
            if (sendFullHeader || amfObj.getSrc() != src) {
               headerBuffer[8] = (byte)(255 & src);
               headerBuffer[9] = (byte)(255 & src >> 8);
               headerBuffer[10] = (byte)(255 & src >> 16);
               headerBuffer[11] = (byte)(255 & src >> 24);
               headerSize += 4;
               amfObj.setSrc(src);
            }

            amfObj.setLastSentAbsTimecode(isAbsTimecode);
            // Channel offsets above 255 need a 3-byte prefix with the low byte before the high
            // byte. Channel 400 gives offset 336, which is written as 0x50 0x01 after the flag
            // byte.
            if (channelId >= 64) {
               int channelOffset = channelId - 64;
               int channelBytesLength = channelOffset > 255 ? 3 : 2;
               byte[] channelBytes = new byte[channelBytesLength];
               if (headerSize < 12) {
                  channelBytes[0] = (byte)(64 + (channelBytesLength - 2));
               }

               channelBytes[1] = (byte)(255 & channelOffset);
               if (channelBytesLength == 3) {
                  channelBytes[2] = (byte)(255 & channelOffset >> 8);
               }

               // Each header piece is copied into a new array before a reference write, so those
               // bytes stay independent of later reuse of headerBuffer.
               if (writeReference != null) {
                  writeReference.write(channelBytes, 0, channelBytesLength, true);
                  byte[] headerBytes = new byte[headerSize - 1];
                  System.arraycopy(headerBuffer, 1, headerBytes, 0, headerSize - 1);
                  writeReference.write(headerBytes, 0, headerBytes.length, true);
               } else {
                  out.write(channelBytes, 0, channelBytesLength);
                  out.write(headerBuffer, 1, headerSize - 1);
               }

               // The prefix replaces header byte 0, so the count is headerSize plus the prefix
               // length minus 1.
               bytesWritten += headerSize + channelBytesLength - 1;
            } else {
               if (headerSize < 12) {
                  headerBuffer[0] |= 64;
               }

               if (writeReference != null) {
                  byte[] headerBytes = new byte[headerSize];
                  System.arraycopy(headerBuffer, 0, headerBytes, 0, headerSize);
                  writeReference.write(headerBytes, 0, headerBytes.length, true);
               } else {
                  out.write(headerBuffer, 0, headerSize);
               }

               bytesWritten += headerSize;
            }

            if (extendedTimecode) {
               headerBuffer[0] = (byte)((int)(255L & timecode >> 24));
               headerBuffer[1] = (byte)((int)(255L & timecode >> 16));
               headerBuffer[2] = (byte)((int)(255L & timecode >> 8));
               headerBuffer[3] = (byte)((int)(255L & timecode));
               if (writeReference != null) {
                  byte[] timecodeBytes = new byte[4];
                  System.arraycopy(headerBuffer, 0, timecodeBytes, 0, 4);
                  writeReference.write(timecodeBytes, 0, timecodeBytes.length, true);
               } else {
                  out.write(headerBuffer, 0, 4);
               }

               bytesWritten += 4;
            }

            if (size > 0) {
               // A payload that fits in one chunk is written in one piece with no continuation
               // header.
               if (size <= chunkSize) {
                  if (writeReference != null) {
                     writeReference.write(data, 0, size, true);
                  } else {
                     out.write(data, 0, size);
                  }

                  bytesWritten += size;
               } else {
                  // total equals size here, because size was taken from data.length.
                  int total = data.length;
                  int offset = 0;

                  do {
                     if (offset > 0) {
                        // continuation chunk header
                        if (channelId >= 64) {
                           int channelOffset = channelId - 64;
                           int channelBytesLength = channelOffset > 255 ? 3 : 2;
                           // 192 is the continuation flag; adding 1 marks the 3-byte channel
                           // prefix for offsets above 255.
                           headerBuffer[0] = (byte)(192 + (channelBytesLength - 2));
                           headerBuffer[1] = (byte)(255 & channelOffset);
                           if (channelBytesLength == 3) {
                              headerBuffer[2] = (byte)(255 & channelOffset >> 8);
                           }

                           if (writeReference != null) {
                              byte[] channelBytes = new byte[channelBytesLength];
                              System.arraycopy(headerBuffer, 0, channelBytes, 0, channelBytesLength);
                              writeReference.write(channelBytes, 0, channelBytes.length, true);
                           } else {
                              out.write(headerBuffer, 0, channelBytesLength);
                           }

                           bytesWritten += channelBytesLength;
                        } else {
                           headerBuffer[0] = (byte)(255 & channelId | 192);
                           if (writeReference != null) {
                              byte[] channelBytes = new byte[1];
                              System.arraycopy(headerBuffer, 0, channelBytes, 0, 1);
                              writeReference.write(channelBytes, 0, channelBytes.length, true);
                           } else {
                              out.write(headerBuffer, 0, 1);
                           }

                           ++bytesWritten;
                        }

                        if (extendedTimecode) {
                           headerBuffer[0] = (byte)((int)(255L & timecode >> 24));
                           headerBuffer[1] = (byte)((int)(255L & timecode >> 16));
                           headerBuffer[2] = (byte)((int)(255L & timecode >> 8));
                           headerBuffer[3] = (byte)((int)(255L & timecode));
                           if (writeReference != null) {
                              byte[] timecodeBytes = new byte[4];
                              System.arraycopy(headerBuffer, 0, timecodeBytes, 0, 4);
                              writeReference.write(timecodeBytes, 0, timecodeBytes.length, true);
                           } else {
                              out.write(headerBuffer, 0, 4);
                           }

                           bytesWritten += 4;
                        }
                     }

                     // Each piece is at most chunkSize, and the last piece is cut to what remains.
                     int chunkLength = chunkSize;
                     if (chunkLength > total - offset) {
                        chunkLength = total - offset;
                     }

                     if (writeReference != null) {
                        writeReference.write(data, offset, chunkLength, true);
                     } else {
                        out.write(data, offset, chunkLength);
                     }

                     bytesWritten += chunkLength;
                     offset += chunkLength;
                  } while (offset != total);
               }
            }
         }
      } catch (Exception e) {
         // On failure, the bytes counted so far are returned, and the channel state already
         // updated above is kept.
         WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.indexOf("", 31 - 28), e);
      }

      return bytesWritten;
   }

   /**
    * Parses the XML config at path and adds one StreamItem per complete stream element to the
    * list's stream definitions. Returns true once a document has been parsed, even if it defines
    * no streams.
    */
   public static boolean loadConfigFile(StreamList streamList, String path) {
      boolean loaded = false;
      WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(19 * 41, "") + path);

      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // External general and parameter entities are turned off and entity references are left
         // unexpanded while the file is parsed.
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setExpandEntityReferences(false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document;
         // A path with this prefix is read as a class-path resource relative to VHost, with the
         // prefix removed first; any other path is parsed directly.
         if (path.startsWith(Base64.lastIndexOf(949 / 238, ""))) {
            document = builder.parse(VHost.class.getResourceAsStream(path.substring(Base64.lastIndexOf(1012 / 233, "").length())));
         } else {
            document = builder.parse(path);
         }

         XPath xpath = XMLUtils.newXPathFactory().newXPath();
         String streamsPath = Base64.lastIndexOf(45 * 17, "");
         String propertiesPath = Base64.lastIndexOf(101 - 4, "");
         // Both XPath expressions are compiled once and then reused for every stream node.
         if (document != null) {
            Element root = document.getDocumentElement();
            XMLUtils.getVersion(root);
            XPathExpression streamsExpression = xpath.compile(streamsPath);
            XPathExpression propertiesExpression = xpath.compile(propertiesPath);
            // Stream nodes are selected from the document root, while property nodes are selected
            // later relative to each stream node.
            NodeList streamNodes = (NodeList)streamsExpression.evaluate(root, XPathConstants.NODESET);
            if (streamNodes != null) {
               for(int i = 0; i < streamNodes.getLength(); ++i) {
                  Node streamNode = streamNodes.item(i);
                  Element streamElement = (Element)streamNode;
                  Node nameNode = XMLUtils.getNodeByTagName(streamElement, Base64.lastIndexOf(12 + 92, ""));
                  Node classNode = XMLUtils.getNodeByTagName(streamElement, Base64.lastIndexOf(9 - -2, ""));
                  Node typeNode = XMLUtils.getNodeByTagName(streamElement, Base64.lastIndexOf(38 + 3, ""));
                  // An element missing its name, class or type child is skipped without any log
                  // entry.
                  if (nameNode != null && classNode != null && typeNode != null) {
                     String name = XMLUtils.getNodeValue(nameNode);
                     String className = XMLUtils.getNodeValue(classNode);
                     String typeValue = XMLUtils.getNodeValue(typeNode);
                     // A type that matches this value, ignoring case, is stored as null on the
                     // StreamItem.
                     if (typeValue.compareToIgnoreCase(JSON.indexOf("", 124 - 82)) == 0) {
                        typeValue = null;
                     }

                     StreamItem item = new StreamItem(name, className, typeValue);
                     // Definitions are keyed by the name element's text.
                     streamList.getStreamDefs().put(name, item);
                     // The description child is optional; when present, its text becomes the
                     // item's description.
                     Element descriptionElement = (Element)XMLUtils.getNodeByTagName(streamElement, JSON.indexOf("", 39 * 37));
                     if (descriptionElement != null) {
                        item.setDescription(XMLUtils.getNodeValue(descriptionElement));
                     }

                     WMSProperties properties = item.getProperties();
                     // Properties are read relative to this stream node, so each item gets only
                     // its own properties.
                     NodeList propertyNodes = (NodeList)propertiesExpression.evaluate(streamNode, XPathConstants.NODESET);
                     if (propertyNodes != null) {
                        XMLUtils.loadConfigProperies(propertyNodes, properties);
                     }

                     WMSLoggerFactory.getLogger(StreamUtils.class).debug(item.toString());
                  }
               }
            } else {
               // An empty selection result is logged as an error with the path and the expression,
               // yet the method still reports the file as loaded.
               WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(37 * 49, "") + path + JSON.indexOf("", 1037 / 246) + streamsPath + Base64.lastIndexOf(909 / 140, ""));
            }

            loaded = true;
         }
      } catch (FileNotFoundException e) {
      } catch (Exception e) {
         // A FileNotFoundException returns false with no log entry; any other failure logs the
         // path and returns false.
         WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(80 + 91, "") + path + Base64.lastIndexOf(9 + 11, ""), e);
      }

      return loaded;
   }
}
