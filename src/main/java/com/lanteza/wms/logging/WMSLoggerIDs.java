/*
 * Holds the fixed vocabulary of a structured server log: field keys, event category and event type
 * names, numeric status results for each kind of operation, and client protocol labels. Each named
 * constant is a static final literal. The compiler inlines such a value into any class that reads
 * it, so those classes must be recompiled when a value changes. The field, category and event
 * arrays work differently. They are filled once, when the class initializes, by calls into the
 * Base64 and JSON helpers of com.lanteza.util, so their contents exist only at run time and are
 * never inlined. The class has no instance fields and no methods, and is used only through its
 * static members.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Declares no constructor, so Java supplies a public no-argument one. An instance carries nothing
 * beyond these statics.
 */
public class WMSLoggerIDs
{
	// field names
	public static final String FD_x_event = "x-event";
	/**
	 * Keys follow the prefix scheme of the W3C extended log file format. c- marks client data, s-
	 * server data, cs- data sent from client to server, sc- data sent from server to client, and
	 * x- application-defined fields. The unprefixed date and time are that format's standard
	 * fields.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "tz";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "c-ip";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * Byte counts are directional by prefix: cs-bytes is traffic from client to server, and
	 * sc-bytes is the reverse. The cs-stream-bytes and sc-stream-bytes keys keep the same
	 * direction rule.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "s-ip";
	public static final String FD_x_duration = "x-duration";
	/**
	 * The value logged under this key is one of the STAT_ codes below. Those codes reuse the same
	 * numbers across operations, so a status is read together with the event that produced it.
	 */
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "x-file-ext";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	// field name list
	public static final String[] FD_ALL = { /* 00 */JSON.indexOf("-{2.<4/", 61 * 25), /* 01 */JSON.indexOf("r&olzjw~`j", -38 - -48),
			/* 02 */JSON.indexOf("<8.>", -56 - -48), /* 03 */JSON.indexOf("a\u007fz}", 23 * 19), /* 04 */ JSON.indexOf("na", 11 + 15),
			/* 05 */ Base64.lastIndexOf(888 / 220, "|(esp"), /* 06 */ Base64.lastIndexOf(941 / 149, "~*~aexx"),
			/* 07 */ Base64.lastIndexOf(63 * 31, "y/btu"), /* 08 */ Base64.lastIndexOf(409 / 122, "{)dvwagy\u007f"),
			/* 09 */Base64.lastIndexOf(1126 / 166, "e*ay"), /* 10 */JSON.indexOf("h!}|`d~", 37 * 15),
			/* 11 */Base64.lastIndexOf(23 * 13, "x!x|f"), /* 12 */JSON.indexOf("\u007f0lzfdpqaw", 38 + 118),
			/* 13 */Base64.lastIndexOf(23 * 49, "$e<9.>`/(5?&"), /* 14 */Base64.lastIndexOf(37 * 21, "j'h`dkad<{w"),
			/* 15 */Base64.lastIndexOf(60 - 54, "et%ks\u007fi~"), /* 16 */ JSON.indexOf("ud%ks\u007fi~", 657 / 98),
			/* 17 */ Base64.lastIndexOf(124 + 89, "-{$687>"), /* 18 */Base64.lastIndexOf(119 - 113, "~*n`fn!~guu"),
			/* 19 */ Base64.lastIndexOf(-35 - 10, "+y3?;=t6>2:*7"), /* 20 */ JSON.indexOf("s!~~`c", 20 + 23),
			/* 21 */Base64.lastIndexOf(35 * 51, ":)v/),:al/a}qct"), /* 22 */ Base64.lastIndexOf(206 / 55, "pg(uszlkf!ow{ub"),
			/* 23 */ JSON.indexOf("p)lv", 131 / 40), /* 24 */Base64.lastIndexOf(86 + 33, "/u=/)=)70n"),
			/* 25 */Base64.lastIndexOf(116 + 98, ".z+-;/)."), /* 26 */Base64.lastIndexOf(90 + 12, "%4e<8\"a>:*="),
			/* 27 */ JSON.indexOf("gv+rz`'zyh|v", 669 / 158), /* 28 */ Base64.lastIndexOf(33 * 53, "-{$687>q,+:28"),
			/* 29 */JSON.indexOf("}+aaeo&blcj", 399 / 79), /* 30 */ Base64.lastIndexOf(-14 + 20, "~*n`fn!hv{"),
			/* 31 */ JSON.indexOf("&r340*i43\":0", 52 - -42), /* 32 */Base64.lastIndexOf(61 * 11, "g-rwqm(usmd"),
			/* 33 */Base64.lastIndexOf(74 + 118, "8l166,"), /* 34 */JSON.indexOf("}+tm\u007foyeyw", 674 / 127),
			/* 35 */JSON.indexOf("o5zuvqxpk", -29 - -52), /* 36 */JSON.indexOf("~#\u007f\u007fcf", 73 + 100),
	};

