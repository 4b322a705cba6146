/*
 * Handles a client's connect command by reading the invoke id and a property object from the
 * request parameters, copying recognised properties onto the Client, and splitting one property
 * string into application name, instance name and query string. Under the virtual host's
 * application write lock it looks up the application, binds the client to an instance and asks the
 * instance's connection counter whether to admit it, after which module handlers get onConnect and
 * may still refuse. Replies are queued on the client's ResponseFunctions in order: raw bytes, then
 * an AMF0 reply object (success, or a 404, 413, 302 or 401 refusal), then an optional close
 * message. Byte arrays derived from lc and keys held in MediaStreamBase.sinfo are compared at two
 * points, and a mismatch ends the process through System.exit. Nested classes hold static tables
 * that the small accessor methods read.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so nothing here is tied to one connection; per-connection state lives in
 * the Client and the local variables of connect.
 */
public class ModuleConnect extends ModuleBase {

    public static final String LIVEREPEATERSWFURL = "";
    /**
     * When true, an accepted connection's reply gets a second body at index 2 carrying a version
     * string and two numeric fields. Because the field is public, static and not final, a change
     * affects every later connect in the JVM.
     */
    public static boolean sendCapabilities = true;
    /**
     * When true, the accepted reply object gets a mixed array that holds versionString. Like
     * sendCapabilities, this is one JVM-wide switch that every connection reads.
     */
    public static boolean sendVersionArray = true;

