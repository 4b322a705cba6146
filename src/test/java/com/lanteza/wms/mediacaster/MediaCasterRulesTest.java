/*
 * Two media caster rules are checked here. A validator with a start timeout of 1, run twice 20 ms
 * apart, is expected to reject a ShoutCast caster whose stream sits in a name group linked through
 * "b" to a second group. Id strings built by MediaCasterItem.getIdString must parse back to the
 * stream name and to the packetizer or repeater given.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaCasterRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theNamesOfAStalledCastersLinkedGroupsAreGathered() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		// The vhost gets a fresh temporary home, so no config left by another test is read.
		vhost.init(tmp.newFolder("home").getPath());
		vhost.getStreamTypes().getStreamDefs().put("pulled", new StreamItem("pulled", ShoutCastPullTest.Pulled.class.getName(), null));
		// The third argument "pulled" must match the stream type key added just above, or the
		// caster has no stream class to publish into.
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "pulled"));
		IApplicationInstance appInstance = new Application("radio", vhost).getAppInstance("_definst_");
		// Stream storage also goes to a temporary folder, so nothing is written outside the test's
		// tree.
		appInstance.setStreamStorageDir(tmp.newFolder().getPath());
		try
		{
			appInstance.startMediaCasterStream("station", "", "shoutcast");
			IMediaCaster caster = appInstance.getMediaCasterStreams().getMediaCaster("station").getMediaCaster();
			// the stalled caster's group names "b", whose other group names "c"
			MediaStreamMapGroup first = new MediaStreamMapGroup();
			first.setName("first");
			// The group entry is the caster stream's ext followed by its name, the form a group
			// must hold to match that stream.
			first.add(caster.getStream().getExt() + caster.getStream().getName());
			first.add("b");
			first.add("z");
			MediaStreamMapGroup second = new MediaStreamMapGroup();
			second.setName("second");
			second.add("b");
			second.add("c");
			appInstance.getStreams().addNameGroup(first);
			appInstance.getStreams().addNameGroup(second);

			MediaCasterStreamValidator validator = new MediaCasterStreamValidator(appInstance);
			validator.setStreamStartTimeout(1);
			// The first call is the caster's first validation; the second comes after a 20 ms
			// pause with a start timeout of 1, and its false result marks the caster as stalled.
			validator.onValidateMediaCaster(appInstance, caster);
			Thread.sleep(20);
			assertFalse(validator.onValidateMediaCaster(appInstance, caster));
			validator.onValidateMediaCastersStop(appInstance);
		}
		finally
		{
			// Stopping the caster and shutting the vhost in finally leaves no running caster
			// behind when an assertion fails.
			appInstance.stopMediaCasterStream("station");
			vhost.shutdown();
		}
	}

	@Test
	public void idStringsNameTheStreamAndThePacketizerOrRepeaterItIsPulledFor()
	{
		// a plain pull is published under its own name
		assertEquals("cams/front", MediaCasterItem.getIdString("cams/front", null, null));
		MediaCasterStreamId plain = MediaCasterItem.parseIdString("cams/front");
		assertEquals("cams/front", plain.getName());
		assertNull(plain.getLiveStreamPacketizer());
		assertNull(plain.getLiveStreamRepeater());

		// A round trip through getIdString and parseIdString with only a repeater keeps the name
		// and the repeater and leaves the packetizer null.
		MediaCasterStreamId edge = MediaCasterItem.parseIdString(MediaCasterItem.getIdString("cams/front", null, "cupertinostreamingrepeater"));
		assertEquals("cams/front", edge.getName());
		assertNull(edge.getLiveStreamPacketizer());
		assertEquals("cupertinostreamingrepeater", edge.getLiveStreamRepeater());

		MediaCasterItem def = new MediaCasterItem("rtp", "com.lanteza.wms.mediacaster.rtp.RTPMediaCaster", "rtp-live");
		// A definition maps an id string carrying a packetizer back to the bare stream name.
		assertEquals("cams/front", def.idStringToName(MediaCasterItem.getIdString("cams/front", "smoothstreamingpacketizer", null)));
	}
}
