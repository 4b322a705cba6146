package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.indexOf("", 11 - 25);

	@SuppressWarnings("unchecked")
	public void onPlaylist(long currentTimerTick, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.indexOf("", 26 + 18));

		// leaving this block without a response falls through to the 404 or pending request handling below
		handleRequest:
		{
			try
			{
				if (!info.parseRequest(req, JSON.indexOf("", 41 * 43)))
					break handleRequest;

				setThreadContext(info.appInstance);

				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				String CupertinoSessionId = parseSessionId(info.url, info.queryStr);

				boolean isHTTPOrigin = info.appContext.isHTTPOriginOn();
				if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (currentTimerTick - lastHTTPOriginLicenseCheck) > 5000L))
				{
					lastHTTPOriginLicenseCheck = currentTimerTick;
					// check license for http origin
					String licenseKey = null;
					try
					{
						licenseKey = (String)MediaStreamBase.sinfo.get("");
						String licenseStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseStr.indexOf(JSON.indexOf("", 781 / 193) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(51 * 21, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				boolean isPlaylist = !info.requestType.isChunkList();
				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				boolean isDVR = shouldUseDvr(info.appInstance, info.queryParams, info);
				String dvrStreamName = determineDvrId(isDVR, isRepeater);
				HTTPSessionGetResponse orcResponse = getOrCreateSession(req, this, info.appContext, CupertinoSessionId, streamDomainStr, isHTTPOrigin, isDVR, currentTimerTick);
				IHTTPStreamerSession httpSession = orcResponse.httpStreamerSession;
				boolean isNew = orcResponse.didCreate;

				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;

				TimedTextRequest timedTextRequest = buildTimedTextRequest(info);

				HTTPStreamerStreamNameParts sp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), info.appInstance, isRepeater, info.streamName);
				if (sp.resolvedName == null)
					break handleRequest;

				if (httpSession == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", -1 - 20) + info.url + JSON.indexOf("", 515 / 131) + info.appName + "" + info.appInstanceName);
				else
				{
					if (isDVR && isRepeater)
					{
						if (info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
							if (index != null)
							{
								List<String> strList = index.getStreamNames();
								for (int i = 0; i < strList.size(); i++)
								{
									String streamName = strList.get(i);

									HTTPStreamerStreamNameParts sp2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);
									if (sp2.resolvedName == null)
										break;

									if (isRepeater)
										startDvrRepeat(info.appContext, sp2.repeaterName);
								}
							}
						}
						else
						{
							if (sp.resolvedName != null && isRepeater)
							{
								startDvrRepeat(info.appContext, sp.repeaterName);
							}
							else if (sp.resolvedName == null)
								break handleRequest;
						}
					}

					if (isDVR)
					{
						if (isNew)
						{
							if (info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
							{
								if (doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, httpSession))
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, 0L, 0L, 0L, timedTextRequest, null);

									List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
									List<Long> dvrStreamStoreBitrateList = new ArrayList<Long>();
									if (index != null)
									{
										List<Long> bitrateList = index.getStreamBitrates();
										List<String> strList = index.getStreamNames();
										for (int i = 0; i < strList.size(); i++)
										{
											String streamName = strList.get(i);
											long bitrate = bitrateList.get(i);

											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, true);
											if (streamManager != null)
											{
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);

												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													if (isRepeater)
														info.enabled = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 118 + 56), Base64.lastIndexOf(392 / 87, ""), info.url, streamName, streamVersion));
												}
												else
												{
													dvrStreamStoreList.add(dvrStreamStore);
													dvrStreamStoreBitrateList.add(Long.valueOf(bitrate));
												}
											}
											else
											{
												if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 11 * 3), JSON.indexOf("", 771 / 142), info.url, streamName));
											}
										}

										if (!dvrStreamStoreList.isEmpty())
										{
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStoreList, info.queryParams);
											if (mbrPlaylistAlignment == null)
												mbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, dvrStreamStoreBitrateList, dvrStreamStoreList);
										}
									}
								}
							}
							else
							{
								String streamName = sp.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, true);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										info.enabled = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(120 + 2, ""), JSON.indexOf("", 111 - 65), info.url, streamName));
										break handleRequest;
									}
								}

								String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										info.enabled = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", 3 * 39), JSON.indexOf("", 23 - -41), info.url, streamName, streamVersion));
										break handleRequest;
									}
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
							}
						}
						else
						{
							if (httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									mbrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}

						if (info.enabled)
							break handleRequest;
					}

					if (isNew)
					{
						httpSession.setStreamExt(sp.streamExt);
						httpSession.setStreamName(sp.resolvedName);
					}

					if (isDVR && httpSession != null)
					{
						if (isNew || httpSession.getDvrSessionInfo() == null)
						{
							String mbrPlaylistAlignmentId = null;
							if (mbrPlaylistAlignment != null)
								mbrPlaylistAlignmentId = mbrPlaylistAlignment.getId();

							httpSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrStreamName, null, dvrPlaylistRequest, mbrPlaylistAlignmentId));
						}
					}

					String queryStr = HTTPUtils.assembleQueryStr(stripKnownQueryParams(info.appContext.filterQueryStr(info.queryParams)));

					if (httpSession != null)
						httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

					if (isDVR && isRepeater && info.appInstance.getMediaReaderContentType(sp.streamExt) != 2)
					{
						if (isRepeater)
						{
							startDvrRepeat(info.appContext, sp.repeaterName);
						}

						String streamName = sp.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, false);
						if (streamManager == null)
						{
							if (isRepeater)
							{
								info.enabled = true;
								break handleRequest;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(47 * 15, ""), JSON.indexOf("", 740 / 131), info.url, streamName));
								break handleRequest;
							}
						}

						String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

						IDvrStreamStore dssDvr = streamManager.getStreamStore(streamVersion);
						if (dssDvr == null || !dssDvr.isLoaded())
						{
							if (isRepeater)
							{
								info.enabled = true;
								break handleRequest;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -21 - -62), JSON.indexOf("", 55 * 55), info.url, streamName, streamVersion));
								break handleRequest;
							}
						}
					}
					else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(sp.streamExt) != 2)
					{
						MediaStreamMap streams = info.appInstance.getStreams();

						if (isRepeater)
						{
							startLiveStreamRepeat(info.appContext, sp.repeaterName);
						}

						if (streams.getLiveStreamPacketizer(sp.resolvedName, liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								info.enabled = true;
								break handleRequest;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1014 / 145, "") + info.url + Base64.lastIndexOf(502 / 104, "") + sp.resolvedName);
								break handleRequest;
							}
						}
					}

					boolean isValidated = false;
					boolean isActive = false;

					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, sp.resolvedName, sp.streamExt, info.queryStr, JSON.indexOf("", 17 * 15), httpSession, req.getRemoteAddr(), currentTimerTick, isDVR, isLive);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
					}

					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(25 + 75, "") + info.url + Base64.lastIndexOf(123 - 10, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.active = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, info.appInstance);

						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
						long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
						String ngrpStr = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
						if (info.ngrpStr != null)
							ngrpStr = info.ngrpStr;

						if (info.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(info.playStartStr);
							}
							catch (Exception e)
							{
							}
						}
						if (info.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(info.playDurationStr);
							}
							catch (Exception e)
							{
							}
						}
						if (info.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(info.playSeekStr);
							}
							catch (Exception e)
							{
							}
						}

						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(547 / 93, "") + info.url + JSON.indexOf("", 471 / 92) + httpSession.getSessionId() + "");
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(85 - 26, "") + info.url + JSON.indexOf("", 117 - 112) + httpSession.getSessionId() + JSON.indexOf("", -28 - -30) + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							info.active = true;
						}
						// check session domain
						else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(50 - 32, "") + info.url + JSON.indexOf("", -24 + 90) + httpSession.getSessionId() + JSON.indexOf("", 15 - 3) + streamDomainStr + Base64.lastIndexOf(263 / 44, "") + httpSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.active = true;
						}
						// build the playlist
						else
						{
							String respStr = "";
							boolean applyParams = false;

							boolean isEmptyPlaylist = false;

							boolean useGzip = false;
							int gzipThreshold = 4000;

							IHTTPStreamerCupertinoIndex index = null;

							// fileStreamer
							if (info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
							{
								if (!doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, httpSession))
									break handleRequest;

								index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
								if (index == null)
									break handleRequest;

								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(index.getStreamNamesRaw());

									if (isRepeater && !isDVR)
										httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
									else if (isDVR && isRepeater)
										httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
								}
							}

							//
							// file index playlist when no bitrate is requested
							//
							if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
							{
								String streamNameBR = httpSession.getUserQueryStr();
								if (streamNameBR != null)
								{
									if (queryStr.length() > 0)
										queryStr += "";
									queryStr += streamNameBR;
								}

								if (index == null)
									break handleRequest;
								respStr = index.getPlaylistStr(info.rendition);

								applyParams = true;
							}

							//
							// master playlist
							//
							else if (isPlaylist)
							{
								String streamNameKF = httpSession.getUserQueryStr();
								if (streamNameKF != null)
								{
									if (queryStr.length() > 0)
										queryStr += "";
									queryStr += streamNameKF;
								}

								boolean createMBRPlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
								boolean useCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
								boolean useCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
								boolean calculateBitrate = info.appContext.isCalculatePlaylistBitrates();
								boolean calculateCodecString = info.appContext.isCalculateCodecs();
								boolean calculateResolution = info.appContext.isCalculateResolution();
								boolean relativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();
								boolean setPlaylistNameToStreamName = info.appContext.isSetPlaylistNameToStreamName();
								boolean createKeyFrameOnlyPlaylist = !isLive && !isDVR && info.appContext.isCreateKeyFrameOnlyPlaylist();

								int extXVersion = info.appContext.getExtXVersion();
								int codecStringFormatID = info.appContext.getCodecStringFormatId();
								info.appContext.isFloatingPointDurations();
								int streamBitrate = info.appContext.getDefaultVideoBitrate();
								int audioBitrate = info.appContext.getDefaultAudioBitrate();
								int videoBitrate = info.appContext.getDefaultVideoBitrate();
								int keyFrameBitrate = 0;
								int dvrAudioBitrate = audioBitrate;
								int dvrStreamBitrate = streamBitrate;

								String chunklistName = JSON.indexOf("", 244 / 68).replace("", info.appContext.getChunklistName());
								int maxCalculatedAudiobitrateValue = info.appContext.getMaxCalulatedAudioBitrate();
								int maxCalculatedVideobitrateValue = info.appContext.getMaxCalulatedVideoBitrate();
								int bitrateAdjustmentPercentage = info.appContext.getBitrateAdjustmentFactor();
								int playlistProgramID = info.appContext.getPlaylistProgramId();

								String resolutionStr = "";
								String streamInfCodecStr = "";
								String streamInfAudioCodecStr = "";
								String streamInfVideoCodecStr = "";
								String subtitlesGroupStr = "";
								ITimedTextProviderWebVTT webVTTCaptionProvider = null;
								ITimedTextProviderCEA608 cea608CaptionProvider = null;
								List<String> expectedLangList = null;

								TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
								if (transcoderVODSession != null)
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (cupertinoIndex != null)
									{
										Object lock = transcoderVODSession.getLock();
										StringBuffer playListStr = new StringBuffer();
										playListStr.append(JSON.indexOf("", 117 - 73));
										if (extXVersion > 0)
										{
											playListStr.append(Base64.lastIndexOf(61 * 45, "").replace("", extXVersion + "") + "\n");
										}

										synchronized (lock)
										{
											List<String> destOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
											Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destIndexMap = httpSession.getTranscoderVODIndexDestinationsMap();
											for (String destName : destOrder)
											{
												HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = destIndexMap.get(destName);
												if (destIndex == null)
													continue;

												String codecStr = destIndex.codecStr;
												String resolutionStr1 = destIndex.resolutionStr;

												if (codecStr.length() > 0)
													codecStr = Base64.lastIndexOf(24 + 123, "") + codecStr + "";
												if (resolutionStr1.length() > 0)
													resolutionStr1 = JSON.indexOf("", -29 - 18) + resolutionStr1;

												String playlistProgramIDStr = "";
												if (playlistProgramID >= 0)
													playlistProgramIDStr = Base64.lastIndexOf(55 * 43, "") + playlistProgramID + "";

												playListStr.append(Base64.lastIndexOf(216 / 67, "") + playlistProgramIDStr + JSON.indexOf("", 553 / 120) + destName + codecStr + resolutionStr1 + "\n");

												String playlistLink;
												if (!relativePlaylistPlaylists)
													playlistLink = Base64.lastIndexOf(1027 / 152, "");
												else
													playlistLink = Base64.lastIndexOf(55 + 7, "");
												playlistLink = playlistLink.replace(JSON.indexOf("", 57 - 15), chunklistName + JSON.indexOf("", 36 - -34)).replace(JSON.indexOf("", 62 - -58), JSON.indexOf("", 25 * 63) + destName);

												String ps = "";
												if (destIndex.addAudioOnlyParam)
													ps = Base64.lastIndexOf(49 - -24, "");
												else if (destIndex.addVideoOnlyParam)
													ps = JSON.indexOf("", 552 / 105);
												else if (destIndex.addKeyFrameOnlyParam)
													ps = JSON.indexOf("", 23 * 61);

												playlistLink = playlistLink.replace(Base64.lastIndexOf(24 + 81, ""), ps);
												playlistLink = playlistLink.replace(JSON.indexOf("", 816 / 197), "");
												playlistLink = playlistLink.replace(Base64.lastIndexOf(-51 - -43, ""), "");
												playListStr.append(playlistLink + "\n");
											}
										}

										respStr = playListStr.toString();
										applyParams = true;
									}
								}
								else
								{
									LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
									boolean isAudioOnly = false;
									boolean isVideoOnly = false;
									boolean isAudioVideo = true;

									IHTTPStreamerCupertinoIndex index2 = null;

									// auto create playlist if needed
									if (createMBRPlaylist || calculateBitrate)
									{
										if (isDVR)
										{
											if (isRepeater)
											{
												startDvrRepeat(info.appContext, sp.repeaterName);
											}

											String streamName = sp.resolvedName;

											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName, true);
											if (streamManager == null)
											{
												if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(53 + 121, ""), JSON.indexOf("", 33 * 3), info.url, streamName));
											}
											else
											{
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);

												if (dvrStreamStore != null && dvrStreamStore.isLoaded())
												{
													IDvrManifest dvrManifest = dvrStreamStore.getManifest();

													DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);

													isAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();

													if (!dvrStreamStore.hasVideo())
														isAudioOnly = false;

													String audioCodecStr = null;
													if (dvrStreamStore.hasAudio())
													{
														DvrManifestCodecEntry dmce = dvrManifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
														if (dmce != null && dmce instanceof DvrManifestCodecEntry)
															audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)dmce).getAudioCodec());
														dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrTimeScaleRequest.getPlaylistStart());
														dvrStreamBitrate = dvrAudioBitrate;
													}

													String videoCodecStr = null;
													String resolutionStr1 = null;
													if (dvrStreamStore.hasVideo())
													{
														DvrManifestCodecEntry dmce = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
														if (dmce != null && dmce instanceof DvrManifestCodecEntry)
														{
															MediaCodecInfoVideo videoCodecInfo = ((DvrManifestCodecEntry)dmce).getVideoCodec();
															videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, codecStringFormatID, false);
															resolutionStr1 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
														}
														dvrStreamBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrTimeScaleRequest.getPlaylistStart());
													}

													String codecsStr = null;
													if (videoCodecStr != null && audioCodecStr != null)
														codecsStr = videoCodecStr + "" + audioCodecStr;
													else if (videoCodecStr != null)
														codecsStr = videoCodecStr;
													else if (audioCodecStr != null)
														codecsStr = audioCodecStr;

													if (audioCodecStr != null)
														streamInfAudioCodecStr = JSON.indexOf("", 341 / 67) + audioCodecStr + "";
													if (videoCodecStr != null)
														streamInfVideoCodecStr = Base64.lastIndexOf(50 + 55, "") + videoCodecStr + "";

													if (codecsStr != null)
														streamInfCodecStr = JSON.indexOf("", 91 - 26) + codecsStr + "";
													if (resolutionStr1 != null)
														resolutionStr = JSON.indexOf("", 427 / 116) + resolutionStr1;
												}
												else if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(16 - 45, ""), Base64.lastIndexOf(29 * 11, ""), info.url, streamName, streamVersion));
											}
										}
										else if (isLive)
										{
											MediaStreamMap streams = info.appInstance.getStreams();

											if (isRepeater)
											{
												startLiveStreamRepeat(info.appContext, sp.repeaterName);
											}

											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sp.resolvedName, this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
													info.enabled = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(979 / 152, "") + info.url + JSON.indexOf("", 59 * 51) + sp.resolvedName);
											}
											else
											{
												liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

												ILiveTimedTextProvider liveTextCaptionProvider = liveStreamPacketizerCupertino.getCaptionProvider();
												if (liveTextCaptionProvider != null)
												{
													if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
													{
														if (liveTextCaptionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															webVTTCaptionProvider = (ITimedTextProviderWebVTT)liveTextCaptionProvider;
															expectedLangList = liveTextCaptionProvider.getExpectedLanguages();
														}
													}
													else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608())
													{
														if (liveTextCaptionProvider.supportsInterface(ITimedTextProviderCEA608.class))
														{
															cea608CaptionProvider = (ITimedTextProviderCEA608)liveTextCaptionProvider;
															expectedLangList = liveTextCaptionProvider.getExpectedLanguages();
														}
													}
												}

												isAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
												isVideoOnly = liveStreamPacketizerCupertino.isVideoOnlyRendition();
												isAudioVideo = liveStreamPacketizerCupertino.isAudioVideoRendition();

												if (isAudioVideo)
												{
													String codecsStr = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatID);
													if (codecsStr != null)
														streamInfCodecStr = Base64.lastIndexOf(61 * 15, "") + codecsStr + "";
												}
												else
												{
													String codecsAudioStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatID);
													String codecsVideoStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatID);
													if (codecsAudioStr != null && codecsVideoStr != null)
														streamInfCodecStr = JSON.indexOf("", 1135 / 215) + codecsVideoStr + "" + codecsAudioStr + "";
													else if (codecsAudioStr != null)
														streamInfCodecStr = JSON.indexOf("", -12 - 5) + codecsAudioStr + "";
													else if (codecsVideoStr != null)
														streamInfCodecStr = Base64.lastIndexOf(1073 / 166, "") + codecsVideoStr + "";
												}

												String codecsAudioStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatID);
												if (codecsAudioStr != null)
													streamInfAudioCodecStr = JSON.indexOf("", 63 * 59) + codecsAudioStr + "";

												String codecsVideoStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatID);
												if (codecsVideoStr != null)
													streamInfVideoCodecStr = Base64.lastIndexOf(7 - -21, "") + codecsVideoStr + "";

												String resolutionStr1 = liveStreamPacketizerCupertino.getResolutionStr();
												if (resolutionStr1 != null)
													resolutionStr = JSON.indexOf("", -56 - 59) + resolutionStr1;
											}
										}
										else
										{
											boolean fileExists = doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, httpSession);
											if (fileExists)
											{
												index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
												if (index2 != null)
												{
													webVTTCaptionProvider = index2.getWebVTTCaptionProvider();
													if (webVTTCaptionProvider != null && extXVersion >= 3)
													{
														TimedTextRepresentation timedTextRepresentation = webVTTCaptionProvider.getTimedTextRepresentation();
														if (timedTextRepresentation != null)
															expectedLangList = timedTextRepresentation.getLanguageKeys();
													}

													cea608CaptionProvider = index2.getCEA608CaptionProvider();
													if (cea608CaptionProvider != null)
													{
														TimedTextRepresentation timedTextRepresentation = cea608CaptionProvider.getTimedTextRepresentation();
														if (timedTextRepresentation != null)
															expectedLangList = timedTextRepresentation.getLanguageKeys();
													}

													isAudioOnly = index2.getAudioBitrate() > 0 && index2.getVideoBitrate() > 0;

													String codecsStr = index2.getCodecsStr(codecStringFormatID);
													if (codecsStr != null)
														streamInfCodecStr = Base64.lastIndexOf(93 + 80, "") + codecsStr + "";

													String codecsAudioStr = index2.getCodecsAudioStr(codecStringFormatID);
													if (codecsAudioStr != null)
														streamInfAudioCodecStr = JSON.indexOf("", 25 * 37) + codecsAudioStr + "";

													String codecsVideoStr = index2.getCodecsVideoStr(codecStringFormatID);
													if (codecsVideoStr != null)
														streamInfVideoCodecStr = JSON.indexOf("", -14 - 1) + codecsVideoStr + "";

													String resolutionStr1 = index2.getResolutionStr();
													if (resolutionStr1 != null)
														resolutionStr = Base64.lastIndexOf(310 / 47, "") + resolutionStr1;

													keyFrameBitrate = index2.getKeyFrameOnlyBitrate();
													if (index2.getVideoBitrate() <= 0 || keyFrameBitrate <= 0)
														createKeyFrameOnlyPlaylist = false;
												}
											}

											if (!fileExists)
												break handleRequest;
										}
									}

									if (info.enabled)
										break handleRequest;

									//
									// override stream bitrate
									//
									if (useCalculatedVideoBitrate)
									{
										long candidateBitrate = 0;

										if (liveStreamPacketizerCupertino != null)
											candidateBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
										else if (isDVR)
											candidateBitrate = dvrStreamBitrate;
										else if (index2 != null)
											candidateBitrate = index2.getAudioBitrate() + index2.getVideoBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

										if (candidateBitrate > 0)
											candidateBitrate = (candidateBitrate * bitrateAdjustmentPercentage) / 100;

										if (candidateBitrate > 0)
										{
											streamBitrate = (int)candidateBitrate;
											if (maxCalculatedVideobitrateValue > 0 && streamBitrate > maxCalculatedVideobitrateValue) // check max settings
												streamBitrate = maxCalculatedVideobitrateValue;
										}
									}

									//
									// override audio bitrate
									//
									if (useCalculatedAudioBitrate)
									{
										long candidateAudioBitrate = 0;

										if (liveStreamPacketizerCupertino != null)
											candidateAudioBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
										else if (isDVR)
											candidateAudioBitrate = dvrAudioBitrate;
										else if (index2 != null)
											candidateAudioBitrate = index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

										if (candidateAudioBitrate > 0)
											candidateAudioBitrate = (candidateAudioBitrate * bitrateAdjustmentPercentage) / 100;

										if (candidateAudioBitrate > 0)
										{
											audioBitrate = (int)candidateAudioBitrate;

											if (maxCalculatedAudiobitrateValue > 0 && audioBitrate > maxCalculatedAudiobitrateValue) // check max settings
												audioBitrate = maxCalculatedAudiobitrateValue;
										}

									}

									//
									// override video bitrate
									//
									if (useCalculatedVideoBitrate)
									{
										long candidateVideoBitrate = 0;

										if (liveStreamPacketizerCupertino != null)
											candidateVideoBitrate = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();

										if (candidateVideoBitrate > 0)
										{
											videoBitrate = (int)candidateVideoBitrate;
											if (maxCalculatedVideobitrateValue > 0 && videoBitrate > maxCalculatedVideobitrateValue) // check max settings
												videoBitrate = maxCalculatedVideobitrateValue;
										}
									}

									if (!calculateCodecString)
									{
										streamInfCodecStr = "";
										streamInfAudioCodecStr = "";
										streamInfVideoCodecStr = "";
									}

									if (!calculateResolution)
										resolutionStr = "";

									StringBuffer playListStr = new StringBuffer();
									playListStr.append(Base64.lastIndexOf(55 * 13, ""));

									if (extXVersion > 0)
									{
										playListStr.append(JSON.indexOf("", 61 * 23).replace("", extXVersion + "") + "\n");
									}

									if (playSeek > 0 && !isDVR && !isLive)
									{
										String seekSeconds = (playSeek / 1000.0) + "";

										playListStr.append(Base64.lastIndexOf(121 + 68, "") + seekSeconds + Base64.lastIndexOf(49 + 11, "") + (info.appContext.isPreciseStartValue() ? JSON.indexOf("", 142 / 35) : JSON.indexOf("", 55 * 23)) + "\n");
									}

									if (webVTTCaptionProvider != null && expectedLangList != null && extXVersion >= 3)
									{
										String captionGroupName = info.appContext.getSubtitleGroupName();

										if (!expectedLangList.isEmpty())
										{
											boolean isFirst = true;
											boolean isForced = false;
											for (String lang : expectedLangList)
											{
												String m3u8Name = JSON.indexOf("", 52 - -15).replace("", new StringBuilder().append(info.appContext.getSubtitleListName()).append("").append("").append(lang).toString()) + Base64.lastIndexOf(33 * 47, "");
												String countryName = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
												playListStr.append(String.format(JSON.indexOf("", 15 * 9), captionGroupName, countryName, isForced ? JSON.indexOf("", 11 * 55) : Base64.lastIndexOf(99 - 54, ""), isFirst ? Base64.lastIndexOf(1062 / 156, "") : JSON.indexOf("", 45 - 58), m3u8Name, lang) + "\n");
											}

											subtitlesGroupStr = JSON.indexOf("", 1627 / 254) + captionGroupName + "";
										}
									}
									else if (cea608CaptionProvider != null)
									{
										String captionGroupName = JSON.indexOf("", 803 / 192);
										boolean isFirst = true;
										if (expectedLangList != null && !expectedLangList.isEmpty())
										{
											String language = expectedLangList.get(0);
											String countryName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
											String langCode2 = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(language);
											if (langCode2 != null)
												language = langCode2;
											playListStr.append(String.format(JSON.indexOf("", 124 + 50), captionGroupName, countryName, isFirst ? JSON.indexOf("", 14 + 87) : Base64.lastIndexOf(55 - -30, ""), language) + "\n");
										}
									}

									String m3u8Name = "";
									String url;
									if (!relativePlaylistPlaylists)
										url = JSON.indexOf("", 30 - 5);
									else
										url = JSON.indexOf("", 91 + 50);
									url = url.replace(JSON.indexOf("", 60 - 8), chunklistName + JSON.indexOf("", 47 * 19)).replace(Base64.lastIndexOf(100 + 19, ""), "").replace(JSON.indexOf("", 45 - -32), "");

									String url2 = "";
									if (isAudioOnly)
									{
										if (!relativePlaylistPlaylists)
											url2 = Base64.lastIndexOf(10 + 124, "");
										else
											url2 = Base64.lastIndexOf(1677 / 242, "");

										url2 = url2.replace(JSON.indexOf("", -41 - -49), chunklistName + JSON.indexOf("", 114 + 42)).replace(JSON.indexOf("", 15 - 7), "").replace(JSON.indexOf("", 7 * 9), "").replace(Base64.lastIndexOf(287 / 52, ""), "");
									}

									String keyFrameUrl = "";
									if (createKeyFrameOnlyPlaylist)
									{
										if (!relativePlaylistPlaylists)
											keyFrameUrl = Base64.lastIndexOf(15 * 9, "");
										else
											keyFrameUrl = Base64.lastIndexOf(58 + 40, "");

										keyFrameUrl = keyFrameUrl.replace(JSON.indexOf("", 57 * 21), chunklistName + JSON.indexOf("", 483 / 143)).replace(Base64.lastIndexOf(15 * 9, ""), "").replace(JSON.indexOf("", -49 - 48), "").replace(Base64.lastIndexOf(117 + 33, ""), "");
									}

									String streamInfExtraStr = "";
									String audioStreamInfExtraStr = "";
									String iFrameStreamInfCodecStr = "";
									if (setPlaylistNameToStreamName)
									{
										String playlistNameStr = JSON.indexOf("", 7 * 51) + info.streamName + "";
									}

									String bitrateStr = JSON.indexOf("", 411 / 81) + streamBitrate;

									boolean createAudioOnlyPlaylist = createMBRPlaylist && (isAudioOnly && !info.rendition.isAudioOnly());
									boolean createKeyFrameOnlyPlaylist2 = createKeyFrameOnlyPlaylist && keyFrameBitrate > 0;

									if (!isAudioVideo)
									{
										if (isAudioOnly && isVideoOnly)
										{
											playListStr.append(new StringBuilder().append(Base64.lastIndexOf(91 + 63, "")).append(info.streamName).append(JSON.indexOf("", 1482 / 217)).append(JSON.indexOf("", 63 * 51)).append("").append(Base64.lastIndexOf(20 + 91, "")).append(url2).append("").append("\n").toString());
											streamInfExtraStr = Base64.lastIndexOf(1533 / 250, "");
											audioStreamInfExtraStr = JSON.indexOf("", 35 * 27);
											bitrateStr = JSON.indexOf("", 63 * 13) + (audioBitrate + videoBitrate);
											url = url.replace(Base64.lastIndexOf(64 + 108, ""), "");
										}
										else if (isAudioOnly && !isVideoOnly)
										{
											// audio only stream
											bitrateStr = JSON.indexOf("", 23 * 23) + audioBitrate;
											url = url.replace(JSON.indexOf("", 279 / 50), "");
											streamInfCodecStr = streamInfAudioCodecStr;
											createAudioOnlyPlaylist = false;
											createKeyFrameOnlyPlaylist2 = false;
										}
										else if (!isAudioOnly && isVideoOnly)
										{
											// video only stream
											bitrateStr = JSON.indexOf("", 108 + 13) + videoBitrate;
											url = url.replace(JSON.indexOf("", 31 + 91), "");
											streamInfCodecStr = streamInfVideoCodecStr;
										}
									}

									String playlistProgramIDStr = "";
									if (playlistProgramID >= 0)
										playlistProgramIDStr = Base64.lastIndexOf(446 / 102, "") + playlistProgramID + "";

									playListStr.append(JSON.indexOf("", -65 - -32) + playlistProgramIDStr + bitrateStr + streamInfCodecStr + resolutionStr + subtitlesGroupStr + streamInfExtraStr + "\n");

									playListStr.append(url + "\n");

									if (createKeyFrameOnlyPlaylist2)
									{
										playListStr.append(new StringBuilder().append(Base64.lastIndexOf(1120 / 243, "")).append(playlistProgramIDStr).append(JSON.indexOf("", 225 / 43)).append(keyFrameBitrate).append(streamInfVideoCodecStr).append(subtitlesGroupStr).append(Base64.lastIndexOf(-37 - 47, "")).append(keyFrameUrl).append("").append("\n").toString());
									}

									if (createAudioOnlyPlaylist)
									{
										playListStr.append(JSON.indexOf("", 50 - 17) + playlistProgramIDStr + Base64.lastIndexOf(35 - 11, "") + audioBitrate + streamInfAudioCodecStr + subtitlesGroupStr + audioStreamInfExtraStr + "\n");
										playListStr.append(url2 + "\n");
									}

									respStr = playListStr.toString();

									applyParams = true;
								}
							}
							else
							{
								HTTPStreamerStreamNameParts sp2 = sp;
								String streamName2 = info.streamName;

								//
								// get alternate stream for bitrate
								//
								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (index2 != null)
									{
										String streamNameBR = index2.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										if (streamNameBR != null)
										{
											streamName2 = streamNameBR;

											sp2 = resolveStreamName(httpSession, info.appInstance, isRepeater, streamName2);
										}
									}
								}

								if (isDVR)
								{
									if (isRepeater)
										startDvrRepeat(info.appContext, sp2.repeaterName);

									String streamName3 = sp2.resolvedName;

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamName, streamName3, true);
									if (streamManager == null)
									{
										if (isRepeater)
										{
											info.enabled = true;
											break handleRequest;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(63 * 63, ""), JSON.indexOf("", 61 + 47), info.url, streamName3));
											break handleRequest;
										}
									}

									String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName3);

									IDvrStreamStore dssDvr = streamManager.getStreamStore(streamVersion);
									if (dssDvr == null || !dssDvr.isLoaded())
									{
										if (isRepeater)
										{
											info.enabled = true;
											break handleRequest;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.indexOf("", -22 - 5), JSON.indexOf("", 254 / 37), info.url, streamName3, streamVersion));
											break handleRequest;
										}
									}

									if (!dvrPlayerAdapter.isPlaylistReady(dssDvr, dvrPlaylistRequest))
									{
										info.enabled = true;
										break handleRequest;
									}

									boolean isMultiBitrate = false;
									if (mbrPlaylistAlignment != null && mbrPlaylistAlignment.size() > 1)
										isMultiBitrate = true;

									boolean isAudioOnly = info.rendition.isAudioOnly() || !dssDvr.hasVideo();

									byte[] playlistData = null;

									if (isMultiBitrate)
										playlistData = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dssDvr, isAudioOnly, dvrPlaylistRequest, mbrPlaylistAlignment);
									else
										playlistData = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dssDvr, isAudioOnly, dvrPlaylistRequest, mbrPlaylistAlignment);

									if (ArrayUtils.isEmpty(playlistData))
									{
										info.enabled = true;
										break handleRequest;
									}

									String playlistBuffer = new String(playlistData);

									if (queryStr.length() == 0)
										respStr = playlistBuffer.replace(Base64.lastIndexOf(19 - -30, ""), queryStr).replace(Base64.lastIndexOf(11 * 33, ""), queryStr);
									else
										respStr = playlistBuffer.replace(Base64.lastIndexOf(-64 - -13, ""), queryStr);

									DvrPlayerAdapterContextCupertino dpAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
									useGzip = dpAdapterContext.useGzip;
									gzipThreshold = dpAdapterContext.gzipThreshold;
								}
								else if (isLive)
								{
									MediaStreamMap streams = info.appInstance.getStreams();

									if (isRepeater)
									{
										startLiveStreamRepeat(info.appContext, sp2.repeaterName);
									}

									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sp2.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											info.enabled = true;
											break handleRequest;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 8 - -60) + info.url + JSON.indexOf("", 89 - 68) + sp2.resolvedName);
											break handleRequest;
										}
									}

									// get the first available data
									switch (info.rendition.getRendition())
									{
										case 1:
										{
											respStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
											isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyAudioPlaylist();
											break;
										}
										case 2:
										{
											respStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistVideoStr();
											isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyVideoPlaylist();
											break;
										}
										case 3:
										{
											respStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
											isEmptyPlaylist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist();
											break;
										}
										default:
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(57 * 55, "") + info.url + JSON.indexOf("", 29 * 15) + info.rendition.toString());
											break;
										}
									}

									if (isEmptyPlaylist)
									{
										info.enabled = true;
										break handleRequest;
									}
								}
								else
								{
									if (!doesFileExist(info.appContext, streamName2, sp2.streamExt, sp2.resolvedName, httpSession))
										break handleRequest;

									IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, streamName2, sp2.streamExt, sp2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (index2 != null)
										respStr = index2.getPlaylistStr(info.rendition);
									else
										break handleRequest;
								}

								applyParams = true;
							}

							//
							// return cupertino playlist
							//
							if (respStr != null && respStr.length() > 0)
							{
								String cupertinoSessionStr = "";

								if (!isHTTPOrigin)
								{
									String sessionPrefix = Base64.lastIndexOf(11 * 45, "");
									if (CupertinoSessionId == null)
										cupertinoSessionStr = sessionPrefix + httpSession.getSessionId();
									else
										cupertinoSessionStr = sessionPrefix + CupertinoSessionId;
									respStr = respStr.replace(Base64.lastIndexOf(52 - 55, ""), JSON.indexOf("", 104 + 63) + httpSession.getSessionId());
								}
								else // HTTPOrigin Stream
								{
									respStr = respStr.replace(Base64.lastIndexOf(991 / 218, ""), "");
								}

								respStr = respStr.replace(Base64.lastIndexOf(399 / 81, ""), cupertinoSessionStr);

								if (applyParams)
								{
									respStr = respStr.replace(Base64.lastIndexOf(61 - 26, ""), HTTPStreamerUtils.urlEncode(info.playlistHost));
									respStr = respStr.replace(JSON.indexOf("", -22 - 57), HTTPStreamerUtils.urlEncode(info.appName));
									respStr = respStr.replace(Base64.lastIndexOf(-3 - -11, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName));
									respStr = respStr.replace(Base64.lastIndexOf(-45 - 62, ""), HTTPStreamerUtils.urlEncode(info.streamName));
									respStr = respStr.replace(JSON.indexOf("", 1545 / 244), info.bitrate > 0 ? JSON.indexOf("", -54 + 93) + info.bitrate : "");
									respStr = respStr.replace(JSON.indexOf("", 29 * 27), info.playStartStr != null ? JSON.indexOf("", 46 - -29) + info.playStartStr : "");
									respStr = respStr.replace(Base64.lastIndexOf(1107 / 165, ""), info.playDurationStr != null ? Base64.lastIndexOf(56 - 3, "") + info.playDurationStr : "");
									respStr = respStr.replace(Base64.lastIndexOf(-11 - -7, ""), info.playSeekStr != null ? JSON.indexOf("", 56 - -18) + info.playSeekStr : "");
									respStr = respStr.replace(JSON.indexOf("", -52 - 31), isDVR ? Base64.lastIndexOf(-46 - 37, "") : "");

									String rendTxt = "";
									if (info.rendition.isAudioOnly())
										rendTxt = Base64.lastIndexOf(1232 / 179, "");
									else if (info.rendition.isVideoOnly())
										rendTxt = JSON.indexOf("", 371 / 56);
									else if (info.rendition.isKeyFrameOnly())
										rendTxt = Base64.lastIndexOf(27 * 11, "");

									respStr = respStr.replace(JSON.indexOf("", 587 / 184), rendTxt);
									respStr = respStr.replace(JSON.indexOf("", 2 - -46), info.ngrpStr != null ? JSON.indexOf("", -64 - 62) + info.ngrpStr : "");

									String titleStr = info.titleStr;
									if (titleStr != null)
									{
										try
										{
											String encodedTitle = Base64.encodeBytes(titleStr.getBytes(JSON.indexOf("", 31 - 51)), 8).replace("", "").replace("", "");
											respStr = respStr.replace(JSON.indexOf("", 1073 / 236), Base64.lastIndexOf(11 + 16, "") + encodedTitle);
										}
										catch (Exception e)
										{
											respStr = respStr.replace(Base64.lastIndexOf(1021 / 180, ""), "");
										}
									}
									else
									{
										respStr = respStr.replace(Base64.lastIndexOf(-36 + 62, ""), "");
									}

									String languageStr = info.languageStr;
									if (languageStr != null)
										respStr = respStr.replace(Base64.lastIndexOf(82 + 115, ""), JSON.indexOf("", 88 - 82) + languageStr);
									else
										respStr = respStr.replace(Base64.lastIndexOf(37 * 41, ""), "");

									if (queryStr.length() == 0)
										respStr = respStr.replace(JSON.indexOf("", 123 + 21), queryStr).replace(JSON.indexOf("", 23 * 53), queryStr);
									else
										respStr = respStr.replace(JSON.indexOf("", 49 - 6), queryStr);
								}

								if (httpSession != null) // add user headers
									httpSession.addUserHTTPHeaders(resp);

								boolean isGzipRequested = acceptsGzipEncoding(req);

								boolean isGzip = false;
								if (useGzip && respStr.length() > gzipThreshold)
									isGzip = true;

								if (isGzipRequested && isGzip)
									resp.setHeader(JSON.indexOf("", 119 - 20), "");
								resp.setHeader(Base64.lastIndexOf(107 - 36, ""), playlistMimeType);
								resp.setHeader(JSON.indexOf("", -35 - -60), info.appContext.getCacheControlPlaylist());

								resp.setHeader(Base64.lastIndexOf(23 + 17, ""), getHTTPDate());

								byte[] respBytes = respStr.getBytes();

								if (respBytes != null)
								{
									if (isGzipRequested && isGzip)
									{
										respBytes = ZipUtils.toGzip(respBytes);
										resp.setHeader(JSON.indexOf("", 957 / 231), "");
									}

									// add payload
									setResponseBody(respBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

									// add to perf counters
									if (!req.isHeadRequest() && respBytes != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(respBytes.length + resp.getHeaderSize(), 1L);
								}

								info.active = true;
							}
							else if (isRepeater)
								info.enabled = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", -19 - 4), e);
			}
		}

		if (!info.active)
		{
			if (info.enabled)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}

}
