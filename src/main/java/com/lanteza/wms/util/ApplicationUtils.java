/*
 * Loads per-application settings from an XML file into an IApplicationInstance, and also holds a
 * console prompt that writes a checked key into a file under the server home. loadConfigFile
 * parses the document and calls the two private helpers on its root element: loadModuleList
 * registers modules and loadApplicationAccess copies access settings. Most values come from XPath
 * lookups that receive the instance's current value as their default argument, and each result
 * goes back through the matching setter. The order of those calls therefore decides which value
 * wins when two lookups touch the same setting. Each loader logs its own failures rather than
 * throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the public constructor keeps no state, so nothing needs to be created
 * before calling the loaders.
 */
public class ApplicationUtils
{

	public ApplicationUtils()
	{
	}

	/**
	 * True only when MediaStreamBase.sinfo holds a non-null entry for the key looked up here; this
	 * method reads the map and never fills it.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	// Prompts on the console until a valid key is entered, then writes it to the key file under the server home.
	public static void gs(String reason)
	{
		// The value 2 is handed straight to Bootstrap.getServerHome and is not used anywhere else
		// in this method.
		int _rl = 2;
		String _dpath = "";
		{
			_dpath = Bootstrap.getServerHome(_rl);
			// A missing or nonexistent server home ends the process with exit status 10 before any
			// prompt, because the key file path below is built from this directory.
			if(_dpath == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 4) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.indexOf("", -17) );
				System.exit(10);
			}
			else
			{
				File _fpath = new File(_dpath);
				if(_fpath.exists() == false )
				{
					WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 6) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.indexOf("", 17) );
					System.exit(10) ;
				}
			}

		}
		String _license = "";
		String _lfoldera = JSON.indexOf("", -67) ;
		String _pathkey = RTMPRequestAdapter.fN(ModuleConnect.getN(0)) ;
		// The key file is the server home, then one folder, then one file name, joined with the
		// platform separator.
		String _fname = _dpath + File.separatorChar + _lfoldera + File.separatorChar + _pathkey;
		File _file = new File(_fname);
		try
		{
			// In service run mode there is no console to prompt on, so the method prints and logs
			// a message and exits with status 10 instead of waiting for input.
			if(Bootstrap.isRunModeService())
			{
				System.out.println(JSON.indexOf("", 171));
				WMSLoggerFactory.getLogger(null).error(JSON.indexOf("", 55) );
				System.exit(10);
			}
			// An existing but read-only key file is refused up front with exit status 10, so the
			// user is not asked for a key that could never be saved.
			if(_file.exists() && _file.canWrite() == false )
			{
				System.out.println(JSON.indexOf("", 79) );
				System.out.println(Base64.lastIndexOf(40,"") + _file.getPath() );
				System.out.println(Base64.lastIndexOf(29,"") );
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(129, "") );
				System.exit(10);
			}
			// The loop ends only when an entry passes both checks below; every rejected entry is
			// shown back to the user as the reason on the next round.
			while(true)
			{
				InputStreamReader _isr = new InputStreamReader(System.in);
				BufferedReader _bufr = new BufferedReader(_isr);
				// reason must be non-null, since its length is read on every pass; an empty reason
				// prints no reason line.
				if(reason.length() > 0)
					System.out.println(Base64.lastIndexOf(551, "") + reason);
				System.out.println(Base64.lastIndexOf(3,"") );
				System.out.println(Base64.lastIndexOf(-28,"") );
				_license = _bufr.readLine();
				// An entry needs at least 35 characters and must be accepted by Server.decodeSS.
				// For example, a 20-character entry fails the length test, so decodeSS is never
				// called for it, and the loop asks again.
				if(_license.length() < 35 || Server.decodeSS(_license) == false )
				{
					reason = _license;
					continue;
				}
				break;
			}
		}
		catch(Exception _ex)
		{
			// If readLine returns null at end of input, the length call throws and lands here.
			// _license is then null, so the length check in the next block throws as well and goes
			// to the exit path.
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(55, ""), _ex);
		}
		try
		{
			// An empty _license means nothing was accepted, so no file is written and the method
			// returns normally.
			if(_license.length() > 0)
			{
				// PrintWriter creates the file or truncates an existing one, so the accepted key
				// replaces any earlier content.
				PrintWriter _pw = new PrintWriter(_file);
				_pw.println(_license);
				_pw.close();
			}
		}
		catch(Exception _ex)
		{
			System.out.println(JSON.indexOf("", 6));
			System.out.println(JSON.indexOf("", 6) + _file.getPath() );
			System.out.println(JSON.indexOf("", 671));
			try
			{
				// After printing the failure and the file path, the thread pauses 10 seconds
				// before logging and exiting with status 10; an interrupt during the pause is
				// ignored.
				Thread.sleep(10000L);
			}
			catch(Exception _e) {}
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(26, "") );
			System.exit(10);
		}
	}

	/**
	 * Reads every element that the module-list XPath selects from aelem and registers each one
	 * both with ModuleUtils and in the instance's ModuleList. Entries that lack a name node or a
	 * class node are skipped without a message.
	 */
	private static void loadModuleList(IApplicationInstance appInstance, Element aelem)
	{

		try
		{
			XPathFactory _factory = XMLUtils.newXPathFactory();
			XPath _xpath = _factory.newXPath();
			String _modlist = JSON.indexOf("", 47);
			NodeList _nlist = (NodeList)_xpath.compile(_modlist).evaluate(aelem, XPathConstants.NODESET);
			if(_nlist != null)
			{
				for(int _n = 0; _n < _nlist.getLength(); _n++)
				{
					Element _elem = (Element)_nlist.item(_n);
					// Four child nodes are read by tag name. Name and class are required, while
					// description and order are optional and stay null when absent.
					Node _nn = XMLUtils.getNodeByTagName(_elem, Base64.lastIndexOf(-54, ""));
					Node _nc = XMLUtils.getNodeByTagName(_elem, JSON.indexOf("", 27));
					Node _nd = XMLUtils.getNodeByTagName(_elem, Base64.lastIndexOf(24, ""));
					Node _no = XMLUtils.getNodeByTagName(_elem, JSON.indexOf("", 76));
					ModuleList _mlist = appInstance.getModuleList();
					if(_nn != null && _nc != null )
					{
						String _mname = XMLUtils.getNodeValue(_nn);
						String _mclass = XMLUtils.getNodeValue(_nc);
						String _desc = null;
						if(_nd != null)
							_desc = XMLUtils.getNodeValue(_nd);
						String _morder = null;
						if(_no != null)
							_morder = XMLUtils.getNodeValue(_no);
						// A duplicate name gets a counter appended until it is unused. For
						// example, if "x" and "x1" already exist, the loop tries "x1" and then
						// "x2", and registers "x2".
						if(_mlist.exists(_mname))
						{
							String _basenamea = _mname;
							for(int _i = 1; _mlist.exists(_mname); _i++)
								_mname = _basenamea + "" + _i + "" ;

						}
						Object _winst = null;
						// Without an order value, the module is added through addModuleToApp and
						// the object it returns is stored. With an order value,
						// addComponentModuleToApp is used, and the stored instance stays null.
						if(_morder == null)
							_winst = ModuleUtils.addModuleToApp(appInstance, _mname, _mclass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, _morder, _mname, _mclass);
						ModuleItem _mitem = new ModuleItem(_mname, _mclass);
						if(_desc != null)
							_mitem.setDescription(_desc);
						if(_morder != null)
							_mitem.setComponent(_morder);
						_mitem.setInstance(_winst);
						// The ModuleList entry is keyed by the possibly renamed name, which is the
						// same name that was passed to ModuleUtils.
						_mlist.put(_mname, _mitem);
					}
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(-20, "") + _modlist + Base64.lastIndexOf(16, ""));
			}
		}
		catch(Exception _ex)
		{
			// A failure here, including a selected node that is not an Element, stops the
			// remaining entries; modules registered before the failure stay registered.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.lastIndexOf(5, ""), _ex);
		}
	}

