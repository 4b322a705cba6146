/*
 * Serves a single still image taken from a live stream's transcoder over HTTP. Query parameters
 * name the stream and the application instance, plus an optional image format and resolution. The
 * handler resolves, in order, the application, instance, stream, live transcoder, transcoding
 * stream and video source, then asks the source to grab a frame into a GrabResult callback. The
 * callback encodes the frame with ImageIO, and the request thread polls the result through a
 * synchronized getter until bytes appear or grabTimeoutMs runs out. Found bytes are written with a
 * content-type header; every other outcome ends in a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base {
	/**
	 * Total polling budget per request; the default is 1.5 seconds, and setProperties can override
	 * it.
	 */
	int grabTimeoutMs = 1500;
	/**
	 * Pause between polls; with both defaults the loop checks about 31 times (0, 50, ... 1500 ms).
	 */
	int grabRetryDelayMs = 50;

	/**
	 * One instance is made per request; the grab callback writes imageBytes and the request thread
	 * reads it, and it stays null until a frame is encoded.
	 */
	class GrabResult implements ITranscoderFrameGrabResult {
		byte[] imageBytes = null;
		String format = JSON.indexOf("", 859 / 212);
		String streamId = Base64.lastIndexOf(52 - 33, "");

		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame) {
			// If conversion yields null, nothing is stored, and the request times out into a 404.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			if (image != null) {
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
						.info(Base64.lastIndexOf(85 + 92, "") + streamId
								+ Base64.lastIndexOf(63 * 51, "") + format
								+ JSON.indexOf("", 469 / 114)
								+ image.getWidth() + "" + image.getHeight()
								+ Base64.lastIndexOf(1497 / 220, "")
								+ videoFrame.getTimecode());
				try {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// One format value is mapped to a different writer name and all others are
					// passed through; if ImageIO has no writer for it, write returns false and
					// imageBytes becomes an empty array rather than null.
					ImageIO.write(image,
							format.equals(Base64.lastIndexOf(-4 - 2, "")) ? Base64.lastIndexOf(915 / 146, "")
									: format, outputStream);

					// Assignment and getBytes share this object's lock, so the polling thread sees
					// the finished array.
					synchronized (this) {
						imageBytes = outputStream.toByteArray();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
							.error(JSON.indexOf("", 43 * 43) + streamId + Base64.lastIndexOf(35 * 61, ""), e);
				}
			}
		}

		public synchronized byte[] getBytes() {
			return imageBytes;
		}
	}

	@Override
	public void setProperties(WMSProperties props) {
		super.setProperties(props);

		// Each value keeps its current setting when the property is absent.
		grabTimeoutMs = props.getPropertyInt(Base64.lastIndexOf(43 * 25, ""), grabTimeoutMs);
		grabRetryDelayMs = props.getPropertyInt(JSON.indexOf("", 57 * 29), grabRetryDelayMs);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// On failed authentication the method returns before this class sets any response code or
		// body.
		if (!doHTTPAuthentication(vhost, req, resp)) {
			return;
		}

		byte[] imageBytes = null;
		String format = JSON.indexOf("", -10 - 53);

		// retrieve the URL query string
		String queryStr = req.getQueryString();
		// A missing query, stream name or instance parameter each logs a warning and leaves
		// imageBytes null, which yields the 404 below.
		if (queryStr == null) {
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
					.warn(Base64.lastIndexOf(621 / 177, ""));
		}
		// parse the query string into a dictionary
		else {
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

			String streamName = queryParams
					.get(JSON.indexOf("", 25 * 61));
			if (streamName == null) {
				WMSLoggerFactory
						.getLogger(HTTPTranscoderThumbnail.class)
						.warn(Base64.lastIndexOf(39 - -41, ""));
			} else {
				String appInstanceName = queryParams.get(JSON.indexOf("", 1 - 35));
				if (appInstanceName == null) {
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
							.warn(Base64.lastIndexOf(16 - 8, ""));
				} else {
					// pull the image format from the query string
					String format2 = queryParams.get(Base64.lastIndexOf(23 * 45, ""));
					// The format falls back to a default, is trimmed and lowercased, and one alias
					// is then replaced.
					if (format2 == null)
						format2 = Base64.lastIndexOf(1094 / 201, "");
					format = format2.trim().toLowerCase();

					if (format.equals(Base64.lastIndexOf(87 - 26, "")))
						format = JSON.indexOf("", -28 - -40);

					// pull the resolution from the query string
					String resolutionStr = queryParams.get(JSON.indexOf("", -14 + 36));
					int grabWidth = 0, grabHeight = 0;
					// Any parse failure is swallowed, which leaves both sizes at 0 and selects the
					// default-size grab below.
					if (resolutionStr != null) {
						int index = resolutionStr.indexOf("");
						try {
							grabWidth = Integer.parseInt(resolutionStr.substring(0, index));
							grabHeight = Integer.parseInt(resolutionStr.substring(index + 1));
						} catch (Exception e) {
						}
					}

					// The text before the separator names the application and the rest names the
					// instance; when no separator is found past position 0, the whole value is the
					// application and instanceName keeps its default.
					String vhostName = appInstanceName;
					String instanceName = Base64.lastIndexOf(7 + 61, "");
					int nPosInstance = vhostName.indexOf("");
					if (nPosInstance > 0) {
						instanceName = vhostName.substring(nPosInstance + 1);
						vhostName = vhostName.substring(0, nPosInstance);
					}

					IApplication app = vhost.getApplication(vhostName);
					if (app == null) {
						WMSLoggerFactory
								.getLogger(HTTPTranscoderThumbnail.class)
								.warn(JSON.indexOf("", 2 - 23)
										+ vhostName);
					} else {

						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null) {
							WMSLoggerFactory
									.getLogger(HTTPTranscoderThumbnail.class)
									.warn(JSON.indexOf("", 1097 / 205)
											+ vhostName + "" + instanceName);
						} else {
							IMediaStream ms = appInstance.getStreams().getStream(streamName);
							if (ms == null) {
								WMSLoggerFactory
										.getLogger(HTTPTranscoderThumbnail.class)
										.warn(JSON.indexOf("", 59 * 3)
												+ vhostName + ""
												+ instanceName + Base64.lastIndexOf(-1 - -18, "") + streamName);
							} else {
								// Each lookup in this chain logs the path reached so far and stops
								// at the first miss.
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) ms.getLiveStreamTranscoder(JSON.indexOf("", 4 - 3));
								if (liveStreamTranscoder == null) {
									WMSLoggerFactory
											.getLogger(HTTPTranscoderThumbnail.class)
											.warn(JSON.indexOf("", 109 + 59)
													+ vhostName + ""
													+ instanceName + ""
													+ streamName + Base64.lastIndexOf(565 / 107, ""));
								} else {
									TranscoderStream ts = liveStreamTranscoder.getTranscodingStream();
									if (ts == null) {
										WMSLoggerFactory
												.getLogger(HTTPTranscoderThumbnail.class)
												.warn(
														Base64.lastIndexOf(19 * 27, "")
																+ vhostName + ""
																+ instanceName + ""
																+ streamName + Base64.lastIndexOf(11 - -21, ""));
									} else {
										// Without a video source no grab is requested, so the
										// request ends in a 404.
										TranscoderStreamSourceVideo tssv = ts.getSource().getVideo();
										if (tssv != null) {
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamId = vhostName + "" + instanceName + "" + streamName;
											// A custom size is used only when both width and
											// height parsed as positive.
											if (grabWidth > 0 && grabHeight > 0)
												tssv.grabFrame(grabResult, grabWidth, grabHeight);
											else
												tssv.grabFrame(grabResult);

											// wait up to grabTimeoutMs for the frame grab to return
											long startTime = System.currentTimeMillis();
											// If the callback fires after the deadline, the bytes
											// land in a GrabResult no longer read, and the
											// response is still a 404.
											while (System.currentTimeMillis() - startTime <= grabTimeoutMs) {
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;

												try {
													// An interrupted sleep is ignored and polling
													// continues until the deadline.
													Thread.sleep(grabRetryDelayMs);
												} catch (Exception e) {
												}
											}

										} else {
											WMSLoggerFactory
													.getLogger(HTTPTranscoderThumbnail.class)
													.warn(Base64.lastIndexOf(1109 / 199, "") + vhostName
															+ "" + instanceName + "" + streamName + Base64.lastIndexOf(266 / 66, ""));
										}
									}
								}

							}
						}
					}
				}
			}
		}

		// An empty array from a failed encode counts as a result here and is sent with zero bytes.
		try {
			if (imageBytes != null) {
				resp.setHeader(JSON.indexOf("", 74 + 104),
						Base64.lastIndexOf(85 + 114, "") + format);
				OutputStream out = resp.getOutputStream();
				out.write(imageBytes);
			} else {
				// A single 404 covers bad parameters, every lookup miss and a grab that produced
				// nothing in time.
				resp.setResponseCode(404);
			}
		} catch (Exception e) {
			// Errors while writing the response are only logged; no other status is set.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class)
					.error(Base64.lastIndexOf(-10 - -26, ""), e);
		}

	}

}