    /**
     * The shown methods only read this array: connect and verifyKeyBytes copy it into local
     * buffers before any XOR. Its length sets the loop bounds of every key comparison, and the cc
     * arrays checked against it must be at least that long.
     */
    public static final byte[] lc = {};
    /**
     * Holds the same array reference as lc, not a copy, so a write through either name is visible
     * through the other and to both key checks.
     */
    public static final byte[] keyBytes = lc;
    public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Returns row i of IntTable2_2.tables by reference, so a caller that writes into it changes
     * the shared table. An i outside the row count throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int i) {
        return IntTable2_2.tables[i];
    }

    /**
     * Hands out the KeyTable.k array itself. Element writes by a caller are seen by every later
     * caller, and the first call triggers KeyTable's static initialisation.
     */
    public static String[] getK2() {
        return KeyTable.k;
    }

    /**
     * Plain index into StringTable.stringValues. The first call to this or getNS runs that class's
     * initialiser, and an out-of-range i throws.
     */
    public static String getN(int i) {
        return StringTable.stringValues[i];
    }

    /**
     * Shifts the index by 26 before delegating, so getNS(0) returns the same string as getN(26)
     * and getNS(3) the same as getN(29).
     */
    public static String getNS(int i) {
        return getN(i + 26);
    }

    /**
     * Indexes KeyTable.p the same way getK2 exposes KeyTable.k. Both arrays are built in a single
     * KeyTable initialisation.
     */
    public static String getP2(int i) {
        return KeyTable.p[i];
    }

    /**
     * Writes a non-negative int as one to four big-endian 7-bit groups; every byte but the last
     * has 0x80 set. Negative values fall through both outer branches and write nothing. Any
     * exception from the stream is swallowed, so callers cannot tell a failed write from a
     * successful one.
     */
    static public void serializeInt(DataOutputStream dos, int value) {
        try {
            // Zero gets its own branch and writes a single 0 byte; values 1 to 127 also take one
            // byte, through the final else.
            if (value == 0) {
                dos.write(0);
            } else if (value > 0) {
                // Four bytes above 2097151 (2^21 - 1). The shift left by 3 lines up the top group
                // with bits 24 to 30, and each later shift right by 1 brings the next group down,
                // so the bytes carry value>>21, value>>14, value>>7 and value & 0x7f. Four groups
                // hold 28 bits, so any bits above those are shifted out by the first left shift.
                if (value > 2097151) {
                    value <<= 3;
                    dos.write((int) ((value >> 24) & 0x7f | 0x80));
                    value >>= 1;
                    dos.write((int) ((value >> 16) & 0x7f | 0x80));
                    value >>= 1;
                    dos.write((int) ((value >> 8) & 0x7f | 0x80));
                    value >>= 1;
                    dos.write((int) (value & 0x7f));
                } else if (value > 16383) {
                    value <<= 2;
                    dos.write((int) ((value >> 16) & 0x7f | 0x80));
                    value >>= 1;
                    dos.write((int) ((value >> 8) & 0x7f | 0x80));
                    value >>= 1;
                    dos.write((int) (value & 0x7f));

                } else if (value > 127) {
                    value <<= 1;
                    dos.write((int) ((value >> 8) & 0x7f | 0x80));
                    value >>= 1;
                    dos.write((int) (value & 0x7f));
                } else {
                    // Values 1 to 127 fit in one group, so the byte goes out without the
                    // continuation bit.
                    dos.write((int) (value & 0x7f));
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs the whole connect handshake. It parses params, resolves and locks the application, runs
     * the key checks, queues the reply messages in order on respFuncs, and registers the result
     * with the connection counter. It returns nothing; all output goes through clientRTMP and the
     * ResponseFunctions list.
     */
    public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
        // The cast requires the concrete Client class, because the handshake uses its chunk size,
        // response list and accept flags.
        Client clientRTMP = (Client) client;
        ResponseFunctions respFuncs = clientRTMP.getRespFunctions();
        // Parameter 1 must hold a Double. Another type throws ClassCastException, and null throws
        // NullPointerException. The id is echoed in the reply so the client can match it to its
        // request.
        double invokeId = ((Double) params.get(1).getValue()).doubleValue();

        IApplication appInstancePool = null;
        IApplicationInstance appInstance = null;
        boolean acceptConnection = true;

        String appName = "";
        String instanceName = "";

        // Starts from the client's current send chunk size. The size can later be changed by a
        // property, then raised to the 4096 floor.
        int sendChunkSize = clientRTMP.getSendChunkSize();

        // Default client type, compared at 442 when building the accept reply. It is replaced only
        // when the matching property is present.
        String clientType = Base64.lastIndexOf(219 / 43, "");
        // With fewer than three params, all property parsing is skipped, and appName and
        // instanceName stay empty. The lookup and lock below sit inside this block, so no
        // application is found and the refusal path returns 404.
        if (params.size() >= 3) {
            // The cast to AMFDataObj happens before the type test, so a third parameter of another
            // class throws here. The getType() check at 118 only filters AMFDataObj values.
            AMFDataObj props = (AMFDataObj) params.get(2);
            if (props.getType() == 3) {
                // Virtual host listeners are told about the connect before any property is read or
                // the client is changed.
                VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
                String appInstanceStr = Base64.lastIndexOf(946 / 245, "");
                // When the key is present, its value must be a String or the cast throws. The
                // string replaces the default instance path that is split below.
                if (props.containsKey(Base64.lastIndexOf(31 * 17, ""))) {
                    appInstanceStr = (String) props.get(JSON.indexOf("", 61 * 9)).getValue();
                }
                // Either of two keys enables the version lookup. The first lookup result (fvObj)
                // wins over the second when both are present, and a null version leaves the
                // client's existing value unchanged.
                if (props.containsKey(JSON.indexOf("", 15 + 45)) || props.containsKey(JSON.indexOf("", 41 * 45))) {
                    String flashVer = null;
                    AMFData fvObj = props.get(Base64.lastIndexOf(422 / 127, ""));
                    AMFData flashverObj = props.get(JSON.indexOf("", 652 / 106));

                    if (fvObj != null)
                        flashVer = (String) fvObj.getValue();
                    else if (flashverObj != null)
                        flashVer = (String) flashverObj.getValue();
                    if (flashVer != null)
                        clientRTMP.setFlashVer(flashVer);
                }

                // The host value is cut at the first occurrence of the separator, when one is
                // found, and the rest is dropped before being stored with setUri.
                if (props.containsKey(Base64.lastIndexOf(9 * 39, ""))) {
                    String host = (String) props.get(JSON.indexOf("", 10 + 125)).getValue();
                    int extraPos = host.indexOf("");
                    if (extraPos >= 0) {
                        host = host.substring(0, extraPos);
                    }
                    clientRTMP.setUri(host);
                }

                // The value both updates clientType, used later at 442, and is stored as the
                // referrer that the allowed-domain check at 315 tests. A null value is swapped for
                // a fixed fallback string so setReferrer never receives null.
                if (props.containsKey(JSON.indexOf("", 49 - -63))) {
                    clientType = (String) props.get(JSON.indexOf("", 18 - -21)).getValue();
                    if (clientType == null)
                        clientType = JSON.indexOf("", -59 - 39);
                    clientRTMP.setReferrer(clientType);
                }

                // As with the referrer, a null value becomes a fixed string, so setPageUrl always
                // gets a non-null argument.
                if (props.containsKey(JSON.indexOf("", -21 - 56))) {
                    String swfURL = (String) props.get(Base64.lastIndexOf(8 - 20, "")).getValue();
                    if (swfURL == null)
                        swfURL = JSON.indexOf("", 26 - -2);
                    clientRTMP.setPageUrl(swfURL);
                }

                // A null value causes a NullPointerException in doubleValue(), which is logged
                // while objEnc stays 0.0. The value is then rounded, so 3.0 stores 3 and 0.4
                // stores 0.
                if (props.containsKey(JSON.indexOf("", -10 - -26))) {
                    Double objEncDouble = (Double) props.get(Base64.lastIndexOf(35 * 43, "")).getValue();
                    double objEnc = 0.0;
                    try {
                        objEnc = objEncDouble.doubleValue();
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(7 * 51, "") + objEncDouble + JSON.indexOf("", 535 / 175), e);
                    }
                    clientRTMP.setObjectEncoding((int) Math.round(objEnc));
                }

                // The capability flags default to 0. A missing key, a null value or a non-Double
                // value all leave 0, and the flags are stored in every case, including when the
                // key is absent.
                int repeaterType = 0;
                if (props.containsKey(Base64.lastIndexOf(9 * 55, ""))) {
                    try {
                        repeaterType = ((Double) props.get(Base64.lastIndexOf(61 * 61, "")).getValue()).intValue();
                    } catch (Exception e) {
                        repeaterType = 0;
                    }
                }

                // save flags sent from client
                clientRTMP.setLiveRepeaterCapabilities(repeaterType);

                // When the separator occurs at position q, queryStr takes the characters after q
                // and appInstanceStr keeps those before it. This must run before the split, so the
                // query text cannot become an extra path segment.
                String queryStr = "";
                int qPos = appInstanceStr.indexOf("");
                if (qPos >= 0) {
                    queryStr = appInstanceStr.substring(qPos + 1);
                    appInstanceStr = appInstanceStr.substring(0, qPos);
                }

                // split always yields at least one element, so index 0 is safe. appName is that
                // first segment trimmed, and instanceName is the second segment or empty when
                // there is only one.
                String[] appInstanceArray = appInstanceStr.split("");
                appName = appInstanceArray[0].trim();
                instanceName = appInstanceArray.length > 1 ? appInstanceArray[1].trim() : "";

                // Segments after the second become the query string only when no explicit query
                // was cut off above. Blank segments are skipped, and the joiner is added only
                // between non-empty parts.
                if (appInstanceArray.length > 2 && queryStr.length() == 0) {
                    for (int i = 2; i < appInstanceArray.length; i++) {
                        String queryPart = appInstanceArray[i].trim();
                        if (queryPart.length() > 0) {
                            if (queryStr.length() > 0)
                                queryStr += "";
                            queryStr += queryPart;
                        }
                    }
                }
                WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf(27 * 23, "") + queryStr);
                // Stored even when empty, so the client always carries the query of the current
                // connect.
                clientRTMP.setQueryStr(queryStr);
                // Stays null unless the application lookup succeeds inside the lock. The key
                // comparison at 232 uses that null value to skip itself.
                byte[] cc = null;

                // Set the local variable based on the existing global data, do
                // not add it to the global data, this value is specific to this connection instance
                byte[] bSinfo = new byte[lc.length];
                System.arraycopy(lc, 0, bSinfo, 0, lc.length);
                // Lookup, instance binding, client init and the counter check run as one unit
                // under the write lock, so concurrent connects cannot interleave between checking
                // the counter and binding. The finally block releases the lock even when a step
                // throws.
                WMSReadWriteLock appPoolLock = vhost.getApplicationLock();
                appPoolLock.writeLock().lock();
                try {
                    appInstancePool = vhost.getApplication(appName);
                    if (appInstancePool != null) {
                        cc = bSinfo;
                        appInstance = appInstancePool.getAppInstance(instanceName);
                        clientRTMP.init(appInstance);

                        // validate the new connection against the connection counter
                        acceptConnection = appInstance.getConnectionCounter().validateNewConnection(clientRTMP.getConnectionHolder(), bSinfo);
                    } else {
                        WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(107 - 11, "") + appName + JSON.indexOf("", 21 + 123));
                    }
                } catch (Exception e) {
                    // Exceptions are logged and not rethrown, so the handshake goes on with
                    // whatever appInstancePool and appInstance were set before the failure.
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(36 - -39, ""), e);
                } finally {
                    appPoolLock.writeLock().unlock();
                }

                // Runs only when the application was found. Each byte of a fresh copy of lc is
                // XORed with four key bytes (b2 at offset 3, b1 at 8, b2 at 2, b1 at 1) and must
                // equal the matching byte of cc as left by the counter. At i = 0 the bytes used
                // are b2[3 % n2], b1[8 % n1], b2[2 % n2] and b1[1 % n1].
                if (cc != null) {
                    byte[] gbSinfo = new byte[lc.length];
                    System.arraycopy(lc, 0, gbSinfo, 0, lc.length);
                    // Both values must be BigInteger entries in MediaStreamBase.sinfo. A missing
                    // entry makes toByteArray throw NullPointerException, which nothing here
                    // catches.
                    BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(121 + 93, ""));
                    BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.indexOf("", -44 - 37));
                    // toByteArray always returns at least one byte, so the modulo indexing below
                    // never divides by zero.
                    byte[] b1 = key1.toByteArray();
                    byte[] b2 = key2.toByteArray();

                    for (int i = 0; i < lc.length; i++) {
                        gbSinfo[i] ^= b2[(i + 3) % b2.length];
                        gbSinfo[i] ^= b1[(i + 8) % b1.length];
                        gbSinfo[i] ^= b2[(i + 2) % b2.length];
                        gbSinfo[i] ^= b1[(i + 1) % b1.length];

                        // The comparison runs byte by byte, so the first differing index stops the
                        // loop.
                        if (gbSinfo[i] != cc[i]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(103 + 21, "") + cc[i] + "" + gbSinfo[i]);
                            // Exits the whole JVM with status 1, ending every connection, not only
                            // this one.
                            System.exit(1);
                        }
                    }
                }

                // connect must run on a VHostWorkerThread, or this cast throws ClassCastException.
                // The worker's context is cleared before the properties are copied.
                VHostWorkerThread vhostWorkerThread = (VHostWorkerThread) Thread.currentThread();
                vhostWorkerThread.clearContext();

                // Each connect property whose value has type 0, 1, 2 or 5 is stored on the client
                // under a fixed prefix plus its key. Values of other types are only logged, and
                // null values are skipped entirely.
                WMSProperties props2 = clientRTMP.getProperties();
                for (String propKey : (List<String>) props.getKeys()) {
                    AMFData data = props.get(propKey);
                    if (data == null)
                        continue;

                    switch (data.getType()) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            AMFDataItem item = (AMFDataItem) data;
                            // The raw value goes in unchanged under the prefixed name, so later
                            // code can read any scalar the client sent.
                            props2.setProperty(JSON.indexOf("", 1313 / 222) + propKey, item.getValue());
                            // The key match ignores case. The value is read through intValue(), so
                            // a fractional number is converted before the range test.
                            if (propKey.equalsIgnoreCase(JSON.indexOf("", 111 + 11))) {
                                int tmpSendChunkSize = item.intValue();
                                // Accepts 0 to 8388607 (2^23 - 1). A value of 70000 is applied at
                                // once, while 9000000 or -1 is ignored and the earlier size stays.
                                if (tmpSendChunkSize >= 0 && tmpSendChunkSize <= 8388607) {
                                    sendChunkSize = tmpSendChunkSize;
                                    clientRTMP.setSendChunkSize(sendChunkSize);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf(829 / 184, "") + sendChunkSize);
                                }
                            }
                            break;
                    }
                    // Logs every key, including those of types not copied above.
                    getLogger().debug(JSON.indexOf("", 3 * 63) + propKey + "" + props.get(propKey));
                }
            }
            // Logged with status 100 whenever three or more params arrived, even if the third was
            // not an object of type 3.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf(-4 - 36, ""), "", 100, clientRTMP.getIp());

        }

        // Set at least 4k chunk size for matching flash versions
        if (clientRTMP.testFlashVersion(new int[] {
        })
                >= 0) {
            // When the client's version test returns 0 or more, a chunk size below 4096 is raised.
            // For example 1024 becomes 4096, while 8192 is left alone. The new size is written
            // back only when it changed.
            if (sendChunkSize < 4096) {
                sendChunkSize = 4096;
                clientRTMP.setSendChunkSize(sendChunkSize);
            }
        }

        // These raw bytes are queued before the reply object, so they always reach the client
        // first on both accept and refusal.
        byte[] bufC1 = {
        };
        ResponseFunction funcC1 = new ResponseFunction(clientRTMP);
        funcC1.addBytes(bufC1);
        respFuncs.add(funcC1);

        // Set the local variable based on the existing global data, do
        // not add it to the global data, this value is specific to this connection instance
        byte[] bSinfo = new byte[lc.length];
        // A second per-connection buffer, separate from the one scoped inside the property block.
        // Each byte is XORed with the sinfo key's bytes at offset 11, and the result goes to the
        // counter's accept or reject call and then to verifyKeyBytes.
        System.arraycopy(lc, 0, bSinfo, 0, lc.length);

        // This sinfo entry must exist as a BigInteger, and toByteArray's non-empty result keeps i
        // + 11 modulo its length valid.
        BigInteger sinfoKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(360 / 59, ""));
        byte[] b3 = sinfoKey.toByteArray();
        for (int i = 0; i < bSinfo.length; i++) {
            bSinfo[i] = (byte) (bSinfo[i] ^ b3[(i + 11) % b3.length]);
        }

        // Module handlers run only when both the pool and the instance are known. mfconn therefore
        // stays null on the 404 path, which never uses it.
        ModuleFunctions mfconn = null;
        if (appInstance != null && appInstancePool != null) {
            // When the instance lists allowed domains, the referrer and IP check replaces the
            // client's accept flag, so a disallowed referrer leads to a 401 unless a redirect is
            // flagged.
            String domains[] = appInstance.getAllowDomains();
            if (domains != null)
                clientRTMP.setAcceptConnection(SecurityUtils.checkReferrer(clientRTMP.getReferrer(), clientRTMP.getIp(), domains));
            mfconn = appInstance.getModFunctions();
            // onConnect runs before the accept decision below, so a handler can still refuse the
            // client or set the description, result objects and attributes that the reply reads.
            mfconn.onConnect(clientRTMP, function, params);

        }

        String versionString = Base64.lastIndexOf(1104 / 231, "");
        // Refuses when the counter said no, the client or a handler turned the connection down, or
        // no application was found.
        if (!acceptConnection || !clientRTMP.isAcceptConnection() || appInstancePool == null) {
            // Order sets the code: a missing application gives 404, then a counter refusal gives
            // 413, then a redirect flag gives 302, and anything else stays 401. An application
            // that was found, with the counter accepting but a handler refusing with the redirect
            // flag, yields 302.
            int connectionStatus = 401; // unauthorized
            if (appInstancePool == null)
                connectionStatus = 404; // not found
            else if (!acceptConnection)
                connectionStatus = 413; // request entity too large
            else if (clientRTMP.isAcceptConnectionExIsRedirect())
                connectionStatus = 302; // redirected
            // The log line carries the chosen status and the client IP, matching the 100 and 200
            // lines on the other paths.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf(61 - -20, ""), "", connectionStatus, clientRTMP.getIp());

            // The reply is forced to AMF0 whatever object encoding the client asked for, and it
            // carries invokeId so the client can pair it with its request.
            ResponseFunction func = new ResponseFunction(clientRTMP);
            func.setForceAMF0(true);
            func.createDefaultMessage(JSON.indexOf("", 25 - -63), invokeId);

            // fill response object with required fields
            AMFDataObj outObj = new AMFDataObj();
            // Two fixed fields are always present. The description is then picked in order: the
            // client's own description, a not-found text naming appName, a counter text, or a
            // generic text.
            outObj.put(JSON.indexOf("", -35 - -45), new AMFDataItem(JSON.indexOf("", -20 - -29)));
            outObj.put(JSON.indexOf("", 347 / 89), new AMFDataItem(JSON.indexOf("", 1245 / 180)));

            // setup description string of response
            if (clientRTMP.getAcceptConnectionDescription() != null)
                outObj.put(JSON.indexOf("", -22 - -50), new AMFDataItem(clientRTMP.getAcceptConnectionDescription()));
            else if (appInstancePool == null)
                outObj.put(JSON.indexOf("", 44 - 46), new AMFDataItem(Base64.lastIndexOf(407 / 74, "") + appName + JSON.indexOf("", 35 + 16)));
            else if (!acceptConnection)
                outObj.put(Base64.lastIndexOf(1375 / 236, ""), new AMFDataItem(Base64.lastIndexOf(45 + 78, "")));
            else
                outObj.put(Base64.lastIndexOf(-29 - 17, ""), new AMFDataItem(Base64.lastIndexOf(21 * 51, "")));

            // Objects set by handlers are attached only when present, with the same two checks as
            // on the accept path.
            if (clientRTMP.getAcceptConnectionObj() != null)
                outObj.put(JSON.indexOf("", -14 - 34), clientRTMP.getAcceptConnectionObj());
            if (clientRTMP.getAcceptConnectionExObj() != null)
                outObj.put(Base64.lastIndexOf(72 + 100, ""), clientRTMP.getAcceptConnectionExObj());

            // On refusal the encoding field is added only when positive, while the accept path at
            // 440 always adds it.
            if (clientRTMP.getObjectEncoding() > 0) {
                outObj.put(Base64.lastIndexOf(3 * 61, ""), new AMFDataItem(clientRTMP.getObjectEncoding()));
            }

            // The client id is sent as a double here, while the accept path passes it without that
            // cast.
            outObj.put(JSON.indexOf("", 894 / 135), new AMFDataItem((double) clientRTMP.getClientId()));

            // Handler-supplied attributes are copied last, and entries with a null key or value
            // are skipped. The raw Map is cast, so a non-AMFData value throws ClassCastException.
            Map attributes = clientRTMP.getAcceptConnectionAttributes();
            for (String key : (Set<String>) attributes.keySet()) {
                AMFData value = (AMFData) attributes.get(key);
                if (key == null || value == null)
                    continue;
                outObj.put(key, value);
            }

            // add response object to response message
            func.addBody(outObj);

            // add response to response functions list
            respFuncs.add(func);

            // When the client is set to close on refusal, an extra raw-bytes message is queued
            // after the refusal reply.
            if (clientRTMP.isSendCloseOnRejectConnection()) {
                // send a close message on reject
                byte[] outMessage = {
                };
                ResponseFunction func2 = new ResponseFunction(clientRTMP);
                func2.addBytes(outMessage);

                // add response to response functions list
                respFuncs.add(func2);
            }

            // Only a known application's counter records the refusal. The flag passes 1 when the
            // refusal came from somewhere other than the counter and 0 when the counter itself
            // said no. Handlers and instance listeners are told after the lock is released.
            if (appInstancePool != null) {
                WMSReadWriteLock appPoolLock = vhost.getApplicationLock();
                appPoolLock.writeLock().lock();
                try {
                    // register the rejected connection with the connection counter
                    appInstance.getConnectionCounter().rejectConnection(clientRTMP.getConnectionHolder(), acceptConnection ? 1 : 0, bSinfo);
                } catch (Exception e) {
                    // A counter failure is only logged, so onConnectReject and notifyClientReject
                    // still run.
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(-47 - -39, ""), e);
                } finally {
                    appPoolLock.writeLock().unlock();
                }
                mfconn.onConnectReject(clientRTMP);
                ((ApplicationInstance) appInstance).notifyClientReject(clientRTMP);
            }
        } else {
            // The client is marked connected before the reply is built or the counter records the
            // acceptance.
            clientRTMP.setIsConnected(true);

            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.indexOf("", 13 * 9), "", 200, clientRTMP.getIp());
            ResponseFunction func = new ResponseFunction(clientRTMP);
            func.setForceAMF0(true);
            // As on the refusal path, the reply is forced to AMF0 and tied to invokeId.
            func.createDefaultMessage(JSON.indexOf("", 257 / 79), invokeId);

            // The encoding is read once and always written into the reply at 440, even when it is
            // 0.
            int oe = (int) clientRTMP.getObjectEncoding();

            // fill response object with required fields
            AMFDataObj outObj = new AMFDataObj();
            // Two fixed fields open the reply, followed by the client's description or a default
            // text.
            outObj.put(JSON.indexOf("", 26 - 40), new AMFDataItem(JSON.indexOf("", 35 * 53)));
            outObj.put(Base64.lastIndexOf(838 / 154, ""), new AMFDataItem(JSON.indexOf("", 99 - 24)));

            // setup description string of response
            if (clientRTMP.getAcceptConnectionDescription() != null)
                outObj.put(JSON.indexOf("", 36 + 58), new AMFDataItem(clientRTMP.getAcceptConnectionDescription()));
            else
                outObj.put(JSON.indexOf("", 31 * 41), new AMFDataItem(JSON.indexOf("", 1004 / 220)));

            // The version array holds versionString under a single key and is added only while
            // sendVersionArray is true.
            if (sendVersionArray) {
                AMFDataMixedArray versionObj = new AMFDataMixedArray();
                versionObj.put(Base64.lastIndexOf(31 * 43, ""), new AMFDataItem(versionString));
                outObj.put(JSON.indexOf("", 30 - 27), versionObj);
            }

            // The client id is written before handler objects and attributes, so an attribute with
            // the same key is applied after it.
            outObj.put(Base64.lastIndexOf(17 * 55, ""), new AMFDataItem(clientRTMP.getClientId()));

            if (clientRTMP.getAcceptConnectionObj() != null) {
                outObj.put(Base64.lastIndexOf(619 / 196, ""), clientRTMP.getAcceptConnectionObj());
            }

            if (clientRTMP.getAcceptConnectionExObj() != null) {
                outObj.put(Base64.lastIndexOf(123 - 121, ""), clientRTMP.getAcceptConnectionExObj());
            }

            outObj.put(Base64.lastIndexOf(104 - 35, ""), new AMFDataItem(oe));

            // A field set to 1 is added only when clientType, taken from the default or from the
            // connect property, equals one particular string.
            if (clientType.equals(Base64.lastIndexOf(1208 / 207, ""))) {
                outObj.put(Base64.lastIndexOf(29 * 23, ""), new AMFDataItem(1));
            }

            // Same attribute copy as on the refusal path: null keys and values are skipped, and
            // values must be AMFData.
            Map attributes = clientRTMP.getAcceptConnectionAttributes();
            for (String key : (Set<String>) attributes.keySet()) {
                AMFData value = (AMFData) attributes.get(key);
                if (key == null || value == null)
                    continue;
                outObj.put(key, value);
            }

            // add response object to response message
            func.addBody(outObj);

            // The capabilities object becomes body index 2 of the same reply. It holds the version
            // string behind a fixed prefix and the numbers 31.0 and 1.0.
            if (sendCapabilities) {
                AMFDataObj outObj2 = new AMFDataObj();
                outObj2.put(JSON.indexOf("", 126 - 5), new AMFDataItem(Base64.lastIndexOf(47 - 15, "") + versionString));
                outObj2.put(Base64.lastIndexOf(37 * 3, ""), new AMFDataItem(31.0));
                outObj2.put(Base64.lastIndexOf(55 + 2, ""), new AMFDataItem(1.0));
                // setBody(2, ...) puts the object at body slot 2, next to the body added by
                // addBody.
                func.setBody(2, outObj2);
            }

            // add response to response functions list
            respFuncs.add(func);

            // As on refusal, the counter update runs under the application write lock, and a
            // failure is only logged. onConnectAccept and notifyClientAccept follow after the
            // unlock.
            if (appInstancePool != null) {
                WMSReadWriteLock appPoolLock = vhost.getApplicationLock();
                appPoolLock.writeLock().lock();
                try {
                    // register the accepted connection with the connection counter
                    appInstance.getConnectionCounter().acceptConnection(clientRTMP.getConnectionHolder(), bSinfo);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(363 / 121, ""), e);
                } finally {
                    appPoolLock.writeLock().unlock();
                }
                mfconn.onConnectAccept(clientRTMP);
                ((ApplicationInstance) appInstance).notifyClientAccept(clientRTMP);
            }

        }

        // The second key check runs only when an application was found, on the buffer the counter
        // call has just received.
        if (appInstancePool != null)
            verifyKeyBytes(bSinfo);

        return;
    }

    /**
     * Rebuilds the expected bytes from lc: first XOR with firstKey's bytes at offset 11, then with
     * secondKey's bytes at offset 8, and requires each to equal cc. cc must be at least lc.length
     * long or indexing throws. At i = 5 the bytes used are b3[16 % n3] and b4[13 % n4].
     */
    private static void verifyKeyBytes(byte[] cc) {
        byte[] bSinfo = new byte[lc.length];
        System.arraycopy(lc, 0, bSinfo, 0, lc.length);

        // Both entries must exist in MediaStreamBase.sinfo as BigInteger, or the cast or
        // toByteArray throws before any comparison.
        BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(96 + 94, ""));
        BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.indexOf("", 35 * 35));
        byte[] b3 = firstKey.toByteArray();
        byte[] b4 = secondKey.toByteArray();

        for (int i = 0; i < lc.length; i++) {
            // tmp, afterFirstKey and afterSecondKey hold the byte before and after each XOR. They
            // are used only in the error message.
            byte tmp = bSinfo[i];
            bSinfo[i] = (byte) (bSinfo[i] ^ b3[(i + 11) % b3.length]);
            byte afterFirstKey = bSinfo[i];
            bSinfo[i] = (byte) (bSinfo[i] ^ b4[(i + 8) % b4.length]);
            byte afterSecondKey = bSinfo[i];
            // The first differing byte logs its index, both bytes, the intermediate values and all
            // array lengths, then stops the JVM with status 1.
            if (cc[i] != bSinfo[i]) {
                WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 55 * 25) + i + Base64.lastIndexOf(127 + 86, "") + cc[i] + Base64.lastIndexOf(912 / 190, "") + bSinfo[i] + Base64.lastIndexOf(567 / 146, "") + tmp + "" + afterFirstKey + "" + afterSecondKey + "" + Base64.lastIndexOf(41 * 15, "") + b3.length + "" + b4.length + Base64.lastIndexOf(1199 / 225, "") + cc.length + "" + lc.length + "" + bSinfo.length + "");
                System.exit(1);
            }
        }
    }

    /**
     * Fifty int arrays plus the two-dimensional tables array. getS2 reads only tables, so the
     * tableN fields are reached only through the rows tables lists.
     */
    static final class IntTable2_2 {

        static int[] table0 = {
        };
        static int[] table1 = {
        };
        static int[] table2 = {
        };
        static int[] table3 = {
        };
        static int[] table4 = {
        };
        static int[] table5 = {
        };
        static int[] table6 = {
        };
        static int[] table7 = {
        };
        static int[] table8 = {
        };
        static int[] table9 = {
        };
        static int[] table10 = {
        };
        static int[] table11 = {
        };
        static int[] table12 = {
        };
        static int[] table13 = {
        };
        static int[] table14 = {
        };
        static int[] table15 = {
        };
        static int[] table16 = {
        };
        static int[] table17 = {
        };
        static int[] table18 = {
        };
        static int[] table19 = {
        };
        static int[] table20 = {
        };
        static int[] table21 = {
        };
        static int[] table22 = {
        };
        static int[] table23 = {
        };
        static int[] table24 = {
        };
        static int[] table25 = {
        };
        static int[] table26 = {
        };
        static int[] table27 = {
        };
        static int[] table28 = {
        };
        static int[] table29 = {
        };
        static int[] table30 = {
        };
        static int[] table31 = {
        };
        static int[] table32 = {
        };
        static int[] table33 = {
        };
        static int[] table34 = {
        };
        static int[] table35 = {
        };
        static int[] table36 = {
        };
        static int[] table37 = {
        };
        static int[] table38 = {
        };
        static int[] table39 = {
        };
        static int[] table40 = {
        };
        static int[] table41 = {
        };
        static int[] table42 = {
        };
        static int[] table43 = {
        };
        static int[] table44 = {
        };
        static int[] table45 = {
        };
        static int[] table46 = {
        };
        static int[] table47 = {
        };
        static int[] table48 = {
        };
        static int[] table49 = {
        };
        /**
         * The row array behind getS2. Its length, not the number of tableN fields, limits the
         * valid index.
         */
        static int[][] tables = {
        };
    }

    /**
     * Both string arrays are filled by Base64.lastIndexOf and JSON.indexOf calls when the class is
     * first used. An exception there surfaces as ExceptionInInitializerError at the first getK2 or
     * getP2 call.
     */
    static final class KeyTable {

        /**
         * Returned whole by getK2, so callers share this array and its order.
         */
        static String[] k = {
                Base64.lastIndexOf(-5 - 53, ""),
                Base64.lastIndexOf(25 * 35, ""),
                Base64.lastIndexOf(529 / 147, ""),
                Base64.lastIndexOf(19 + 15, ""),
                JSON.indexOf("", 37 * 5),
                Base64.lastIndexOf(443 / 88, ""),
                Base64.lastIndexOf(520 / 105, ""),
                Base64.lastIndexOf(10 - -20, ""),
                Base64.lastIndexOf(9 + 25, ""),
                JSON.indexOf("", 20 + 60),
                JSON.indexOf("", 793 / 208),
                Base64.lastIndexOf(1309 / 212, ""),
                JSON.indexOf("", 1460 / 226),
                JSON.indexOf("", 432 / 73),
                JSON.indexOf("", 53 * 5),
                Base64.lastIndexOf(83 - 40, ""),
                Base64.lastIndexOf(91 - 7, ""),
                JSON.indexOf("", 18 + 124),
                JSON.indexOf("", 779 / 120),
                Base64.lastIndexOf(-28 - -25, ""),
                JSON.indexOf("", 112 + 42),
                Base64.lastIndexOf(565 / 99, ""),
                Base64.lastIndexOf(55 * 55, ""),
                JSON.indexOf("", -46 - 3),
                Base64.lastIndexOf(296 / 54, ""),
                JSON.indexOf("", 15 * 55),
                Base64.lastIndexOf(90 + 97, ""),
                JSON.indexOf("", 1077 / 193),
                Base64.lastIndexOf(-6 - 23, ""),
                Base64.lastIndexOf(302 / 81, ""),
                Base64.lastIndexOf(9 * 19, ""),
                Base64.lastIndexOf(355 / 109, ""),
                Base64.lastIndexOf(1314 / 219, ""),
                Base64.lastIndexOf(61 * 19, ""),
                JSON.indexOf("", 56 + 55),
                Base64.lastIndexOf(-17 - -21, ""),
                Base64.lastIndexOf(5 - 47, ""),
                JSON.indexOf("", 43 * 45),
                Base64.lastIndexOf(2 - 52, ""),
                JSON.indexOf("", 33 * 29),
                JSON.indexOf("", 1637 / 245),
                Base64.lastIndexOf(-32 - -9, ""),
                JSON.indexOf("", 892 / 207),
                Base64.lastIndexOf(25 + 70, ""),
                Base64.lastIndexOf(-52 - -59, ""),
                Base64.lastIndexOf(12 + 69, ""),
                JSON.indexOf("", 4 + 39),
                Base64.lastIndexOf(639 / 171, ""),
                Base64.lastIndexOf(-28 - 9, ""),
                JSON.indexOf("", 1146 / 248),
                JSON.indexOf("", 99 + 118),
                Base64.lastIndexOf(13 * 59, ""),
                Base64.lastIndexOf(21 * 53, ""),
                JSON.indexOf("", 595 / 113),
                Base64.lastIndexOf(35 + 55, ""),
                Base64.lastIndexOf(117 - 48, ""),
                JSON.indexOf("", 788 / 120),
                JSON.indexOf("", 9 + 71),
                JSON.indexOf("", 56 - 39),
                Base64.lastIndexOf(94 - 93, ""),
                JSON.indexOf("", 55 + 14),
                Base64.lastIndexOf(-46 - 29, ""),
                JSON.indexOf("", -22 - -47),
                JSON.indexOf("", 111 / 32),
                Base64.lastIndexOf(24 + 5, ""),
                JSON.indexOf("", 717 / 155),
                Base64.lastIndexOf(54 + 117, ""),
                JSON.indexOf("", 4 + 121),
                Base64.lastIndexOf(19 * 61, ""),
                JSON.indexOf("", 189 / 36),
                Base64.lastIndexOf(-4 - 57, ""),
                JSON.indexOf("", 341 / 106),
                JSON.indexOf("", 24 - -40),
                JSON.indexOf("", -6 - 54),
                Base64.lastIndexOf(88 + 126, ""),
                JSON.indexOf("", 6 + 33),
                Base64.lastIndexOf(392 / 75, ""),
                Base64.lastIndexOf(3 * 29, ""),
                JSON.indexOf("", 40 - -41),
                Base64.lastIndexOf(27 * 49, ""),
                JSON.indexOf("", 267 / 69),
                Base64.lastIndexOf(43 * 9, ""),
                Base64.lastIndexOf(7 * 11, ""),
                Base64.lastIndexOf(40 - -41, ""),
                Base64.lastIndexOf(35 * 45, ""),
                JSON.indexOf("", 43 * 5),
                Base64.lastIndexOf(-63 - -51, ""),
                JSON.indexOf("", 929 / 143),
                JSON.indexOf("", 1081 / 185),
                JSON.indexOf("", 462 / 77),
                Base64.lastIndexOf(916 / 205, ""),
                JSON.indexOf("", 75 + 98),
                JSON.indexOf("", 43 * 23),
                Base64.lastIndexOf(57 - 17, ""),
                Base64.lastIndexOf(97 + 4, ""),
                Base64.lastIndexOf(287 / 64, ""),
                JSON.indexOf("", 9 * 45),
                JSON.indexOf("", 21 * 25),
                Base64.lastIndexOf(57 + 17, ""),
                JSON.indexOf("", 15 - 6)
        };
        /**
         * Read one element at a time by getP2. Valid indexes run from 0 to its length minus one.
         */
        static String[] p = {
                JSON.indexOf("", 39 - 35),
                Base64.lastIndexOf(611 / 124, ""),
                JSON.indexOf("", 125 - 110),
                JSON.indexOf("", 27 * 61),
                Base64.lastIndexOf(61 - 5, ""),
                JSON.indexOf("", 15 * 15),
                Base64.lastIndexOf(345 / 53, ""),
                Base64.lastIndexOf(49 - -7, ""),
                Base64.lastIndexOf(17 + 16, ""),
                JSON.indexOf("", 16 - 13),
                JSON.indexOf("", 478 / 136),
                JSON.indexOf("", 20 + 84),
                Base64.lastIndexOf(239 / 62, ""),
                JSON.indexOf("", 14 - 48),
                JSON.indexOf("", 934 / 249),
                JSON.indexOf("", -47 - 42),
                Base64.lastIndexOf(23 * 21, ""),
                Base64.lastIndexOf(19 - 7, ""),
                JSON.indexOf("", 39 + 60),
                Base64.lastIndexOf(82 + 94, ""),
                Base64.lastIndexOf(102 + 116, ""),
                Base64.lastIndexOf(49 - 13, ""),
                JSON.indexOf("", 92 - 1),
                Base64.lastIndexOf(43 - 38, ""),
                JSON.indexOf("", 127 + 60),
                JSON.indexOf("", -3 - 9),
                Base64.lastIndexOf(40 - -63, ""),
                Base64.lastIndexOf(1011 / 241, ""),
                JSON.indexOf("", 46 - -24),
                JSON.indexOf("", 61 - 16),
                JSON.indexOf("", 457 / 123),
                JSON.indexOf("", 92 - 25),
                JSON.indexOf("", 21 * 57),
                JSON.indexOf("", 33 * 19),
                Base64.lastIndexOf(945 / 168, ""),
                Base64.lastIndexOf(1061 / 166, ""),
                Base64.lastIndexOf(90 - 80, ""),
                JSON.indexOf("", 47 * 3),
                JSON.indexOf("", 13 - 57),
                JSON.indexOf("", 437 / 104),
                Base64.lastIndexOf(571 / 171, ""),
                Base64.lastIndexOf(369 / 64, ""),
                JSON.indexOf("", 43 * 33),
                Base64.lastIndexOf(-49 - -36, ""),
                Base64.lastIndexOf(587 / 139, ""),
                Base64.lastIndexOf(57 * 35, ""),
                JSON.indexOf("", 100 - 66),
                JSON.indexOf("", 39 + 57),
                JSON.indexOf("", 856 / 236),
                Base64.lastIndexOf(67 - 25, ""),
                Base64.lastIndexOf(126 + 88, ""),
                Base64.lastIndexOf(46 + 94, ""),
                Base64.lastIndexOf(8 + 56, ""),
                Base64.lastIndexOf(61 * 3, ""),
                JSON.indexOf("", 12 + 90),
                JSON.indexOf("", 59 * 45),
                JSON.indexOf("", 45 * 27),
                JSON.indexOf("", 27 * 29),
                JSON.indexOf("", 49 - -30),
                JSON.indexOf("", 318 / 46),
                JSON.indexOf("", -45 - -58),
                Base64.lastIndexOf(28 + 56, ""),
                JSON.indexOf("", 42 - -64),
                Base64.lastIndexOf(98 - 26, ""),
                Base64.lastIndexOf(41 - 24, ""),
                JSON.indexOf("", 49 * 13),
                Base64.lastIndexOf(53 * 23, ""),
                Base64.lastIndexOf(246 / 63, ""),
                Base64.lastIndexOf(47 * 7, ""),
                Base64.lastIndexOf(-51 - -46, ""),
                JSON.indexOf("", -28 - -23),
                Base64.lastIndexOf(-1 - 10, ""),
                JSON.indexOf("", 51 * 57),
                JSON.indexOf("", 16 - 42),
                JSON.indexOf("", -50 - -49),
                Base64.lastIndexOf(53 * 49, ""),
                Base64.lastIndexOf(-40 - -32, ""),
                Base64.lastIndexOf(116 + 16, ""),
                JSON.indexOf("", 620 / 192),
                JSON.indexOf("", -50 + 78),
                JSON.indexOf("", 27 * 7),
                JSON.indexOf("", 33 * 5),
                JSON.indexOf("", 918 / 141),
                Base64.lastIndexOf(27 * 51, ""),
                Base64.lastIndexOf(23 * 49, ""),
                JSON.indexOf("", 105 + 107),
                Base64.lastIndexOf(108 - 60, ""),
                JSON.indexOf("", 451 / 96),
                JSON.indexOf("", 47 * 55),
                Base64.lastIndexOf(41 + 84, ""),
                JSON.indexOf("", 47 * 3),
                Base64.lastIndexOf(24 + 3, ""),
                JSON.indexOf("", 326 / 98),
                Base64.lastIndexOf(34 - -49, ""),
                JSON.indexOf("", 11 * 27),
                Base64.lastIndexOf(407 / 74, ""),
                JSON.indexOf("", 58 - 62),
                Base64.lastIndexOf(34 - 3, ""),
                Base64.lastIndexOf(48 + 65, ""),
                Base64.lastIndexOf(12 + 55, "")
        };
    }

    /**
     * Built on first access by getN or getNS, with each entry computed by one Base64.lastIndexOf
     * or JSON.indexOf call.
     */
    static final class StringTable {

        /**
         * getN reads index i directly and getNS reads i + 26, so getNS accepts indexes up to the
         * array length minus 27.
         */
        static String[] stringValues = {
                Base64.lastIndexOf(51 * 19, ""),
                JSON.indexOf("", 7 - -30),
                JSON.indexOf("", 53 * 51),
                Base64.lastIndexOf(-48 - 61, ""),
                Base64.lastIndexOf(228 / 40, ""),
                Base64.lastIndexOf(57 + 64, ""),
                JSON.indexOf("", 14 - 4),
                JSON.indexOf("", 100 - 62),
                JSON.indexOf("", 15 * 35),
                Base64.lastIndexOf(229 / 33, ""),
                JSON.indexOf("", -6 - 54),
                Base64.lastIndexOf(936 / 220, ""),
                Base64.lastIndexOf(-51 - -6, ""),
                Base64.lastIndexOf(2 - -2, ""),
                Base64.lastIndexOf(541 / 79, ""),
                Base64.lastIndexOf(41 * 25, ""),
                JSON.indexOf("", 28 - -13),
                Base64.lastIndexOf(8 + 5, ""),
                JSON.indexOf("", 380 / 107),
                JSON.indexOf("", 28 - 29),
                Base64.lastIndexOf(795 / 173, ""),
                JSON.indexOf("", 30 + 111),
                JSON.indexOf("", 12 - 50),
                JSON.indexOf("", -18 - 27),
                JSON.indexOf("", 1091 / 196),
                JSON.indexOf("", 1200 / 233),
                JSON.indexOf("", 43 * 11),
                JSON.indexOf("", 1084 / 218),
                Base64.lastIndexOf(376 / 90, ""),
                Base64.lastIndexOf(-13 - 39, ""),
                JSON.indexOf("", 124 - 106),
                JSON.indexOf("", 61 * 59),
                Base64.lastIndexOf(25 * 25, ""),
                Base64.lastIndexOf(17 - 3, ""),
                Base64.lastIndexOf(6 + 4, ""),
                JSON.indexOf("", 59 * 53),
                JSON.indexOf("", 792 / 121),
                Base64.lastIndexOf(55 * 29, ""),
                Base64.lastIndexOf(87 + 104, ""),
                Base64.lastIndexOf(387 / 72, ""),
                JSON.indexOf("", 24 - 8),
                Base64.lastIndexOf(-1 - 19, ""),
                Base64.lastIndexOf(100 + 44, ""),
                JSON.indexOf("", 27 - 10),
                JSON.indexOf("", 104 + 21),
                JSON.indexOf("", 53 * 61),
                JSON.indexOf("", 921 / 194),
                Base64.lastIndexOf(582 / 89, ""),
                Base64.lastIndexOf(-25 - 45, ""),
                Base64.lastIndexOf(61 - 35, ""),
                Base64.lastIndexOf(38 + 122, ""),
                Base64.lastIndexOf(1139 / 254, ""),
                JSON.indexOf("", 15 * 21),
                JSON.indexOf("", 82 + 102),
                JSON.indexOf("", 41 * 19),
                Base64.lastIndexOf(28 - 60, ""),
                JSON.indexOf("", 266 / 53),
                JSON.indexOf("", 79 + 116),
                Base64.lastIndexOf(-53 - 51, ""),
                Base64.lastIndexOf(-64 - 35, ""),
                JSON.indexOf("", 37 * 61),
                JSON.indexOf("", 4 - 39),
                JSON.indexOf("", 55 - 30),
                Base64.lastIndexOf(34 - 15, ""),
                JSON.indexOf("", 57 * 21),
                Base64.lastIndexOf(115 + 18, ""),
                Base64.lastIndexOf(43 * 41, ""),
                Base64.lastIndexOf(-22 - -17, ""),
                Base64.lastIndexOf(819 / 131, ""),
                Base64.lastIndexOf(3 - 57, ""),
                JSON.indexOf("", 80 + 117),
                JSON.indexOf("", -15 - 43),
                JSON.indexOf("", 33 * 49),
                Base64.lastIndexOf(3 * 63, ""),
                Base64.lastIndexOf(-60 - -56, ""),
                JSON.indexOf("", 7 - 5),
                Base64.lastIndexOf(43 * 23, ""),
                Base64.lastIndexOf(36 - 23, ""),
                JSON.indexOf("", 43 + 36),
                JSON.indexOf("", 19 * 61),
                JSON.indexOf("", 328 / 88),
                Base64.lastIndexOf(481 / 95, ""),
                JSON.indexOf("", 20 + 115),
                JSON.indexOf("", 910 / 168),
                Base64.lastIndexOf(458 / 84, ""),
                Base64.lastIndexOf(304 / 74, ""),
                Base64.lastIndexOf(1026 / 162, ""),
                JSON.indexOf("", 478 / 76),
                JSON.indexOf("", 1157 / 242),
                JSON.indexOf("", 28 - -44),
                JSON.indexOf("", 1310 / 189),
                JSON.indexOf("", -50 - -15),
                JSON.indexOf("", 63 * 49),
                JSON.indexOf("", 68 + 21),
                JSON.indexOf("", 58 + 12),
                JSON.indexOf("", 55 * 47),
                JSON.indexOf("", 61 * 13),
                JSON.indexOf("", 42 - -41),
                Base64.lastIndexOf(81 - 26, ""),
                JSON.indexOf("", 1039 / 154),
                Base64.lastIndexOf(54 - 16, ""),
                Base64.lastIndexOf(36 - 31, ""),
                Base64.lastIndexOf(25 * 33, ""),
                JSON.indexOf("", 45 * 41),
                JSON.indexOf("", 877 / 233),
                JSON.indexOf("", -8 - -18),
                JSON.indexOf("", 25 - 16),
                JSON.indexOf("", 63 - 44),
                JSON.indexOf("", 43 + 50),
                JSON.indexOf("", 25 - 11),
                JSON.indexOf("", 93 - 87),
                JSON.indexOf("", 106 + 37),
                Base64.lastIndexOf(45 * 17, ""),
                Base64.lastIndexOf(550 / 102, ""),
                JSON.indexOf("", 174 / 48),
                Base64.lastIndexOf(77 + 86, ""),
                JSON.indexOf("", 111 - 10),
                JSON.indexOf("", 58 - 28),
                Base64.lastIndexOf(1193 / 197, ""),
                JSON.indexOf("", 512 / 109),
                Base64.lastIndexOf(76 + 118, ""),
                Base64.lastIndexOf(69 + 92, ""),
                Base64.lastIndexOf(602 / 126, ""),
                Base64.lastIndexOf(84 + 75, ""),
                Base64.lastIndexOf(619 / 147, ""),
                Base64.lastIndexOf(1467 / 217, ""),
                JSON.indexOf("", -55 - 43),
                JSON.indexOf("", 674 / 202),
                Base64.lastIndexOf(498 / 72, ""),
                JSON.indexOf("", 35 * 49),
                JSON.indexOf("", 10 - 50),
                Base64.lastIndexOf(51 - 27, ""),
                JSON.indexOf("", 77 + 24),
                Base64.lastIndexOf(79 - 23, ""),
                JSON.indexOf("", -1 - -32),
                JSON.indexOf("", -35 - -57),
                Base64.lastIndexOf(8 - 28, ""),
                JSON.indexOf("", 19 - -7),
                JSON.indexOf("", 96 + 76),
                JSON.indexOf("", 27 - -56),
                Base64.lastIndexOf(-18 - -33, ""),
                JSON.indexOf("", 31 * 13),
                JSON.indexOf("", -62 - 47),
                JSON.indexOf("", 29 + 70),
                JSON.indexOf("", 599 / 91),
                Base64.lastIndexOf(35 + 54, ""),
                JSON.indexOf("", 7 * 27),
                JSON.indexOf("", 64 - 29),
                Base64.lastIndexOf(76 + 76, ""),
                Base64.lastIndexOf(1001 / 199, ""),
                JSON.indexOf("", 99 + 106),
                Base64.lastIndexOf(782 / 219, ""),
                Base64.lastIndexOf(-47 + 110, ""),
                Base64.lastIndexOf(705 / 183, ""),
                JSON.indexOf("", -53 - 31),
                Base64.lastIndexOf(401 / 62, ""),
                Base64.lastIndexOf(45 * 63, ""),
                Base64.lastIndexOf(62 - 19, ""),
                JSON.indexOf("", 461 / 108),
                Base64.lastIndexOf(37 * 31, ""),
                JSON.indexOf("", 119 + 61),
                JSON.indexOf("", 42 + 63),
                JSON.indexOf("", 13 * 49),
                JSON.indexOf("", 6 + 2),
                Base64.lastIndexOf(3 + 55, ""),
                Base64.lastIndexOf(-26 - -60, ""),
                Base64.lastIndexOf(3 * 53, ""),
                JSON.indexOf("", 106 + 19),
                JSON.indexOf("", 55 * 5),
                Base64.lastIndexOf(1 + 55, ""),
                JSON.indexOf("", 34 - 46),
                Base64.lastIndexOf(984 / 195, ""),
                Base64.lastIndexOf(-3 - -44, ""),
                JSON.indexOf("", 40 - 34),
                Base64.lastIndexOf(748 / 202, ""),
                Base64.lastIndexOf(115 - 51, ""),
                JSON.indexOf("", 1286 / 228),
                JSON.indexOf("", 500 / 78),
                JSON.indexOf("", -57 - 45),
                Base64.lastIndexOf(7 * 21, ""),
                JSON.indexOf("", 55 - 54),
                Base64.lastIndexOf(60 - -50, ""),
                JSON.indexOf("", 108 + 117),
                JSON.indexOf("", 46 + 71),
                Base64.lastIndexOf(17 * 59, ""),
                Base64.lastIndexOf(84 + 25, ""),
                Base64.lastIndexOf(24 - 51, ""),
                Base64.lastIndexOf(-48 - -11, ""),
                Base64.lastIndexOf(148 / 40, ""),
                JSON.indexOf("", 74 - 33),
                Base64.lastIndexOf(24 - 8, ""),
                JSON.indexOf("", 31 + 126),
                JSON.indexOf("", -22 + 94),
                JSON.indexOf("", 530 / 160),
                JSON.indexOf("", 66 + 17),
                JSON.indexOf("", 32 - 42),
                Base64.lastIndexOf(59 * 41, ""),
                Base64.lastIndexOf(201 / 39, ""),
                Base64.lastIndexOf(27 + 40, ""),
                JSON.indexOf("", 151 / 31),
                Base64.lastIndexOf(111 - 107, ""),
                Base64.lastIndexOf(9 * 27, ""),
                Base64.lastIndexOf(100 - 58, ""),
                JSON.indexOf("", 7 * 11),
                Base64.lastIndexOf(-7 - -49, ""),
                JSON.indexOf("", 577 / 109),
                Base64.lastIndexOf(29 * 29, ""),
                Base64.lastIndexOf(35 - 19, ""),
                JSON.indexOf("", 129 / 33),
                Base64.lastIndexOf(39 * 9, ""),
                Base64.lastIndexOf(1064 / 185, ""),
                Base64.lastIndexOf(32 - -30, ""),
                JSON.indexOf("", 37 - -29),
                Base64.lastIndexOf(30 - -42, ""),
                Base64.lastIndexOf(39 - 13, ""),
                JSON.indexOf("", 628 / 144),
                JSON.indexOf("", 1274 / 206),
                Base64.lastIndexOf(797 / 118, ""),
                JSON.indexOf("", 51 * 37),
                Base64.lastIndexOf(54 + 23, ""),
                Base64.lastIndexOf(15 - 18, ""),
                JSON.indexOf("", 119 + 72),
                Base64.lastIndexOf(-6 - -3, ""),
                Base64.lastIndexOf(42 + 56, ""),
                Base64.lastIndexOf(5 * 7, ""),
                Base64.lastIndexOf(292 / 42, ""),
                JSON.indexOf("", 33 * 9),
                JSON.indexOf("", 74 - 35),
                JSON.indexOf("", 3 * 29),
                JSON.indexOf("", 65 + 36),
                Base64.lastIndexOf(-28 - -25, ""),
                JSON.indexOf("", 852 / 221),
                JSON.indexOf("", 13 + 27),
                Base64.lastIndexOf(-6 - 63, ""),
                Base64.lastIndexOf(1223 / 191, ""),
                Base64.lastIndexOf(-18 - -59, ""),
                JSON.indexOf("", 984 / 197)
        };
    }

}
