/*
 * Holds the video settings of one transcoder destination: frame sizing and display sizes, profile,
 * key-frame interval rules, fourcc, crop, padding, source and destination rectangles and encoder
 * parameters. It also queues pending overlays and frame-grab requests. init first runs the base
 * init, then reads two boolean properties from the destination and derives fourcc from the
 * inherited codec field. One private lock guards the values that other threads may change during
 * encoding. A consumer drains the queues with the getAndClear methods and polls the checkAndClear
 * flags to learn that padding or the destination rectangle changed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{   
    /**
     * Adds the value for key or replaces it. This is the same live map that getEncodingParameters
     * returns, and neither method takes the lock.
     */
    public void addEncodingParameter(String key, String value)
    {
        encodingParameters.put(key, value);
    }
    
    public Map<String, String> getEncodingParameters()
    {
        return encodingParameters;
    }

    /**
     * Only stores the owning destination; properties and fourcc are loaded later, in init.
     */
    public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
    {
        this.destination = destination;
    }
    
    /**
     * Maps a codec id to a fourcc value. Codec 8 gets its own constant, and every other codec
     * keeps the default that the fourcc field also starts with. The result depends on codec alone.
     */
    public static int encoderToFourcc(int codec, int impl)
    {
        int fourcc = 842094169;
        switch(codec)
        {
            case 8:
                fourcc = 808596553;
                break;
        }
        return fourcc;
    }    
    
    @Override
    public void init(TranscoderStreamDestination destination)
    {
        // super.init runs before the fourcc lookup, which reads the codec and implementation
        // fields inherited from the base class.
        super.init(destination);
        
        WMSProperties props = destination.getProperties();
        // Each property lookup passes the current field value as its default, so a missing
        // property keeps the initializer: false for logging, true for caption copying.
        logEncodingParameters = props.getPropertyBoolean(JSON.indexOf("", 24 - -26), logEncodingParameters);
        copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(JSON.indexOf("", 102 + 96), copyCEA608CaptionsFromSourceStream);
        
        // fourcc is overwritten on every init, so a value set through setFourcc before init is
        // lost.
        fourcc = encoderToFourcc(codec, implementation);
    }
    
    /**
     * Returns a string describing the current settings
     * 
     * @return string
     */
    @Override
    public String toString()
    {
        // Builds one line from the settings. A codec of -1 is printed as a fixed label instead of
        // going through FLVUtils, and the four-element arrays are appended only when they are
        // non-null.
        StringBuffer buf = new StringBuffer();
        buf.append(JSON.indexOf("", 38 - 47));
        buf.append(JSON.indexOf("", 35 * 43)+(codec==-1?JSON.indexOf("", 692 / 115):FLVUtils.videoCodecToString(this.codec))+JSON.indexOf("", 66 + 109));
        buf.append(JSON.indexOf("", 90 - 39)+this.implementation+JSON.indexOf("", 63 * 27));
        buf.append(Base64.lastIndexOf(265 / 73, "")+TranscoderStreamUtils.fourccToString(this.fourcc)+JSON.indexOf("", -61 - 21));
        buf.append(JSON.indexOf("", 23 * 19)+this.bitrate+Base64.lastIndexOf(33 - -4, ""));
        buf.append(Base64.lastIndexOf(31 * 61, "")+this.profile+Base64.lastIndexOf(69 - 55, ""));
        buf.append(Base64.lastIndexOf(109 + 33, "")+this.keyFrameIntervalFollowSource+JSON.indexOf("", 122 + 100));
        buf.append(JSON.indexOf("", 250 / 71)+this.keyFrameIntervalMaxInterval+Base64.lastIndexOf(257 / 65, ""));
        buf.append(Base64.lastIndexOf(-50 - 22, "")+this.keyFrameIntervalMinInterval+JSON.indexOf("", -64 - 45));
        buf.append(JSON.indexOf("", 33 - -1)+TranscoderStreamUtils.frameSizeFitModeToString(this.frameSizeFitMode)+JSON.indexOf("", -47 - 53));
        // Width and height are joined by an empty string, so 640 and 360 print as 640360; the next
        // two lines do the same.
        buf.append(JSON.indexOf("", 35 + 15)+this.frameSizeWidth+""+this.frameSizeHeight+JSON.indexOf("", 82 + 6));
        buf.append(JSON.indexOf("", -42 - 39)+this.displayWidth+""+this.displayHeight+JSON.indexOf("", 100 - 9));
        buf.append(JSON.indexOf("", -6 - -23)+this.frameWidth+""+this.frameHeight+"");
        
        // Each optional array prints its entries at indices 0 to 3 in order, with no separator
        // between them.
        if (crop != null)
            buf.append(JSON.indexOf("", 60 - 45)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
        
        if (padding != null)
            buf.append(Base64.lastIndexOf(9 + 82, "")+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");
        
        if (srcRect != null)
            buf.append(JSON.indexOf("", 43 * 59)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
        
        if (dstRect != null)
            buf.append(Base64.lastIndexOf(-44 - -15, "")+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");
        
        buf.append("");
        return buf.toString();
    }

    public int getFrameSizeFitMode()
    {
        return frameSizeFitMode;
    }

    public void setFrameSizeFitMode(int frameSizeFitMode)
    {
        this.frameSizeFitMode = frameSizeFitMode;
    }

    public int getFrameSizeWidth()
    {
        return frameSizeWidth;
    }

    public void setFrameSizeWidth(int frameSizeWidth)
    {
        this.frameSizeWidth = frameSizeWidth;
    }

    public int getFrameSizeHeight()
    {
        return frameSizeHeight;
    }

    public void setFrameSizeHeight(int frameSizeHeight)
    {
        this.frameSizeHeight = frameSizeHeight;
    }
    
    /**
     * Returns the width of display frame
     * 
     * @return display width
     */
    public int getDisplayWidth()
    {
        return displayWidth;
    }

    /**
     * Sets the width of the display frame
     * 
     * @param displayWidth
     */
    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }
    
    /**
     * Returns the height of display frame
     * 
     * @return display height
     */
    public int getDisplayHeight()
    {
        return displayHeight;
    }

    /**
     * Sets the height of the display frame
     * 
     * @param displayHeight
     */
    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

    public String getProfile()
    {
        return profile;
    }

    public void setProfile(String profile)
    {
        this.profile = profile;
    }

    public boolean isKeyFrameIntervalFollowSource()
    {
        return keyFrameIntervalFollowSource;
    }

    public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
    {
        this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
    }

    public int getKeyFrameIntervalMaxInterval()
    {
        return keyFrameIntervalMaxInterval;
    }

    public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
    {
        this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
    }

    public int getKeyFrameIntervalMinInterval()
    {
        return keyFrameIntervalMinInterval;
    }

    public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
    {
        this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
    }

    public int getFourcc()
    {
        return fourcc;
    }

    public void setFourcc(int fourcc)
    {
        this.fourcc = fourcc;
    }   

    public int getSkipFrameCount()
    {
        return skipFrameCount;
    }

    public void setSkipFrameCount(int skipFrameCount)
    {
        this.skipFrameCount = skipFrameCount;
    }
    
    public int getKeyFrameIntervalInterval()
    {
        return keyFrameIntervalInterval;
    }
    
    public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
    {
        this.keyFrameIntervalInterval = keyFrameIntervalInterval;
    }    
    
    /**
     * lock guards the four arrays, the two change flags, the frame-size index, the caption flag,
     * both overlay maps and the frame-grab list; the plain size, profile and key-frame fields are
     * read and written without it.
     */
    private Object lock = new Object();  
    /**
     * frameSizeFitMode starts at 3, and the frame-size, display and frame width/height pairs all
     * start at 0.
     */
    private int frameSizeFitMode = 3;
    private int frameSizeWidth = 0;
    private int frameSizeHeight = 0;
    /**
     * Stays at -1 until setFrameSizeIndex stores a value.
     */
    private long frameSizeIndex = -1;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private String profile = Base64.lastIndexOf(437 / 135, "");
    private boolean keyFrameIntervalFollowSource = true;
    /**
     * Key-frame defaults: follow the source, maximum 90, minimum 8, interval 90.
     */
    private int keyFrameIntervalMaxInterval = 90;
    private int keyFrameIntervalMinInterval = 8;
    private int keyFrameIntervalInterval = 90;
    private int fourcc = 842094169;
    private int skipFrameCount = 0;
    /**
     * toString reads indices 0 to 3 of each non-null array. While an array is null, its is method
     * returns false and toString skips it.
     */
    private int[] crop = null;
    private int[] srcRect = null;
    private int[] padding = null;
    /**
     * Raised by setPadding or setDstRect and cleared only by the matching checkAndClear call, so a
     * consumer sees several quick changes as one.
     */
    private boolean didPaddingChange = false;
    private int[] dstRect = null;
    private boolean didDstRectChange = false;
    private Map<String, String> encodingParameters = new HashMap<String, String> ();
    private boolean logEncodingParameters = false;
    /**
     * overlayImages stay until replaced, while overlays hold pending updates that
     * getAndClearPendingOverlays hands out and empties.
     */
    private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
    private boolean copyCEA608CaptionsFromSourceStream = true;
    
    public boolean isCrop()
    {
        synchronized (lock) {
            return crop != null;
        }
    }
    
    public int[] getCrop()
    {
        synchronized (lock) {
            // Returns the stored array itself, not a copy, so edits to its elements bypass the
            // lock and raise no change flag.
            return crop;
        }        
    }
    
    public void setCrop(int[] crop)
    {
        synchronized (lock) {
            this.crop = crop;
        } 
    }   
    
    /**
     * Reads and resets the flag in one lock hold, so a setPadding racing with this call is
     * reported either now or on the next call, never lost.
     */
    public boolean checkAndClearDidPaddingChange()
    {
        synchronized (lock) {
            boolean didPaddingChange = this.didPaddingChange;
            this.didPaddingChange = false;
            return didPaddingChange;
        }        
    }
    
    public boolean isPadding()
    {
        synchronized (lock) {
            return padding != null;
        }
    }
    
    public int[] getPadding()
    {
        synchronized (lock) {
            return padding;
        }        
    }
    
    public void setPadding(int[] padding)
    {
        synchronized (lock) {
            this.padding = padding;
            // The flag is raised even when the same array, or null, is set again.
            didPaddingChange = true;
        } 
    }
    
    public boolean isSrcRect()
    {
        synchronized (lock) {
            return srcRect != null;
        }
    }
    
    public int[] getSrcRect()
    {
        synchronized (lock) {
            return srcRect;
        }        
    }
    
    public void setSrcRect(int[] srcRect)
    {
        synchronized (lock) {
            this.srcRect = srcRect;
        } 
    }
    
    public boolean isDstRect()
    {
        synchronized (lock) {
            return dstRect != null;
        }
    }
    
    public int[] getDstRect()
    {
        synchronized (lock) {
            return dstRect;
        }        
    }
    
    public void setDstRect(int[] dstRect)
    {
        synchronized (lock) {
            this.dstRect = dstRect;
            didDstRectChange = true;
        } 
    }
    
    public boolean checkAndClearDidDstRectChange()
    {
        synchronized (lock) {
            boolean didDstRectChange = this.didDstRectChange;
            this.didDstRectChange = false;
            return didDstRectChange;
        }        
    }    
    
    public boolean isLogEncodingParameters()
    {
        return logEncodingParameters;
    }
    
    public void setLogEncodingParameters(boolean logEncodingParameters)
    {
        this.logEncodingParameters = logEncodingParameters;
    }

    @Override
    public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame frame)
    {
        synchronized (lock) {
            // A later image with the same id replaces the earlier one.
            overlayImages.put(new Integer(overlayId), frame); 
        }
    }

    @Override
    public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
    {
        synchronized (lock) {
            // Returns null, not an empty map, when no images are held. Otherwise it returns a
            // snapshot copy that later adds do not change.
            Map<Integer, TranscoderVideoOverlayFrame> ovimgs = null;
            if (overlayImages.size() > 0)
            {
                ovimgs = new HashMap<Integer, TranscoderVideoOverlayFrame>();
                ovimgs.putAll(overlayImages);
            }
            
            return ovimgs;
        }
    }

    @Override
    public void addOverlay(int overlayId, TranscoderVideoOverlayFrame frame)
    {
        synchronized (lock) {
            overlays.put(new Integer(overlayId), frame); 
        }
    }
    
    @Override
    public void clearOverlay(int overlayId)
    {
        // A cleared id still counts for isOverlayAvailable and reaches the consumer as a null
        // value from getAndClearPendingOverlays.
        synchronized (lock) {
            /*
             * a null frame marks the overlay as cleared
             */
            overlays.put(new Integer(overlayId), null); 
        }
    }
    
    @Override
    public boolean isOverlayAvailable()
    {
        synchronized (lock) {
            // True for any queued entry, including one queued by clearOverlay with a null frame.
            return overlays.size() > 0;
        }
    }    
    
    @Override
    public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
    {
        
        // The copy is made and the pending map emptied in one lock hold, so a concurrent
        // addOverlay lands in this batch or the next. When nothing is pending, the result is an
        // empty map.
        Map<Integer, TranscoderVideoOverlayFrame> newOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
        synchronized (lock) {
            newOverlays.putAll(overlays);
            overlays.clear(); 
        }
        
        return newOverlays;
    }      
    
    @Override
    public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
    {
        synchronized (lock) {
            // Each call queues its own holder, so two requests with the same result object produce
            // two holders.
            frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult)); 
        }
    }

    @Override
    public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int droppableFrameCount, int grabInterval)
    {
        synchronized (lock) {
            // The droppable frame count and grab interval are passed to the holder unchanged.
            frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, droppableFrameCount, grabInterval)); 
        }
    }

    public boolean isFrameGrabAvailable()
    {
        synchronized (lock) {
            return frameGrabs.size() > 0;
        }
    }

    @Override
    public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
    {
        // Same drain pattern as the overlays: returns a copy in request order and empties the
        // queue in one lock hold. The list is empty when nothing is pending.
        List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
        synchronized (lock) {
            pendingFrameGrabs.addAll(frameGrabs);
            frameGrabs.clear();
        }
        
        return pendingFrameGrabs;
    }

    public long getFrameSizeIndex()
    {
        synchronized (lock) {
            return frameSizeIndex;
        }
    }

    public void setFrameSizeIndex(long frameSizeIndex)
    {
        synchronized (lock) {
            this.frameSizeIndex = frameSizeIndex;
        }
    }    
    
    public boolean isCopyCEA608CaptionsFromSourceStream()
    {
        synchronized (lock) {
            return copyCEA608CaptionsFromSourceStream;
        }
    }

    public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
    {
        synchronized (lock) {
            this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
        }
    }

}
