/*
 * Holds the advanced settings of one stream file on a virtual host and maps them between the REST
 * resource and the stream file on disk. loadJSON reads the file as a JSON map, or as a single
 * trimmed line, into extraOptions. It then copies each entry whose key matches a field's
 * WMSJSONVariable name into that field and removes it from the map. saveObjectToFile rereads the
 * same file, merges in the documented advanced settings and writes the map back, so keys this
 * class does not model are kept. Both paths first take the vhost and stream file names from
 * request variables.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFileAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfile}.stream")
public class StreamFileConfigAdv extends ConfigBaseAdv {
    /**
     * Virtual host name. Set by the two-argument constructor and again from request variables at
     * the start of loadJSON and saveObjectToFile.
     */
    @XStreamOmitField
    protected String vhostName;
    /**
     * Stream file name. Like vhostName, it is refreshed from request variables before every load
     * and save.
     */
    @XStreamOmitField
    protected String streamFile;
    /**
     * Rebuilt as a new map on every setPathMap call; it is not filled until that method runs.
     */
    @XStreamOmitField
    protected Map pathMap;
    /**
     * Each setting below is marked XStreamOmitField, so it is carried only through the stream file
     * map. The WMSJSONVariable name is the key loadJSON looks up in extraOptions. WMSXMLAdvSetting
     * gives the section, and the default where hasDefault is true.
     */
    @XStreamOmitField
    @WMSJSONVariable(name = "uri")
    @WMSXMLAdvSetting(name = "uri", sectionName = "Common")
    protected String uri;
    @XStreamOmitField
    @WMSJSONVariable(name = "streamTimeout")
    @WMSXMLAdvSetting(name = "streamTimeout", hasDefault = true, defaultInt = 12000, sectionName = "Common")
    protected int streamTimeout;
    @XStreamOmitField
    @WMSJSONVariable(name = "reconnectWaitTime")
    @WMSXMLAdvSetting(name = "reconnectWaitTime", hasDefault = true, defaultInt = 3000, sectionName = "Common")
    protected int reconnectWaitTime;
    /**
     * MPEG-TS section. The PID, program ID and language settings are Strings, so loadJSON stores
     * them as read, without parsing.
     */
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsAudioPID")
    @WMSXMLAdvSetting(name = "mpegtsAudioPID", hasDefault = true, defaultString = "", sectionName = "MPEG-TS")
    protected String mpegtsAudioPID;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsVideoPID")
    @WMSXMLAdvSetting(name = "mpegtsVideoPID", hasDefault = true, defaultString = "", sectionName = "MPEG-TS")
    protected String mpegtsVideoPID;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsProgramID")
    @WMSXMLAdvSetting(name = "mpegtsProgramID", hasDefault = true, defaultString = "", sectionName = "MPEG-TS")
    protected String mpegtsProgramID;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsAudioLanguage")
    @WMSXMLAdvSetting(name = "mpegtsAudioLanguage", hasDefault = true, defaultString = "", sectionName = "MPEG-TS")
    protected String mpegtsAudioLanguage;
    /**
     * The two bitrate settings declare hasDefault = false, so unlike their neighbours they carry
     * no default value in the annotation.
     */
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsAudioBitrate")
    @WMSXMLAdvSetting(name = "mpegtsAudioBitrate", hasDefault = false, sectionName = "MPEG-TS")
    protected long mpegtsAudioBitrate;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsVideoBitrate")
    @WMSXMLAdvSetting(name = "mpegtsVideoBitrate", hasDefault = false, sectionName = "MPEG-TS")
    protected long mpegtsVideoBitrate;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsAudioIsAligned")
    @WMSXMLAdvSetting(name = "mpegtsAudioIsAligned", hasDefault = true, defaultBoolean = false, sectionName = "MPEG-TS")
    protected boolean mpegtsAudioIsAligned;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsVideoIsAligned")
    @WMSXMLAdvSetting(name = "mpegtsVideoIsAligned", hasDefault = true, defaultBoolean = false, sectionName = "MPEG-TS")
    protected boolean mpegtsVideoIsAligned;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsAdjustBFrameTimecodes")
    @WMSXMLAdvSetting(name = "mpegtsAdjustBFrameTimecodes", hasDefault = true, defaultBoolean = false, sectionName = "MPEG-TS")
    protected boolean mpegtsAdjustBFrameTimecodes;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsDropIncompleteVideoFrames")
    @WMSXMLAdvSetting(name = "mpegtsDropIncompleteVideoFrames", hasDefault = true, defaultBoolean = true, sectionName = "MPEG-TS")
    protected boolean mpegtsDropIncompleteVideoFrames;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsLogIncompleteVideoFrames")
    @WMSXMLAdvSetting(name = "mpegtsLogIncompleteVideoFrames", hasDefault = true, defaultBoolean = false, sectionName = "MPEG-TS")
    protected boolean mpegtsLogIncompleteVideoFrames;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsMapTimeToSystemTime")
    @WMSXMLAdvSetting(name = "mpegtsMapTimeToSystemTime", hasDefault = true, defaultBoolean = false, sectionName = "MPEG-TS")
    protected boolean mpegtsMapTimeToSystemTime;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsMapTimeToSystemTimeWindow")
    @WMSXMLAdvSetting(name = "mpegtsMapTimeToSystemTimeWindow", hasDefault = true, defaultLong = 2000L, sectionName = "MPEG-TS")
    protected long mpegtsMapTimeToSystemTimeWindow;
    @XStreamOmitField
    @WMSJSONVariable(name = "mpegtsImportAC3")
    @WMSXMLAdvSetting(name = "mpegtsImportAC3", hasDefault = true, defaultBoolean = false, sectionName = "MPEG-TS")
    protected boolean mpegtsImportAC3;
    /**
     * RTSP section. Its only String setting with a non-empty default is rtpTransportMode, which
     * defaults to "udp".
     */
    @XStreamOmitField
    @WMSJSONVariable(name = "rtpTransportMode")
    @WMSXMLAdvSetting(name = "rtpTransportMode", hasDefault = true, defaultString = "udp", sectionName = "RTSP")
    protected String rtpTransportMode;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspValidationFrequency")
    @WMSXMLAdvSetting(name = "rtspValidationFrequency", hasDefault = true, defaultLong = 15000L, sectionName = "RTSP")
    protected long rtspValidationFrequency;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspFilterUnknownTracks")
    @WMSXMLAdvSetting(name = "rtspFilterUnknownTracks", hasDefault = true, defaultBoolean = false, sectionName = "RTSP")
    protected boolean rtspFilterUnknownTracks;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspStreamAudioTrack")
    @WMSXMLAdvSetting(name = "rtspStreamAudioTrack", hasDefault = true, defaultBoolean = true, sectionName = "RTSP")
    protected boolean rtspStreamAudioTrack;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspStreamVideoTrack")
    @WMSXMLAdvSetting(name = "rtspStreamVideoTrack", hasDefault = true, defaultBoolean = true, sectionName = "RTSP")
    protected boolean rtspStreamVideoTrack;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtpDebugSession")
    @WMSXMLAdvSetting(name = "rtpDebugSession", hasDefault = true, defaultBoolean = false, sectionName = "RTSP")
    protected boolean rtpDebugSession;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtpIgnoreProfileLevelId")
    @WMSXMLAdvSetting(name = "rtpIgnoreProfileLevelId", hasDefault = true, defaultBoolean = false, sectionName = "RTSP")
    protected boolean rtpIgnoreProfileLevelId;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtpIgnoreSPropParameterSets")
    @WMSXMLAdvSetting(name = "rtpIgnoreSPropParameterSets", hasDefault = true, defaultBoolean = false, sectionName = "RTSP")
    protected boolean rtpIgnoreSPropParameterSets;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspBindIpAddress")
    @WMSXMLAdvSetting(name = "rtspBindIpAddress", hasDefault = true, defaultString = "", sectionName = "RTSP")
    protected String rtspBindIpAddress;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspRemoveUserInfo")
    @WMSXMLAdvSetting(name = "rtspRemoveUserInfo", hasDefault = true, defaultBoolean = true, sectionName = "RTSP")
    protected boolean rtspRemoveUserInfo;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspSessionTimeout")
    @WMSXMLAdvSetting(name = "rtspSessionTimeout", hasDefault = true, defaultInt = 8000, sectionName = "RTSP")
    protected int rtspSessionTimeout;
    @XStreamOmitField
    @WMSJSONVariable(name = "rtspConnectionTimeout")
    @WMSXMLAdvSetting(name = "rtspConnectionTimeout", hasDefault = true, defaultInt = 8000, sectionName = "RTSP")
    protected int rtspConnectionTimeout;
    /**
     * LiveStreamRepeater section settings.
     */
    @XStreamOmitField
    @WMSJSONVariable(name = "lsrSecureTokenOriginSharedSecret")
    @WMSXMLAdvSetting(name = "lsrSecureTokenOriginSharedSecret", hasDefault = true, defaultString = "", sectionName = "LiveStreamRepeater")
    protected String lsrSecureTokenOriginSharedSecret;
    @XStreamOmitField
    @WMSJSONVariable(name = "lsrCallFCSubscribe")
    @WMSXMLAdvSetting(name = "lsrCallFCSubscribe", hasDefault = true, defaultBoolean = false, sectionName = "LiveStreamRepeater")
    protected boolean lsrCallFCSubscribe;
    @XStreamOmitField
    @WMSJSONVariable(name = "lsrRemoveDefaultAppInstance")
    @WMSXMLAdvSetting(name = "lsrRemoveDefaultAppInstance", hasDefault = true, defaultBoolean = false, sectionName = "LiveStreamRepeater")
    protected boolean lsrRemoveDefaultAppInstance;
    @XStreamOmitField
    @WMSJSONVariable(name = "lsrResetOnStreamNotFound")
    @WMSXMLAdvSetting(name = "lsrResetOnStreamNotFound", hasDefault = true, defaultBoolean = false, sectionName = "LiveStreamRepeater")
    protected boolean lsrResetOnStreamNotFound;
    /**
     * SHOUTcast-Icecast section settings.
     */
    @XStreamOmitField
    @WMSJSONVariable(name = "shoutcastCharacterEncoding")
    @WMSXMLAdvSetting(name = "shoutcastCharacterEncoding", hasDefault = true, defaultString = "8859_1", sectionName = "SHOUTcast-Icecast")
    protected String shoutcastCharacterEncoding;
    @XStreamOmitField
    @WMSJSONVariable(name = "")
    @WMSXMLAdvSetting(name = "", hasDefault = true, defaultInt = 4, sectionName = "SHOUTcast-Icecast")
    protected int shoutcastMP3GroupCount;
    @XStreamOmitField
    @WMSJSONVariable(name = "shoutcastSetTimecodesBasedOnSystemClock")
    @WMSXMLAdvSetting(name = "shoutcastSetTimecodesBasedOnSystemClock", hasDefault = true, defaultBoolean = false, sectionName = "SHOUTcast-Icecast")
    protected boolean shoutcastSetTimecodesBasedOnSystemClock;
    /**
     * Key/value map of the stream file's contents. loadJSON removes each entry it copies into a
     * field, so after a load it holds only the keys this class does not model. saveObjectToFile
     * writes it back in full.
     */
    @XStreamOmitField
    protected TreeMap<String, Object> extraOptions;

    /**
     * No-arg form. It only calls initUrl, so vhostName and streamFile stay null and nothing is
     * added to the string key map.
     */
    public StreamFileConfigAdv() {
        initUrl();
    }

    /**
     * Stores both names as fields and in the string key map, then calls initUrl last, after both
     * keys are registered.
     */
    public StreamFileConfigAdv(String vhostName, String streamFile) {
        this.vhostName = vhostName;
        this.streamFile = streamFile;
        addToStringKeyMap(Utils.replace("", 1088 / 173), vhostName);
        addToStringKeyMap(Severity.endsWith(113 + 64, ""), streamFile);
        initUrl();
    }

    /**
     * After the base setup, replaces pathsForUndocumentedProperties with an empty list, so this
     * resource starts with no such paths.
     */
    protected void subConstructor(boolean verbose) {
        super.subConstructor(verbose);
        super.pathsForUndocumentedProperties = new ArrayList();
    }

    /**
     * After the base init, copies two request values into the string key map. loadJSON,
     * saveObjectToFile and getBaseDir later read them back through getStringVariable.
     */
    protected void doInit() throws ResourceException {
        super.doInit();
        addToStringKeyMapFromRequest(Severity.endsWith(45 + 82, ""));
        addToStringKeyMapFromRequest(Utils.replace("", -59 - 4));
    }

    /**
     * Replaces pathMap with a new three-entry map: the vhost name, that vhost's directory from
     * VHostsConfig.getVHostDir, and one more request variable.
     */
    public void setPathMap() {
        String vhost = this.getStringVariable(Severity.endsWith(43 * 9, ""));
        this.pathMap = new HashMap();
        this.pathMap.put(Severity.endsWith(33 * 61, ""), vhost);
        this.pathMap.put(Severity.endsWith(26 + 23, ""), VHostsConfig.getVHostDir(vhost));
        this.pathMap.put(Utils.replace("", -55 - -14), this.getStringVariable(Severity.endsWith(53 - -40, "")));
    }

    /**
     * Joins the vhost directory from VHostsConfig to a fixed suffix. getFilename appends the file
     * name to this result.
     */
    protected String getBaseDir() {
        String vhost = this.getStringVariable(Utils.replace("", -21 - -44));
        return VHostsConfig.getVHostDir(vhost) + Severity.endsWith(17 * 63, "");
    }

    /**
     * Full path used for loading and saving: the base directory followed by the inherited
     * getXMLFilename() result.
     */
    public String getFilename() {
        return this.getBaseDir() + this.getXMLFilename();
    }

    /**
     * Every file load goes through loadJSON, which handles both the JSON layout and the
     * single-line layout.
     */
    protected boolean loadObjectFromFile(String fullname) {
        return this.loadJSON(fullname);
    }

    /**
     * Returns true only if no exception escapes the try block. A bad number, such as streamTimeout
     * set to "abc", makes parseInt throw. The method then logs a warning and returns false, and
     * fields later in the array are not assigned. extraOptions must be a new TreeMap before
     * loadExtraOptionsFile runs, because the single-line branch puts into it.
     */
    protected boolean loadJSON(String fullname) {
        boolean retb = false;
        this.vhostName = this.getStringVariable(Utils.replace("", 55 * 9));
        this.streamFile = this.getStringVariable(Severity.endsWith(1022 / 161, ""));
        this.extraOptions = new TreeMap();

        try {
            this.loadExtraOptionsFile(fullname);
            Field[] fields;
            int count = (fields = this.getDeclaredFields()).length;

            // Walks every field returned by getDeclaredFields(). Fields without WMSJSONVariable
            // are skipped.
            for(int i = 0; i < count; ++i) {
                String val = null;
                Field field = fields[i];
                WMSJSONVariable annotation;
                if ((annotation = (WMSJSONVariable)field.getAnnotation(WMSJSONVariable.class)) != null) {
                    String name = annotation.name();
                    String fieldName = field.getName();
                    // An empty annotation name falls back to the Java field name as the lookup
                    // key.
                    if (name.isEmpty()) {
                        name = fieldName;
                    }

                    // The value is converted through toString(), then parsed by the field's type.
                    // For example, a JSON number 5000 for streamTimeout becomes "5000", then
                    // setInt(5000). For booleans, Boolean.parseBoolean gives true only for "true"
                    // in any letter case; "yes" or "1" gives false. A field of any other type is
                    // not assigned, but its key is still removed.
                    if (this.extraOptions.containsKey(name)) {
                        val = this.extraOptions.get(name).toString();
                        if (field.getType() == Integer.TYPE) {
                            field.setInt(this, Integer.parseInt(val));
                        } else if (field.getType() == Long.TYPE) {
                            field.setLong(this, Long.parseLong(val));
                        } else if(field.getType() == String.class) {
                            field.set(this,  val);
                        } else if (field.getType() == Boolean.TYPE) {
                            field.setBoolean(this, Boolean.parseBoolean(val));
                        }

                        // Removing the consumed key means only unmodelled keys remain in
                        // extraOptions when the method finishes.
                        this.extraOptions.remove(name);
                    } else {
                        // An annotated field with no entry in the file is recorded by its Java
                        // field name in missingVariables and keeps its current value.
                        this.missingVariables.add(fieldName);
                    }
                }
            }

            // These five checks look for specific keys still left in the map after the field loop.
            // Each one found is copied as a String into uri or one of the MPEG-TS String fields,
            // and then removed from the map.
            if (this.extraOptions.containsKey(Severity.endsWith(1263 / 205, ""))) {
                this.uri = this.extraOptions.get(Severity.endsWith(537 / 154, "")).toString();
                this.extraOptions.remove(Utils.replace("", 51 - -50));
            }

            if (this.extraOptions.containsKey(Severity.endsWith(296 / 88, ""))) {
                this.mpegtsProgramID = this.extraOptions.get(Severity.endsWith(33 * 3, "")).toString();
                this.extraOptions.remove(Severity.endsWith(-34 - 30, ""));
            }

            if (this.extraOptions.containsKey(Utils.replace("", 59 - -29))) {
                this.mpegtsVideoPID = this.extraOptions.get(Severity.endsWith(674 / 110, "")).toString();
                this.extraOptions.remove(Severity.endsWith(49 - 55, ""));
            }

            if (this.extraOptions.containsKey(Utils.replace("", 96 + 98))) {
                this.mpegtsAudioPID = this.extraOptions.get(Utils.replace("", -41 - -6)).toString();
                this.extraOptions.remove(Utils.replace("", 1350 / 232));
            }

            if (this.extraOptions.containsKey(Utils.replace("", 21 * 45))) {
                this.mpegtsAudioLanguage = this.extraOptions.get(Utils.replace("", -46 - -4)).toString();
                this.extraOptions.remove(Utils.replace("", -4 - -39));
            }

            retb = true;
        } catch (Exception e) {
            ConfigBase.log.warn(Severity.endsWith(30 - -12, "") + fullname, e);
        }

        return retb;
    }

    /**
     * Reads only the first line to choose the format. If that line passes the startsWith check,
     * the whole file is parsed again as JSON into a new TreeMap that replaces extraOptions, with
     * unquoted field names allowed. Otherwise the trimmed line is stored under one fixed key. A
     * missing file or an empty first line leaves extraOptions unchanged. All exceptions are logged
     * with the file name and not rethrown.
     */
    private final void loadExtraOptionsFile(String fullname) {
        try {
            File fp = new File(fullname);
            if (fp.exists()) {
                // version becomes the file's last-modified time in milliseconds, as a decimal
                // string. It is set only when the file exists.
                this.version = fp.lastModified() + "";
                FileInputStream fstream = new FileInputStream(fullname);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = br.readLine();
                br.close();
                in.close();
                fstream.close();
                if (line != null) {
                    if (line.trim().startsWith("")) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                        this.extraOptions = (TreeMap)mapper.readValue(new File(fullname), TreeMap.class);
                    } else {
                        this.extraOptions.put(Utils.replace("", 20 - 12), line.trim());
                    }
                }
            }
        } catch (Exception e) {
            ConfigBase.log.warn(Utils.replace("", 23 - -14) + fullname, e);
        }

    }

    /**
     * In trade show mode, nothing is read or written. The method logs a warning and returns
     * success with a fixed message.
     */
    protected WMSResponse saveObjectToFile(String fullname) {
        WMSResponse wmsResponse = new WMSResponse();
        if (inTradeShowMode) {
            ConfigBase.log.warn(Severity.endsWith(432 / 101, "") + fullname + Utils.replace("", -12 - 3));
            wmsResponse.success = true;
            wmsResponse.message = Severity.endsWith(455 / 110, "");
            return wmsResponse;
        } else {
            this.vhostName = this.getStringVariable(Severity.endsWith(831 / 229, ""));
            this.streamFile = this.getStringVariable(Severity.endsWith(192 / 60, ""));
            // The existing file is reloaded into a fresh map before merging. This way, keys the
            // REST caller did not send are written back unchanged, not dropped.
            this.extraOptions = new TreeMap();
            this.loadExtraOptionsFile(fullname);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

            try {
                Iterator iterator = super.advancedSettingsList.iterator();

                // Only documented settings change the map: enabled ones put their value and
                // disabled ones remove their key. Undocumented settings leave the map untouched.
                while(iterator.hasNext()) {
                    AdvancedSetting as = (AdvancedSetting)iterator.next();
                    if (as.documented) {
                        if (as.enabled) {
                            this.extraOptions.put(as.name, as.value);
                        } else {
                            this.extraOptions.remove(as.name);
                        }
                    }
                }

                // If the map holds exactly one entry and it is the single-line key, its value is
                // written as plain text, overwriting the file. This matches the non-JSON branch of
                // loadExtraOptionsFile, so such a file keeps its one-line form.
                if (this.extraOptions.containsKey(Utils.replace("", 113 - 21)) && this.extraOptions.size() == 1) {
                    BufferedWriter out = new BufferedWriter(new FileWriter(new File(fullname), false));
                    out.write(this.extraOptions.get(Severity.endsWith(10 + 25, "")).toString());
                    out.close();
                } else {
                    // Otherwise the map is written as indented JSON with unquoted field names, in
                    // descending key order from descendingMap().
                    mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
                    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
                    mapper.writeValue(new File(fullname), this.extraOptions.descendingMap());
                }
            } catch (Exception e) {
                // Write failures are only logged; no exception reaches the caller.
                ConfigBase.log.warn(Severity.endsWith(21 * 21, "") + fullname, e);
            }

            // success is set after the try block, so it does not depend on whether the write above
            // threw.
            wmsResponse.success = true;
            return wmsResponse;
        }
    }

    /**
     * Adds nothing to the inherited behaviour; it passes the flag straight to the base class.
     */
    public void initAdvancedSettings(boolean original) {
        super.initAdvancedSettings(original);
    }

    /**
     * Client-side fetch. It puts the vhost and stream file names into a placeholder map, builds
     * the resource URL with getUrl for this class, and reads the object through the generic
     * getObjectFromREST.
     */
    public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamFile, WMSClientSecurity security) {
        HashMap alopts = new HashMap();
        alopts.put(Utils.replace("", 96 + 86), vhostName);
        alopts.put(Severity.endsWith(41 * 23, ""), streamFile);
        String url = getUrl(alopts, StreamFileConfigAdv.class);
        return (StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, security);
    }

    /**
     * Same as the three-argument form, except that a non-null, non-empty resource is appended to
     * the URL. A null or empty resource gives the same URL as the other overload.
     */
    public static StreamFileConfigAdv getObjectFromREST(String vhostName, String streamFile, String resource, WMSClientSecurity security) {
        HashMap alopts = new HashMap();
        alopts.put(Severity.endsWith(121 - 36, ""), vhostName);
        alopts.put(Utils.replace("", 63 - -31), streamFile);
        String url = getUrl(alopts, StreamFileConfigAdv.class);
        if (resource != null && !resource.isEmpty()) {
            url = url + "" + resource;
        }

        return (StreamFileConfigAdv)getObjectFromREST(url, StreamFileConfigAdv.class, security);
    }
}