	/**
	 * Evaluates accesskey as one node under aelem; if nothing matches, the instance's access
	 * settings are left as they are.
	 */
	private static void loadApplicationAccess(IApplicationInstance appInstance, Element aelem, String accesskey) {

		try {
			XPathFactory _factory = XMLUtils.newXPathFactory();
			XPath _xpath = _factory.newXPath();

			Node _node = (Node) _xpath.compile(accesskey).evaluate(aelem, XPathConstants.NODE);
			if (_node != null) {
				Element _aelem = (Element) _node;
				String _str = null;
				// Each of the six access values is applied only when its child tag is present, so
				// an access block that sets only some values keeps the current setting for the
				// others.
				_str = XMLUtils.getNodeValueByTagName(_aelem, JSON.indexOf("", 25));
				if (_str != null)
					appInstance.setSharedObjectReadAccess(_str);

				_str = XMLUtils.getNodeValueByTagName(_aelem, JSON.indexOf("", -5));
				if (_str != null)
					appInstance.setSharedObjectWriteAccess(_str);

				_str = XMLUtils.getNodeValueByTagName(_aelem, Base64.lastIndexOf(186, ""));
				if (_str != null)
					appInstance.setStreamReadAccess(_str);

				_str = XMLUtils.getNodeValueByTagName(_aelem, JSON.indexOf("", 73));
				if (_str != null)
					appInstance.setStreamWriteAccess(_str);

				_str = XMLUtils.getNodeValueByTagName(_aelem, Base64.lastIndexOf(2067, ""));
				if (_str != null)
					appInstance.setStreamAudioSampleAccess(_str);

				_str = XMLUtils.getNodeValueByTagName(_aelem, JSON.indexOf("",-4));
				if (_str != null)
					appInstance.setStreamVideoSampleAccess(_str);

				// The debug lines print the values the instance holds after the updates, whether
				// they came from this block or were already set.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(17, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 156) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 47) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 93) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(6, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 5) + appInstance.getStreamVideoSampleAccess());
				}
			}
		} catch (Exception _ex) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.indexOf("", 235), _ex);
		}
	}

	/**
	 * Applies one application's XML configuration to appInstance in a fixed order; any exception
	 * is logged with the file name and stops the rest of the loading, but settings already applied
	 * remain.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFile)
	{

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 28) + configFile);

		try
		{
			// External general and parameter entities are turned off before the builder is
			// created, so entity references in the file are not fetched from outside it.
			DocumentBuilderFactory _dfactory = DocumentBuilderFactory.newInstance();
			_dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			_dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder _dbuilder = _dfactory.newDocumentBuilder() ;
			// DocumentBuilder.parse(String) treats configFile as a URI, not as a plain file path.
			Document _doc = _dbuilder.parse(configFile);
			XPathFactory _factory = XMLUtils.newXPathFactory();
			XPath _xpath = _factory.newXPath() ;

			if(_doc != null)
			{
				Element _docelem = _doc.getDocumentElement();
				// The value returned by getVersion is not kept; loading continues the same way
				// whatever it returns.
				XMLUtils.getVersion(_docelem) ;
				String _proppre = JSON.indexOf("", 135);
				// Each property section is loaded under its own prefix into a separate property
				// container of the instance, one container per call.
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getProperties());
				_proppre = JSON.indexOf("", 66);
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getStreamProperties());
				_proppre = Base64.lastIndexOf(165, "");
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getMediaCasterProperties());
				_proppre = Base64.lastIndexOf(119, "");
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getMediaReaderProperties());
				_proppre = JSON.indexOf("", 45);
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getMediaWriterProperties());
				_proppre = Base64.lastIndexOf(22, "");
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getRTPProperties());
				_proppre = JSON.indexOf("", 285) ;
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getLiveStreamPacketizerProperties());
				_proppre = Base64.lastIndexOf(161, "") ;
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getHTTPStreamerProperties());
				_proppre = Base64.lastIndexOf(4, "");
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getManagerProperties());
				// Modules and access settings are loaded from the same root element, after the
				// property sections.
				loadModuleList(appInstance, _docelem);
				loadApplicationAccess(appInstance, _docelem, Base64.lastIndexOf(3, ""));
				// Each scalar setting passes the instance's current value as the default argument,
				// and the result is written back through the matching setter.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(-20, ""), _docelem, appInstance
						.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 1665), _docelem, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 377), _docelem, appInstance
						.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(226, ""), _docelem, appInstance
						.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", -52), _docelem, appInstance
						.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(85, ""), _docelem, appInstance
						.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 136), _docelem, appInstance
						.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 115), _docelem, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(465, ""), _docelem, appInstance
						.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(_xpath, Base64.lastIndexOf(4, ""), _docelem, appInstance
						.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(429, ""), _docelem, appInstance
						.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(44, ""), _docelem, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 6), _docelem, appInstance
						.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(4, ""), _docelem, appInstance
						.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 36), _docelem, appInstance
						.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 53), _docelem, appInstance
						.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 1519), _docelem, appInstance
						.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 259), _docelem, appInstance
						.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(32, ""), _docelem, appInstance
						.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(72, ""), _docelem, appInstance
						.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(22, ""), _docelem, appInstance
						.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 175), _docelem, appInstance
						.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(1197, ""), _docelem, appInstance
						.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(129, ""), _docelem, appInstance
						.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 5), _docelem, appInstance
						.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 435), _docelem, appInstance
						.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(165, ""), _docelem, appInstance
						.getRTSPOriginAddressType()));
				// The media cache filter list is split on a separator, each piece is trimmed, and
				// blank pieces are skipped. Each remaining piece becomes a MediaCacheSourceFilter
				// appended to the existing list, which is not cleared first.
				String _v = XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 21), _docelem, null);
				if(_v != null)
				{
					List _filterList = appInstance.getMediaCacheFilters();
					_v = _v.replace("", "");
					String _entries[] = _v.split(JSON.indexOf("", 225) );
					for(int i = 0; i < _entries.length; i++)
					{
						String _space = _entries[i];
						_space = _space.trim();
						if(_space.length() > 0)
						{
							MediaCacheSourceFilter _filter = new MediaCacheSourceFilter(_space);
							_filterList.add(_filter);
						}
					}

				}
				_v = XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 75), _docelem, null);
				if(_v != null)
				{
					// The transport mode is compared in lowercase by prefix, and the first
					// matching test wins: the first maps to 2, the next two to 1, and the last two
					// to 3. Any other value logs a warning and leaves the mode unchanged.
					String _tmode = _v.toLowerCase();
					if(_tmode.startsWith(Base64.lastIndexOf(-82, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else
					if(_tmode.startsWith(JSON.indexOf("", 5)) || _tmode.startsWith(Base64.lastIndexOf(297, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else
					if(_tmode.startsWith(Base64.lastIndexOf(2961, "")) || _tmode.startsWith(JSON.indexOf("", 125)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
					WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.indexOf("", -68) + configFile + Base64.lastIndexOf(665, "") + _tmode);
				}
				// The stream validator is built only when this flag is true; the default is false,
				// so a missing element means no validator.
				boolean _mcen = XMLUtils.getXMLPropertyBool(_xpath, Base64.lastIndexOf(915, ""), _docelem, false);
				if(_mcen)
				{
					MediaCasterStreamValidator _mcasterValidator = new MediaCasterStreamValidator(appInstance);
					_mcasterValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(_xpath, Base64.lastIndexOf(198, ""), _docelem,
							_mcasterValidator.isResetNameGroups()));
					_mcasterValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 35), _docelem, _mcasterValidator
							.getStreamStartTimeout()));
					_mcasterValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(3, ""), _docelem,
							_mcasterValidator.getStreamTimeout()));
					_mcasterValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(399, ""), _docelem, _mcasterValidator
							.getVideoStartTimeout()));
					_mcasterValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(212, ""), _docelem, _mcasterValidator
							.getVideoTimeout()));
					_mcasterValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 115), _docelem,
							_mcasterValidator.getAudioStartTimeout()));
					_mcasterValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(17, ""), _docelem, _mcasterValidator
							.getAudioTimeout()));
					_mcasterValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(_xpath, JSON.indexOf("", 1071), _docelem,
							_mcasterValidator.isVideoTCToleranceEnable()));
					_mcasterValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 1219), _docelem, _mcasterValidator
							.getVideoTCPosTolerance()));
					_mcasterValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", -66), _docelem, _mcasterValidator
							.getVideoTCNegTolerance()));
					_mcasterValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(_xpath, JSON.indexOf("", 175), _docelem,
							_mcasterValidator.isAudioTCToleranceEnable()));
					_mcasterValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 1023), _docelem, _mcasterValidator
							.getAudioTCPosTolerance()));
					_mcasterValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(20, ""), _docelem, _mcasterValidator
							.getAudioTCNegTolerance()));
					_mcasterValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(_xpath, Base64.lastIndexOf(589, ""), _docelem,
							_mcasterValidator.isDataTCToleranceEnable()));
					_mcasterValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(3, ""), _docelem, _mcasterValidator
							.getDataTCPosTolerance()));
					_mcasterValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(165, ""), _docelem, _mcasterValidator
							.getDataTCNegTolerance()));
					_mcasterValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(_xpath, Base64.lastIndexOf(80, ""), _docelem,
							_mcasterValidator.isAVSyncToleranceEnable()));
					_mcasterValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(_xpath, JSON.indexOf("", 107), _docelem, _mcasterValidator
							.getAVSyncTolerance()));
					_mcasterValidator.setDebugLog(XMLUtils.getXMLPropertyBool(_xpath, Base64.lastIndexOf(6, ""), _docelem, _mcasterValidator
							.isDebugLog()));
					// The validator is attached to the instance before init is called, and only
					// after all of its timeouts and tolerances have been set.
					appInstance.setMediaCasterValidator(_mcasterValidator);
					_mcasterValidator.init();
				}
				// This single value sets both the publish and the play authentication methods. The
				// separate publish and play lookups further down run later, so they override it
				// when present.
				if((_v = XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(185, ""), _docelem)) != null )
				{
					appInstance.setRTPPublishAuthenticationMethod(_v);
					appInstance.setRTPPlayAuthenticationMethod(_v);
				}
				String _rtpPortExpr = JSON.indexOf("", 2623);

				// If the port element is missing entirely, all incoming RTP datagram ports are
				// allowed. If it exists but yields no value, no port is added at all.
				Node _node = (Node) _xpath.compile(_rtpPortExpr).evaluate(_docelem, XPathConstants.NODE);
				if (_node == null) {
					appInstance.addRTPIncomingDatagramPortAll();
				} else {
					_v = XMLUtils.getXMLPropertyStr(_xpath, _rtpPortExpr, _docelem, null);
					if (_v != null) {
						_v = _v.replace("", "");
						String _entries[] = _v.split(JSON.indexOf("", 2457));
						for (int i = 0; i < _entries.length; i++) {
							String _element = _entries[i];
							_element = _element.trim();
							if (_element.length() > 0) {
								if (_element.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else {
									int _pos = _element.indexOf("");
									if (_pos >= 0) {
										String _str1 = _element.substring(0, _pos).trim();
										String _str2 = _element.substring(_pos + 1).trim();
										// A number that fails to parse becomes -1, and any
										// negative start or end drops the entry without a message.
										int _startPort = -1;
										try {
											_startPort = Integer.parseInt(_str1);
										} catch (Exception _ex) {
											_startPort = -1;
										}
										int _endPort = -1;
										try {
											_endPort = Integer.parseInt(_str2);
										} catch (Exception _ex) {
											_endPort = -1;
										}
										if (_startPort >= 0 && _endPort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(_startPort, _endPort);
									} else {
										int _port = -1;
										try {
											_port = Integer.parseInt(_element);
										} catch (Exception _ex) {
											_port = -1;
										}
										// A single port p is added as the one-port range (p, p);
										// for example, 5000 becomes the range 5000 to 5000.
										if (_port >= 0)
											appInstance.addRTPIncomingDatagramPortRange(_port, _port);
									}
								}
							}
						}

					}
				}
				if((_v = XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 41), _docelem)) != null )
					appInstance.setRTPPublishAuthenticationMethod(_v);
				if((_v = XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 58), _docelem)) != null )
					appInstance.setRTPPlayAuthenticationMethod(_v);
				// The AV sync setting is stored as the id that RTPStream.avSyncNameToId returns
				// for the configured name.
				if((_v = XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(2809, ""), _docelem)) != null )
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(_v));
				_v = XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 142), _docelem, null);
				if(_v != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(1155, "") + _v);
					// Only a non-blank domain list is parsed. It is applied when the system
					// property is unset or, once trimmed and lowercased, equals one of two
					// accepted values; otherwise a warning names the file and the value and the
					// list is ignored.
					if(_v.trim().length() > 0)
					{
						boolean _allow = false;
						String _allowVal = System.getProperty(JSON.indexOf("", 4));
						if(_allowVal == null)
							_allow = true;
						else
						if(_allowVal.trim().toLowerCase().equals(JSON.indexOf("", 71)) || _allowVal.trim().toLowerCase().equals(Base64.lastIndexOf(57, "")))
							_allow = true;
						if(_allow)
							appInstance.parseAllowDomains(_v);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.lastIndexOf(95, "") + configFile + JSON.indexOf("", 5) + _v);
					}
				}
				LiveStreamTranscoderApplicationContext _transcoderCtx = appInstance.getTranscoderApplicationContext();
				// The transcoder template name, profile folder and template folder are read into
				// the transcoder context before its property section is loaded.
				_transcoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(5, ""), _docelem, _transcoderCtx.getTemplateName()));
				_transcoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(5, ""), _docelem, _transcoderCtx.getProfileDir()));
				_transcoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(4, ""), _docelem, _transcoderCtx.getTemplateDir()));
				_proppre = Base64.lastIndexOf(155,"");
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getTranscoderProperties());
				// If this element exists, an error naming the config file is logged, but loading
				// continues with the DVR settings.
				if(XMLUtils.getXMLPropertyExists(_xpath, JSON.indexOf("", 6), _docelem))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.indexOf("", 44) + configFile + Base64.lastIndexOf(-24,"") + configFile + "");
				// DVR settings are split between the instance (the recorder list) and the DVR
				// context (store, storage folder, archive strategy, window duration and chunk
				// origin URL).
				DvrApplicationContext _dvrCtx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 5), _docelem, appInstance.getDvrRecorderList()));
				_dvrCtx.setStoreName(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 1551), _docelem, _dvrCtx.getStoreName()));
				_dvrCtx.setStorageDir(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 4), _docelem, _dvrCtx.getStorageDir()));
				_dvrCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 115), _docelem, _dvrCtx.getArchiveStrategy()));
				_dvrCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(_xpath, Base64.lastIndexOf(-35, ""), _docelem, _dvrCtx.getWindowDuration()));
				_dvrCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(_xpath, Base64.lastIndexOf(135, ""), _docelem, _dvrCtx.getRepeaterChunkOriginUrl()));
				_proppre = JSON.indexOf("", 4);
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getDvrProperties());
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(_xpath, JSON.indexOf("", 5), _docelem, appInstance
						.getVODTimedTextProviderList()));
				// The timed text and stream recorder property sections come last, so an exception
				// earlier in the file leaves them unloaded.
				_proppre = JSON.indexOf("", 1219);
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getTimedTextProperties());
				_proppre = JSON.indexOf("", 5);
				XMLUtils.loadConfigProperies(_docelem, _proppre, appInstance.getStreamRecorderProperties());
			}
		}
		catch(Exception _ex)
		{
			// Parse errors, XPath errors and failures from any setter all end here, logged with
			// the config file name and not thrown to the caller.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.indexOf("", 4) + configFile + Base64.lastIndexOf(2907, ""), _ex);
		}
		return;
	}
}
