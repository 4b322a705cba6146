package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.*;

import com.lanteza.wms.transcoder.model.TranscoderFrameGrabHolder;
import com.lanteza.wms.transcoder.model.TranscoderFrameGrabRunner;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A thumbnail request leaves a frame grab with the transcoder's source video; the scaler hands the grab the next
 * decoded frame (BGRA), and the provider answers with it as an image. Reaching a running transcoder takes a licence
 * (LiveStreamTranscoder's constructor), so the test starts at the source video the request would have found.
 */
public class HTTPTranscoderThumbnailTest
{
	@Test
	public void frameGrabOfTheSourceVideoBecomesTheThumbnailImage() throws Exception
	{
		HTTPTranscoderThumbnail provider = new HTTPTranscoderThumbnail();
		HTTPTranscoderThumbnail.GrabResult grabResult = provider.new GrabResult();
		grabResult.format = "png";
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		sourceVideo.grabFrame(grabResult, 2, 1);

		assertTrue(sourceVideo.isFrameGrabAvailable());
		List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
		assertFalse(sourceVideo.isFrameGrabAvailable());
		assertEquals(1, grabs.size());
		assertEquals(2, grabs.get(0).width);

		// a frame shorter than width x height x 4 bytes makes no image
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.setWidth(2);
		frame.setHeight(1);
		frame.setBytes(new byte[] {0, 0, (byte)255, 0});
		new TranscoderFrameGrabRunner(grabs.get(0), frame).run();
		assertNull(grabResult.getBytes());

		// B, G, R, A: a red and a blue pixel
		frame.setBytes(new byte[] {0, 0, (byte)255, (byte)255, (byte)255, 0, 0, (byte)255});
		new TranscoderFrameGrabRunner(grabs.get(0), frame).run();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(grabResult.getBytes()));
		assertEquals(2, image.getWidth());
		assertEquals(0xFF0000, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, image.getRGB(1, 0) & 0xFFFFFF);
	}
}