	// event categories
	public static final String CAT_server = "server";
	/**
	 * Category values are single lower-case words with no hyphens. Many event names below do use
	 * hyphens, so the two sets do not share one spelling pattern.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	/**
	 * Same text as PROTO_RTSP. The two constants are independent, so changing one leaves the other
	 * unchanged.
	 */
	public static final String CAT_rtsp = "rtsp";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	/**
	 * Category names are not always the bracketed word of the matching protocol label. Here it is
	 * smoothstreaming against http (smooth), and dvrchunk against http (dvr). One cannot be
	 * derived from the other by copying text.
	 */
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "webm";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	// event types
	// connect events
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	// stream events
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	/**
	 * Several stream events are run together without hyphens, such as setbuffertime and
	 * recordstop, while the server and codec events use hyphens. Splitting a name on '-' therefore
	 * does not reliably separate verb from object.
	 */
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	// server / vhost / application events
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	// RTSP events
	public static final String EVT_announce = "announce";
	/**
	 * Lower-case forms of the RTSP request methods ANNOUNCE and DESCRIBE.
	 */
	public static final String EVT_describe = "describe";
	// decoder / encoder events
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	/**
	 * Values follow the pattern coder-track-action: decoder or encoder, audio or video, start or
	 * stop, giving eight combinations. The constant names drop the hyphens that the values keep.
	 */
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	// player control events
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	// category list
	public static final String[] CAT_ALL = { /* 00 */Base64.lastIndexOf(31 * 33, ",estfv"), /* 01 */Base64.lastIndexOf(19 * 63, "{f`ce"),
			/* 02 */Base64.lastIndexOf(654 / 127, "dvwd`ijxdaa"), /* 03 */JSON.indexOf("vct{`ee", 49 * 53),
			/* 04 */ Base64.lastIndexOf(1571 / 236, "uszlkf"), /* 05 */ JSON.indexOf("knhl", 46 - 21),
			/* 06 */ Base64.lastIndexOf(17 * 11, "xim{m4(,,"), /* 07 */ Base64.lastIndexOf(25 + 31, "ktuthumk2$#.-+!"),
			/* 08 */JSON.indexOf("ix}syg}\u007f", 55 * 59), /* 09 */Base64.lastIndexOf(45 + 105, "arzt"),
			/* 10 */JSON.indexOf("07');*%/)?", 99 + 1), /* 11 */Base64.lastIndexOf(88 + 11, ".4 !#):\""), };

