/*
 * Keeps an overlay image as a four-byte-per-pixel buffer inside a TranscoderNativeVideoFrame. The
 * buffer is either given directly or decoded from an image file whose path can contain variables
 * filled in from the application instance and its virtual host. loadImage decodes the file,
 * applies opacity to alpha and records the file's modification time. isImageFileUpdated compares
 * that time with the file on disk so callers can decide when to reload. A private lock guards the
 * frame, path and settings, and loadState limits load logging to changes between success and
 * failure.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;
	
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	private String expandedImagePath = null;
	public int opacity = 100;
	public long lastModDate = -1;
	/**
	 * Guards the frame, the path and the settings. isImageFileUpdated and loadImage call
	 * expandImagePath while already holding it, which works because Java monitors are reentrant.
	 */
	private Object lock = new Object();
	
	private boolean checkForUpdates = false;
	private boolean transparent = false;
	/**
	 * Outcome of the previous loadImage call, used only to decide whether this call's result
	 * should be logged.
	 */
	private int loadState = LOADSTATE_INIT;
	
	public TranscoderVideoOverlayFrame()
	{
	}
	
	public TranscoderVideoOverlayFrame(String path)
	{
		synchronized(lock)
		{
			imagePath = path;
			expandedImagePath = null;
			transparent = false;
		}
	}
	
	/**
	 * An opacity of zero or below marks the overlay transparent even before any image is loaded.
	 */
	public TranscoderVideoOverlayFrame(String path, int inOpacity)
	{
		synchronized(lock)
		{
			imagePath = path;
			expandedImagePath = null;
			opacity = inOpacity;
			transparent = false;
			if (opacity <= 0)
				transparent = true;
		}
	}
	
	/**
	 * buf must hold width*height*4 bytes in the same layout that loadImage produces. The stride is
	 * four bytes per pixel (a width of 320 gives 1280), and the destination size defaults to the
	 * buffer size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] buf)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(buf);
			videoFrame.setStride(width<<2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}
	
	public boolean isGood()
	{
		synchronized (lock)
		{
			return videoFrame.isValid();
		}
	}
	
	/**
	 * Resolves the path once and caches it until setImagePath clears the cache. The variables are
	 * the host name and home path (when the instance has a virtual host), the application name and
	 * the instance name. imagePath must be non-null; both callers check this first.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			if (expandedImagePath == null)
			{
				String imgPath = imagePath;
				if (imgPath.indexOf("") >= 0)
				{
					Map<String, String> env = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						env.put(Base64.lastIndexOf(61 * 25, ""), vhost.getName());
						env.put(JSON.indexOf("", 1149 / 218), vhost.getHomePath());
					}
					env.put(Base64.lastIndexOf(15 * 35, ""), appInstance.getApplication().getName());
					if (this != null)
						env.put(JSON.indexOf("", 36 - -25), appInstance.getName());
					
					imgPath = SystemUtils.expandEnvironmentVariables(imgPath, env);
				}
				expandedImagePath = imgPath;
			}
			return expandedImagePath;
		}
	}

	
	/**
	 * Returns true when the file exists and its modification time differs from the time recorded
	 * by the last successful load. A missing file, a null path or an exception gives false; the
	 * exception is logged.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean hasUpdates = false;
		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
					String st = expandImagePath(appInstance);
			        File imageFile = new File(st);
			        if (imageFile.exists())
			        	hasUpdates = imageFile.lastModified() != lastModDate;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 47 + 67), ex);
		}
		
		return hasUpdates;
	}
	
	/**
	 * Decodes only when forced or when the frame holds no valid data. Returns true only if an
	 * image was decoded and stored during this call.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean bForce)
	{
		boolean isLoaded = false;
		String st = null;
		String errStr = null;
		try
		{
			synchronized(lock)
			{
				if ((bForce || !videoFrame.isValid()) && imagePath != null)
				{
					st = expandImagePath(appInstance);
			        File imageFile = new File(st);
			        if (!imageFile.exists())
			        	errStr = Base64.lastIndexOf(-50 - 3, "");
			        else
			        {
						BufferedImage image = ImageIO.read(imageFile);
						if (image == null)
		                	errStr = JSON.indexOf("", 1097 / 182);
						else
						{
							lastModDate = imageFile.lastModified();
							
							int w = image.getWidth();
							int h = image.getHeight();
							// Four bytes per pixel: a 320x240 image needs 307200 bytes, which is
							// filled row by row.
							byte[] representation = new byte[(w*h)<<2];
							
							int idx = 0;
							boolean nonTransparent = true; 
							for(int y=0;y<h;y++)
								for(int x=0; x<w;x++)
								{
									int rgb = image.getRGB(x, y);
							        // stored as B, G, R, A bytes
									representation[(idx<<2)+0] = (byte) (rgb & 0xff);
									representation[(idx<<2)+1] = (byte) ((rgb>> 8) & 0xff);
									representation[(idx<<2)+2] = (byte) ((rgb>>16) & 0xff);
									rgb = (rgb>>24) & 0xff;
									// Opacity scales each pixel's alpha with integer arithmetic:
									// alpha 255 at opacity 50 becomes 127. Values of 100 and above
									// leave alpha as decoded.
									if (opacity < 100)
										rgb = rgb * opacity / 100;
									if (rgb > 0)
										nonTransparent = false;
									representation[(idx<<2)+3] = (byte) rgb;
									idx++;
								}
							
							// transparent becomes true only when every pixel's alpha is zero after
							// scaling. An empty image leaves the previous flag unchanged.
							if (idx > 0)
								transparent = nonTransparent;

							// A destination size set earlier (by a setter or an earlier load) is
							// kept; only unset sizes take the image's own size.
							if (videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(w);
							if (videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(h);
							
							videoFrame.setFourcc(1095911234L);
							videoFrame.setBytes(representation);
							videoFrame.setStride(w<<2);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(w);
							videoFrame.setHeight(h);
			                isLoaded = true;
						}
			        }
				}
			}
		}
		catch (Exception ex)
		{
			errStr = ex.toString();
		}
		
		if (isLoaded)
		{
			// An info message is logged only when this success follows a failure, so repeated
			// successes log nothing.
			switch (loadState)
			{
				default:
				case LOADSTATE_INIT:
					break;
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.lastIndexOf(81 + 122, "")+st + JSON.indexOf("", -31 + 35));
					break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			// A warning is logged on the first failure after the initial state or a success;
			// further failures stay silent until a load succeeds again.
			switch (loadState)
			{
				default:
				case LOADSTATE_FAILURE:
					break;
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					if (errStr == null)
						errStr = Base64.lastIndexOf(17 * 25, "");
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.indexOf("", 496 / 122)+st + JSON.indexOf("", 31 * 47)+errStr);
					break;
			}
			loadState = LOADSTATE_FAILURE;
		}
		
	    return isLoaded;
	}
	
	/**
	 * The enabled property
	 */
	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}
	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	/**
	 * The videoFrame property
	 */
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	/**
	 * The index property
	 */
	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	/**
	 * The imagePath property
	 */
	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String inImagePath)
	{
		synchronized(lock)
		{
			this.imagePath = inImagePath;
			// Clearing the cached expansion makes the next load or update check resolve the new
			// path.
			expandedImagePath = null;
		}
	}

	/**
	 * The opacity property
	 */
	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}
	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	/**
	 * The dstX property
	 */
	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}
	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstX(dstX);
		}
	}

	/**
	 * The dstY property
	 */
	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}
	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstY(dstY);
		}
		
	}

	/**
	 * The dstWidth property
	 */
	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}
	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstWidth(dstWidth);
		}
		
	}

	/**
	 * The dstHeight property
	 */
	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}
	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstHeight(dstHeight);
		}
		
	}
	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}
	public void setDstAlign(int align)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstAlign(align);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}
	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}
	
	/**
	 * The checkForUpdates property
	 */
	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}
	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	/**
	 * The transparent property
	 */
	public boolean isTransparent()
	{
		return transparent;
	}
}
