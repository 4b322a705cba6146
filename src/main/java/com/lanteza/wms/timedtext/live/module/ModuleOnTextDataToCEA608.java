/*
 * Turns caption text from stream data callbacks, or text passed to addClosedCaptionText, into
 * CEA-608 command pairs and injects them into the SEI messages of outgoing H.264 video packets.
 * onAppStart reads the settings, and onStreamCreate gives each stream its own
 * ClosedCaptionStreamHandler seeded with those settings. Within a handler, onCallback queues text
 * blocks and onVideoH264Packet drains them into command sets, sending up to a per-frame limit of
 * commands on each packet. Both queues are shared between the callback path and the video path
 * under one lock. Once the last set is sent and the maximum display time passes, an erase sequence
 * is injected.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase {
    /**
     * Milliseconds; compared against differences of System.currentTimeMillis() values in
     * onVideoH264Packet.
     */
    public static final int DEFAULT_MAXDISPLAYTIME = 10000;
    private IApplicationInstance _appInstance = null;

    private int _maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
    /**
     * 31 is the largest count that fits in the five low bits encodeCommands ORs with 0x80|0x40.
     */
    private int _commandsPerFrame = 31;
    /**
     * Index into the per-channel control code tables of ClosedCaptionCEA608Utils.
     */
    private int _channel = 0;
    /**
     * Index into the first dimension of COL0_LOWBYTE when building row codes.
     */
    private int _color = 0;
    private String _characterSet = JSON.indexOf("", 11 * 51);
    private boolean _logCaptions = false;

    /**
     * When false, callbacks on transcode-result streams are dropped; when true they are processed
     * like any other stream.
     */
    private boolean _ignoreTranscodeResults = false;
    /**
     * When true, CEA-608 data already in a packet's SEI messages is stripped before this module
     * adds its own.
     */
    private boolean _removeExistingCaptions = false;

    /**
     * One instance per stream, which is both the data callback and the H.264 SEI listener, so text
     * arrival and video packets meet here.
     */
    class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify {
        /**
         * Text waiting for conversion; added on the callback path, emptied by onVideoH264Packet,
         * and only touched under _lock.
         */
        private List<CCTextBlock> _textBlocks = new ArrayList<CCTextBlock>();
        /**
         * Encoded captions in arrival order; only the head is being sent, and its cpos records how
         * far it has gone.
         */
        private List<CCCommandSet> _commandSets = new ArrayList<CCCommandSet>();
        /**
         * Size of the NAL length field; -1 until first looked up, then cached for the stream's
         * lifetime.
         */
        private int _nalUnitLen = -1;
        private Object _lock = new Object();
        /**
         * Wall-clock time when the command-set queue last became empty; -1 means no erase is
         * pending.
         */
        private long _emptySince = -1;

        private int _maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
        private int _commandsPerFrame = 31;
        /**
         * SEI payload type 4 is registered user data (ITU-T T.35) in H.264.
         */
        private int _payloadType = 4;
        private int _channel = 0;
        /**
         * CEA-608 rows hold 32 characters, so splitLines wraps text at this width.
         */
        private int _lineWidth = 32;
        private int _color = 0;
        private String _characterSet = Base64.lastIndexOf(471 / 109, "");

        //Log only once
        private boolean _logTranscodeOnce = true;

        /**
         * Settings are applied afterwards through the setters, as onStreamCreate does.
         */
        public ClosedCaptionStreamHandler() {

        }

        @Override
        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
            // Transcoded renditions are skipped here unless _ignoreTranscodeResults is set; only
            // the first skipped callback is logged.
            if (stream.isTranscodeResult() && !_ignoreTranscodeResults) {
                if (_logTranscodeOnce) {
                    getLogger().info(Base64.lastIndexOf(-23 - -59, "") + stream.getContextStr() + Base64.lastIndexOf(64 - 10, ""));
                    _logTranscodeOnce = false;
                }
            } else {
                CCTextBlock textBlock = null;
                // Null when the params hold no usable text, in which case nothing is queued.
                String textData = extractText(params);
                if (textData != null) {
                    textBlock = new CCTextBlock(textData);
                }
                if (textBlock != null) {
                    if (_logCaptions)
                        getLogger().info(Base64.lastIndexOf(880 / 173, "") + stream.getContextStr() + Base64.lastIndexOf(58 + 23, "") + textBlock.text);
                    // The video thread drains this list concurrently, so additions take the same
                    // lock.
                    synchronized (_lock) {
                        _textBlocks.add(textBlock);
                    }
                }
            }
        }

        @Override
        public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages) {
            // May be null when the stream has no client or vhost; it is passed through to the
            // conversion code as is.
            CEACaptionConversionContext conversionContext = getCaptionContext(stream);

            int videoCodecId = FLVUtils.getVideoCodec(amfPacket);
            // FLV codec id 7 is AVC; for any other codec captions cannot be carried, so pending
            // text is discarded rather than left to pile up.
            if (videoCodecId != 7) { // not AVC
                synchronized (_lock) {
                    _textBlocks.clear();
                }
                return;
            }

            if (_removeExistingCaptions) {
                CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
            }

            List<CCTextBlock> textBlocks = null;
            // Copy and clear under the lock, so the slower conversion below runs without blocking
            // the callback path.
            synchronized (_lock) {
                if (_textBlocks.size() > 0) {
                    textBlocks = new ArrayList<CCTextBlock>();
                    textBlocks.addAll(_textBlocks);
                    _textBlocks.clear();
                }
            }
            if (textBlocks != null) {
                for (CCTextBlock textBlock : textBlocks) {
                    List<String> lines = wrapText(textBlock.text);
                    CCCommandSet ccCommandSet = buildCommandSet(conversionContext, lines, _characterSet, _channel);
                    if (ccCommandSet == null)
                        break;
                    synchronized (_lock) {
                        _commandSets.add(ccCommandSet);
                    }
                }
            }


            // Only the head set is sent on this packet, so captions go out one after another in
            // the order they arrived.
            CCCommandSet ccCommandSet = null;
            synchronized (_lock) {
                if (_commandSets.size() > 0) {
                    ccCommandSet = _commandSets.get(0);
                }
            }

            // One timestamp serves both to start the erase timer and to test it below.
            long ts = System.currentTimeMillis();
            if (ccCommandSet != null) {
                int frameType = getFrameType(stream, amfPacket);
                // Nothing is sent on a disposable frame and cpos stays put, so the pending
                // commands go out on a later frame instead.
                if (frameType != 3) { // skip disposable frames
                    // Sending is under way, so any pending erase is cancelled.
                    _emptySince = -1;
                    // Remaining commands capped at the limit: with 40 commands, cpos 31 and a
                    // limit of 31, the last 9 are sent.
                    int cmdcnt = ccCommandSet.ccCommands.length - ccCommandSet.cpos;
                    if (cmdcnt > _commandsPerFrame)
                        cmdcnt = _commandsPerFrame;
                    byte[] data = encodeCommands(ccCommandSet.ccCommands, ccCommandSet.cpos, cmdcnt);
                    if (data != null) {
                        ccCommandSet.cpos += cmdcnt;
                        seiMessages.setModified(true);
                        seiMessages.addMessage(new H264SEIMessage(_payloadType, data, 0, data.length));
                    }
                }

                // Once every command is sent the set is dropped; if it was the last one, the erase
                // timer starts.
                if (ccCommandSet.isEmpty()) {
                    synchronized (_lock) {
                        _commandSets.remove(ccCommandSet);
                        if (_commandSets.size() <= 0) {
                            _emptySince = ts;
                        }
                    }
                }
            }

            // With the default 10000 ms, a queue that emptied at t=1000 triggers the erase on the
            // first packet at or after t=11000. A max display time of zero or less turns this off.
            // Resetting _emptySince makes the erase fire only once per empty period.
            if (_maxDisplayTime > 0 && _emptySince >= 0 && (ts - _emptySince) >= _maxDisplayTime) {
                _emptySince = -1;
                short[] commandSet = new short[2];
                // ENM and EDM erase the non-displayed and displayed caption memories, which
                // removes the caption from the screen.
                commandSet[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[_channel];
                commandSet[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[_channel];
                byte[] data = encodeCommands(commandSet, 0, commandSet.length);
                if (data != null) {
                    seiMessages.setModified(true);
                    seiMessages.addMessage(new H264SEIMessage(_payloadType, data, 0, data.length));
                }
            }
        }

        /**
         * Walks stream, client, vhost, returning null as soon as any link is missing.
         */
        private final CEACaptionConversionContext getCaptionContext(IMediaStream stream) {
            if (stream == null)
                return null;
            IClient client = stream.getClient();
            if (client == null)
                return null;
            IVHost vhost = client.getVHost();
            if (vhost == null)
                return null;

            return vhost.getCEACaptionConversionContext();
        }

        /**
         * Unlike onCallback, there is no transcode-result check, and the text is logged every
         * time.
         */
        public void addClosedCaptionText(String text) {
            CCTextBlock textBlock = new CCTextBlock(text);
            getLogger().info(JSON.indexOf("", 5 - 20) + textBlock.text);
            synchronized (_lock) {
                _textBlocks.add(textBlock);
            }
        }

        /**
         * Buffer size is SEI_STARTCODE.length + 3 header bytes + 3 bytes per command + 1 trailing
         * byte; for len = 2 that is the start code plus 10 bytes. The header byte sets two flag
         * bits with the command count in the low five bits. Each command becomes 0xFC followed by
         * its high and low bytes, each passed through calcParity.
         */
        private final byte[] encodeCommands(short[] commandSet, int off, int len) {
            int cc_datasize = len * 3;
            int pos = 0;
            byte[] buffer = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + cc_datasize + 1];
            System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, buffer, pos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
            pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
            buffer[pos++] = 3;
            buffer[pos++] = (byte) (0x80 | 0x40 | len);
            buffer[pos++] = (byte) 0xFF;

            for (int i = 0; i < len; i++) {
                buffer[pos++] = (byte) 0xFC;
                buffer[pos++] = ClosedCaptionCEA608Utils.calcParity((byte) ((commandSet[off + i] >> 8) & 0xFF));
                buffer[pos++] = ClosedCaptionCEA608Utils.calcParity((byte) ((commandSet[off + i] >> 0) & 0xFF));
            }

            buffer[pos++] = (byte) 0xFF;

            return buffer;
        }

        private final int getFrameType(IMediaStream stream, AMFPacket videoPacket) {

            // Frame type as read from the FLV video tag header.
            int frameType = FLVUtils.getVideoFrameType(videoPacket);
            // Only inter frames are refined: the first 5 bytes are the FLV AVC tag header, and the
            // NAL units after it decide the returned type.
            if (frameType == 2 && videoPacket.getSize() > 5) { // inter frame: check the NAL units
                byte[] videoBytes = videoPacket.getData();

                int NALUOffset = 5;
                int NALULen = (videoBytes.length - NALUOffset);
                // The NAL length size comes from the codec config, so it is looked up once on the
                // first inter frame that needs it.
                if (_nalUnitLen < 0) {
                    _nalUnitLen = getNalUnitLength(stream, videoPacket.getAbsTimecode());
                }
                frameType = H264Utils.extractFrameType(videoBytes, NALUOffset, NALULen, _nalUnitLen);
            }

            return frameType;
        }

        /**
         * Falls back to 4 when there is no config packet, it is 5 bytes or shorter, or decodeAVCC
         * returns null; otherwise the avcC record is decoded after the 5-byte tag header.
         */
        private final int getNalUnitLength(IMediaStream stream, long absTimecode) {
            int nalUnitLen = 4; // 4 byte NAL length
            AMFPacket config = stream.getVideoCodecConfigPacket(absTimecode);
            if (config != null) {
                byte[] codecBytes = config.getData();
                int codecLen = config.getSize();
                if (codecBytes != null && codecLen > 5) {
                    H264CodecConfigInfo info = H264Utils.decodeAVCC(codecBytes, 5);
                    if (info != null) {
                        nalUnitLen = info.getNALUnitLen();
                    }
                }
            }
            return nalUnitLen;
        }

        private final String extractText(AMFDataList dataList) {
            String text = null;
            // The text is read from the second parameter.
            if (dataList.size() >= 2) {
                int textParamIdx = 1;
                // AMF0 type markers 3 and 8 are object and ECMA array; for any other type the
                // method returns null.
                if (dataList.getType(textParamIdx) == 3 || dataList.getType(textParamIdx) == 8) {
                    text = dataList.getObject(textParamIdx).getString(JSON.indexOf("", 924 / 147));
                }
            }
            return text;
        }

        /**
         * Splits on HTML line breaks first, strips the remaining markup from each piece, then
         * wraps each piece to _lineWidth.
         */
        private final List<String> wrapText(String text) {
            List<String> lines = new ArrayList<String>();
            List<String> htmlBlocks = TimedTextConversionUtils.breakOnHtmlBreaks(text);
            for (String lineText : htmlBlocks) {
                lineText = TimedTextConversionUtils.removeHtml(lineText);
                lines.addAll(splitLines(lineText, _lineWidth));
            }
            return lines;
        }

        /**
         * Greedy word wrap. For a 40-character line with a space at index 28 and width 32, the
         * scan from index 32 downward finds it, giving chars 0–27 and then the 11 chars after the
         * space. With no whitespace the line is cut hard at 32. charAt(lineWidth) is in range
         * because line.length() > lineWidth. Empty or blank input still yields one empty line,
         * since the do-while runs once.
         */
        private final List<String> splitLines(String lineText, int lineWidth) {
            List<String> lines = new ArrayList<String>();
            boolean hasLineBreak = false;
            String line = lineText.trim();
            do {
                if (line.length() > lineWidth) {
                    hasLineBreak = false;
                    for (int i = lineWidth; i >= 0; i--) {
                        if (Character.isWhitespace(line.charAt(i))) {
                            lineText = line.substring(0, i);
                            line = line.substring(i + 1);
                            hasLineBreak = true;
                            break;
                        }
                    }
                    if (!hasLineBreak) {
                        lineText = line.substring(0, lineWidth);
                        line = line.substring(lineWidth);
                    }
                } else {
                    lineText = line;
                    line = "";
                }
                lines.add(lineText.trim());
                line = line.trim();
            }
            while (line.length() > 0);

            return lines;
        }


        // Convert to CEA608
        private final byte[] convertToCea608(CEACaptionConversionContext conversionContext, String text, int cpos, String characterSet, int channel) {
            return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, text, cpos, characterSet, channel);
        }

        /**
         * Returns a byte count, not a command count; buildCommandSet halves it. A byte below 0x20
         * that would land at an odd position first adds one pad byte, so control codes start a
         * command. For bytes A,B,C,0x11,0x37 the count goes 1,2,3, then pad to 4, then 5,6, giving
         * 6 bytes or 3 commands.
         */
        private final int countCommandSize(CEACaptionConversionContext conversionContext, List<String> lines, String characterSet, int channel) {
            int cmdcnt = 0;
            for (String line : lines) {
                int lsize = 0;
                for (int i = 0; i < line.length(); i++) {
                    byte[] bytes = convertToCea608(conversionContext, line, i, characterSet, channel);
                    for (int j = 0; j < bytes.length; j++) {
                        if ((int) (bytes[j] & 0xFF) < 0x20)
                            if ((lsize % 2) > 0)
                                lsize++;
                        lsize++;
                    }
                }
                // Each row ends on a whole command, so an odd count is rounded up.
                if ((lsize % 2) > 0)
                    lsize++;
                cmdcnt += lsize;
            }
            return cmdcnt;
        }

        /**
         * Array size is 3 leading codes + 2 per line + cmdcnt/2 + 2 trailing codes. Two lines of 6
         * counted bytes each give 3 + 4 + 6 + 2 = 15 entries.
         */
        private final CCCommandSet buildCommandSet(CEACaptionConversionContext conversionContext, List<String> lines, String characterSet, int channel) {
            final int nplaceholders = 3;
            final int nlinestart = 2;
            final int nlineend = 2;

            CCCommandSet cmdSet = new CCCommandSet();

            int cmdcnt = countCommandSize(conversionContext, lines, characterSet, channel);;
            cmdSet.ccCommands = new short[nplaceholders + (nlinestart * lines.size()) + (cmdcnt / 2) + nlineend];

            int cpos = 0;
            // Clears the off-screen memory, then RCL starts loading a new caption into it before
            // the row codes follow.
            cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
            cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
            // Uses the handler's _color field but the channel passed in.
            cmdSet.ccCommands[cpos++] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[_color][0]);

            // Bottom-aligns the caption: two lines give x = 13, so they go to table entries 13 and
            // 14. Lines past the fifteenth are not written.
            int x = 15 - lines.size();
            if (x < 0)
                x = 0;
            for (int i = 0; i < Math.min(lines.size(), 15); i++) {
                // Row code from the tables at index x+i, followed by BAS[0], before the row's
                // characters.
                cmdSet.ccCommands[cpos++] = (short) ((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][x + i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[_color][x + i]) & 0xFFFF);
                cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];

                String line = lines.get(i);
                int j = 0;
                for (int k = 0; k < line.length(); k++) {
                    byte[] bytes = convertToCea608(conversionContext, line, k, characterSet, channel);
                    for (int l = 0; l < bytes.length; l++) {
                        // Mirrors the padding in countCommandSize: a control byte at an odd
                        // position closes the current command with 0x80 and starts the next.
                        // A,B,C,0x11,0x37 becomes 0x4142, 0x4380, 0x1137.
                        if ((int) (bytes[l] & 0xFF) < 0x20) {
                            if ((j % 2) > 0) {
                                cmdSet.ccCommands[cpos] |= (short) 0x80;
                                j++;
                                cpos++;
                            }
                        }
                        // Even position: the byte becomes the high half and the command stays
                        // open; odd position: it fills the low half and cpos moves on.
                        if ((j % 2) <= 0) {
                            cmdSet.ccCommands[cpos] = (short) bytes[l];
                            j++;
                            cmdSet.ccCommands[cpos] <<= 8;
                        } else {
                            cmdSet.ccCommands[cpos] |= bytes[l];
                            j++;
                            cpos++;
                        }
                    }
                }
                // A row with an odd byte count has its last command's low byte padded with 0x80.
                if ((j % 2) > 0) {
                    cmdSet.ccCommands[cpos] |= (short) 0x80;
                    cpos++;
                }
            }
            // EDM clears what is on screen, then EOC swaps memories so the caption loaded above is
            // displayed.
            cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
            cmdSet.ccCommands[cpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];


            return cmdSet;
        }

        public int getMaxDisplayTime() {
            return _maxDisplayTime;
        }

        public void setMaxDisplayTime(int mtime) {
            this._maxDisplayTime = mtime;
        }

        public int getCommandsPerFrame() {
            return _commandsPerFrame;
        }

        public void setCommandsPerFrame(int commandsPerFrame) {
            this._commandsPerFrame = commandsPerFrame;
        }

        public int getChannel() {
            return _channel;
        }

        public void setChannel(int channel) {
            this._channel = channel;
        }

        public int getColor() {
            return _color;
        }

        public void setColor(int color) {
            this._color = color;
        }

        public String getCharacterSet() {
            return _characterSet;
        }

        public void setCharacterSet(String characterSet) {
            this._characterSet = characterSet;
        }
    }

    /**
     * ccCommands is filled once by buildCommandSet; after that, only the video path advances cpos.
     */
    class CCCommandSet {
        public short[] ccCommands = null;
        public int cpos = 0;

        public CCCommandSet() {

        }

        /**
         * True once cpos has reached the end; ccCommands must not be null.
         */
        public boolean isEmpty() {
            if (cpos >= ccCommands.length) {
                return true;
            }
            return false;
        }
    }

    class CCTextBlock {
        public String text = null;

        public CCTextBlock(String text) {
            this.text = text;
        }
    }

    /**
     * Each setting is read from the timed-text properties, then from the application properties
     * using the first result as the default. An application value therefore overrides a timed-text
     * value, and a key set only in the timed-text properties survives.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        _appInstance = appInstance;
        WMSProperties timedTextProps = appInstance.getTimedTextProperties();
        WMSProperties props = appInstance.getProperties();
        _maxDisplayTime = timedTextProps.getPropertyInt(JSON.indexOf("", -57 - 36), _maxDisplayTime);
        _maxDisplayTime= props.getPropertyInt(JSON.indexOf("", 362 / 74), _maxDisplayTime);
        _commandsPerFrame = timedTextProps.getPropertyInt(Base64.lastIndexOf(-17 - 57, ""), _commandsPerFrame);
        _commandsPerFrame = props.getPropertyInt(Base64.lastIndexOf(25 * 3, ""), _commandsPerFrame);
        _channel = timedTextProps.getPropertyInt(JSON.indexOf("", 5 * 21), _channel);
        _channel = props.getPropertyInt(Base64.lastIndexOf(250 / 54, ""), _channel);
        _color = timedTextProps.getPropertyInt(Base64.lastIndexOf(412 / 76, ""), _color);
        _color = props.getPropertyInt(Base64.lastIndexOf(31 * 63, ""), _color);
        _characterSet = timedTextProps.getPropertyStr(Base64.lastIndexOf(44 - 18, ""), _characterSet);
        _characterSet = props.getPropertyStr(JSON.indexOf("", 11 * 25), _characterSet);
        _logCaptions = timedTextProps.getPropertyBoolean(JSON.indexOf("", 49 + 57), _logCaptions);
        _logCaptions = props.getPropertyBoolean(JSON.indexOf("", 1266 / 193), _logCaptions);
        _ignoreTranscodeResults = timedTextProps.getPropertyBoolean(JSON.indexOf("", 27 - 11), _ignoreTranscodeResults);
        _ignoreTranscodeResults = props.getPropertyBoolean(Base64.lastIndexOf(29 - -47, ""), _ignoreTranscodeResults);
        _removeExistingCaptions = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(-19 - -42, ""), _removeExistingCaptions);
        _removeExistingCaptions = props.getPropertyBoolean(Base64.lastIndexOf(-49 + 106, ""), _removeExistingCaptions);

        getLogger().info(Base64.lastIndexOf(64 - 26, "")+appInstance.getContextStr()+JSON.indexOf("", 94 + 60) + _logCaptions);
    }

    public void onAppStop(IApplicationInstance appInstance) {
        getLogger().info(Base64.lastIndexOf(17 * 49, "")+appInstance.getContextStr()+"");
    }

    /**
     * Settings are copied when the stream is created, so changes to the module's fields afterwards
     * do not reach existing handlers.
     */
    public void onStreamCreate(IMediaStream stream) {
        ClosedCaptionStreamHandler streamHandler = new ClosedCaptionStreamHandler();
        streamHandler.setMaxDisplayTime(_maxDisplayTime);
        streamHandler.setCommandsPerFrame(_commandsPerFrame);
        streamHandler.setChannel(_channel);
        streamHandler.setColor(_color);
        streamHandler.setCharacterSet(_characterSet);

        // Stored in the stream properties so addClosedCaptionText can find the handler later.
        stream.getProperties().setProperty(Base64.lastIndexOf(15 * 41, ""), streamHandler);
        stream.registerCallback(JSON.indexOf("", 606 / 147), streamHandler);
        stream.addVideoH264SEIListener(streamHandler);
    }

    /**
     * Logs a warning when the stream has no stored handler; a stored object of any other type is
     * ignored.
     */
    public void addClosedCaptionText(IMediaStream stream, String text) {
        Object streamHandler = stream.getProperties().getProperty(Base64.lastIndexOf(645 / 95, ""));
        if (streamHandler == null) {
            getLogger().warn(Base64.lastIndexOf(30 - 2, "") + stream.getContextStr() + JSON.indexOf("", 49 - -7));
        } else if (streamHandler instanceof ClosedCaptionStreamHandler) {
            ((ClosedCaptionStreamHandler) streamHandler).addClosedCaptionText(text);
        }
    }
}