	// event list
	public static final String[] EVT_ALL = { /* 00 */Base64.lastIndexOf(37 * 11, "twwt~\u007fi3oeofjjb"),
			/* 01 */JSON.indexOf("fiifli\u007f", 647 / 108), /* 02 */ Base64.lastIndexOf(-24 - -42, "q|z{stl4xnnnj"),
			/* 03 */ Base64.lastIndexOf(959 / 160, "aotkfdeinz"), /* 04 */ JSON.indexOf("used`yc", -23 - -28),
			/* 05 */ JSON.indexOf("z~agqx|e\u007f", -1 - -16), /* 06 */ Base64.lastIndexOf(-3 - -38, "shd\u007f"),
			/* 07 */ Base64.lastIndexOf(55 + 86, "}ozct"), /* 08 */Base64.lastIndexOf(58 - 3, "bvi{nox"),
			/* 09 */Base64.lastIndexOf(-38 - 58, "sdgh"), /* 10 */JSON.indexOf("ppjv", 312 / 86),
			/* 11 */ Base64.lastIndexOf(-11 - -51, "zlid~i"), /* 12 */ Base64.lastIndexOf(975 / 180, "wcdg{nxxb~"),
			/* 13 */ JSON.indexOf("4-;<.>`=;1#&", 53 * 43), /* 14 */ JSON.indexOf("erjo\u007fi1njp0", 105 + 77),
			/* 15 */ Base64.lastIndexOf(31 * 51, "{f`ce?``tdc"), /* 16 */ Base64.lastIndexOf(17 * 61, "{f`ce?``zf"),
			/* 17 */JSON.indexOf("fxy'xxl|{", 31 * 25), /* 18 */
			Base64.lastIndexOf(191 / 36, "dvw%z~d|"), /* 19 */JSON.indexOf("gjkjmg~", 181 / 38), /* 20 */
			Base64.lastIndexOf(14 + 32, "}jdsgurpdcqt\u007f"), /* 21 */Base64.lastIndexOf(63 + 102, "ftbi}o"), /* 22 */
			JSON.indexOf("nn\u007fy|`i", 71 + 67), /* 23 */Base64.lastIndexOf(-57 - 8, "l%5176 '*<0:."), /* 24 */
			JSON.indexOf("bjkirfjo", 33 * 35), /* 25 */Base64.lastIndexOf(733 / 140, "actk{cii"),
			/* 26 */JSON.indexOf("wqvys}k7ziywp-rvbvq", 31 * 13), /* 27 */ Base64.lastIndexOf(972 / 246, "gaficm{'jyig`=bf|d"),
			/* 28 */JSON.indexOf("uwp{qse5os\u007fyr3l4 07", 47 * 31), /* 29 */ Base64.lastIndexOf(1661 / 251, "bbkfnn~ xftt}>gayg"),
			/* 30 */JSON.indexOf("`hdgmoy!l{ky~?``tdc", 7 - 2), /* 31 */ Base64.lastIndexOf(76 + 68, "u\u007fq|ppd:yl~rs0mkoq"),
			/* 32 */Base64.lastIndexOf(27 - 5, "sy{v~~n0hvddm.wqgu|"), /* 33 */ Base64.lastIndexOf(45 - 43, "gmgjbbz$|bhha\"ce}c"), };

	// status codes
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * The codes take HTTP's first-digit classes: 1xx pending, 2xx success, 3xx redirect, 4xx
	 * refused because of the request or a policy, and 5xx failure inside the server. For example,
	 * 404 marks a missing application on connect and a missing stream on play.
	 */
	public static final int STAT_connect_successful = 200;
	/**
	 * Same number as STAT_connect_redirect. A logged 302 on a connect event therefore cannot tell
	 * on its own which of the two outcomes happened.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	/**
	 * A license limit is 413 while a resource limit is 409, so the two kinds of capacity refusal
	 * stay distinguishable in the log.
	 */
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;
	/**
	 * Play, publish, stop and general codes reuse numbers already taken by connect codes, such as
	 * 200, 400, 401 and 500. Mapping a number back to a constant name needs the event type as
	 * well.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * On publish, 409 means the stream is already in use, while on connect the same 409 means a
	 * resource limit. The event decides which applies.
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	public static final int STAT_stop_successful = 200;
	/**
	 * A stop caused by the client disconnecting is logged as 408, not as the 200 of
	 * STAT_stop_successful. A stop record is therefore not a success merely because the stream
	 * ended.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	/**
	 * At the general level only success and internal error are defined. There are no 4xx refusal
	 * codes here.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	// protocol values
	public static final String PROTO_RTMP = "rtmp";
	/**
	 * Protocol labels are display text, not URI schemes. Some hold spaces and parentheses, so they
	 * cannot be used directly as a scheme in a URL.
	 */
	public static final String PROTO_RTMPS = "rtmps";
	/**
	 * The tunneled variants (rtmpt, rtmpts, rtmpte) each carry the same (HTTP-1.1) suffix after
	 * the base name. The non-tunneled rtmp, rtmps and rtmpe have no suffix.
	 */
	public static final String PROTO_RTMPT = "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	/**
	 * The wowz labels are plain lower-case tokens like the non-tunneled rtmp labels, with no
	 * bracketed part.
	 */
	public static final String PROTO_WOWZ = "wowz";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "wowzs";
	public static final String PROTO_RTSP = "rtsp";
	/**
	 * HTTP labels name the delivery format in brackets after the scheme word, for example http
	 * (cupertino) and http (mpegdash).
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "http (dvr)";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * Each https label is an http label with only the scheme word changed, for example http (dvr)
	 * becomes https (dvr), while the bracketed format stays the same.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
