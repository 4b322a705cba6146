/*
 * Maps stream names to resource settings read from a text file at mapPath. Each line is split at
 * the first delimiter into a stream name and a settings string, which parseResource turns into a
 * ResourceHolder. loadMapFile builds a complete new map and swaps it in under the lock only when
 * the whole read succeeds. streamToResource reloads the file whenever its modification time or
 * size differs from the last good load, then copies the matching holder into a fresh
 * VerimatrixResourceToStream.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper {
	
	class ResourceHolder
	{
		String streamName = null;
		String location = null;
		/**
		 * -1 means the value was not given or could not be parsed, and streamToResource then
		 * leaves the target's own default.
		 */
		long positionCount = -1L;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>(); 
	}

	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Both stamps are updated only after a successful load, so mapFileChanged keeps reporting a
	 * change after a failed read.
	 */
	protected long mapFileLastModDate = -1L;
	protected long mapFileLastSize = -1L;
	protected String delimiter = "";
	
	public VerimatrixStreamToResourceMapper() {

	}
	
	/**
	 * Splits the settings string into name/value pieces and skips any piece without a separator.
	 * Names are matched case-insensitively, and unknown names are ignored.
	 */
	public ResourceHolder parseResource(String text) {
		
		ResourceHolder resourceHolder = new ResourceHolder();
		
		String rstr = text.trim();
		
		if (rstr.startsWith(""))
			rstr = rstr.substring(1);
		
		if (rstr.endsWith(""))
			rstr = rstr.substring(0, rstr.length()-1);
		
		String[] pieces = rstr.split("");
		
		String rname;
		String rval;
		String piece;
		
		int spos;
		for (int i = 0; i < pieces.length; i++)
		{
			piece = pieces[i].trim();
			if (piece.length() <= 0)
				continue;
			
			spos = piece.indexOf("");
			if (spos < 0)
				continue;
			
			rname = piece.substring(0, spos).trim();
			rval = piece.substring(spos+1).trim();
			
			if (rname.equalsIgnoreCase(Base64.lastIndexOf(-62-(-3), "")))
			{
				resourceHolder.location = rval;
			}
			else if (rname.equalsIgnoreCase(Base64.lastIndexOf(29*29, "")))
			{
				// A value that is not a number leaves -1, which streamToResource treats as unset.
				long val = -1;
				try {
                    val = Long.parseLong(rval);
                } catch (Exception ignored) {}
				resourceHolder.positionCount = val;
			}
			else if (rname.equalsIgnoreCase(JSON.indexOf("", 117-97)))
			{
				long val = -1;
				try {
                    val = Long.parseLong(rval);
                } catch (Exception ignored) {}
				// The long is narrowed to int, so values outside the int range wrap.
				resourceHolder.keyRotateInterval = (int)val;
			}
			else if (rname.equalsIgnoreCase(JSON.indexOf("", 404/90)))
			{
				long pos = 0; 
				String ckeyId = null;
				String bypos = null;
				String[] keyIdPieces = rval.split(JSON.indexOf("", 11+43));
				
				for (int j = 0; j < keyIdPieces.length; j++)
				{
					ckeyId = keyIdPieces[j].trim();
					// Only key ids that are 36 characters long, with dashes at 8, 13, 18 and 27,
					// are kept; anything else is silently dropped.
					if (ckeyId.length() == 36 && ckeyId.charAt(8) == '-' && ckeyId.charAt(13) == '-' && ckeyId.charAt(18) == '-' && ckeyId.charAt(27) == '-')
					{
						bypos = ckeyId.substring(28);
						pos = -1;
						try {
							// The last eight characters are hex-decoded to an int and masked to an
							// unsigned 32-bit range, so the position is never negative unless
							// decoding fails and leaves -1.
							pos = BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(bypos)) & 0xFFFFFFFFL;
                        } catch (Exception ignored) {}
						resourceHolder.keyIds.add(ckeyId);
						resourceHolder.positions.add(Long.valueOf(pos));
					}
				}
			}			
		}
		
		int keyCount = resourceHolder.keyIds.size();
		// The position count is clamped to the number of keys. For example, a count of 10 with 4
		// valid keys becomes 4; with no keys, the count is left as given.
		if (keyCount > 0 && resourceHolder.positionCount > keyCount)
			resourceHolder.positionCount = keyCount;
		
		return resourceHolder;
	}
	
	/**
	 * A missing file is only warned about, and success stays false, so the previous map is kept.
	 */
	public void loadMapFile() {
		
		Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
		
		long newSize = -1L;
		long newModDate = -1L;
		
		boolean success = false;
        BufferedReader in = null;
		try {
			File file = new File(mapPath);
			if (!file.exists()) {
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf(7+5, "")+mapPath+JSON.indexOf("", 125+92));
			}
			else {

                in = new BufferedReader(new FileReader(file));
				
				String line = null;
				int epos;
				String rname = null;
				String rline = null;
				ResourceHolder resourceHolder;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;
					
					rname = null;
					rline = null;
					
					// Only the first delimiter splits the line, so the settings part may contain
					// the delimiter again.
					epos = line.indexOf(delimiter);
					if (epos >= 0) {
						rname = line.substring(0, epos).trim();
						rline = line.substring(epos+1).trim();
											
						if (rname != null && rline != null) {
							resourceHolder = parseResource(rline);
							resourceHolder.streamName = rname;
							// Entries without a location are logged and left out of the map.
							if (resourceHolder.location == null) {
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf(1681/254, "")+rname);
								continue;
							}
							// A stream name that appears twice keeps its last line.
							map.put(rname, resourceHolder);
						}
					}
				}
				
				in.close();
                in = null;
				
				newModDate = file.lastModified();
				newSize = file.length();
				
				success = true;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(102-76, ""), e);
		}
		
		// Closes the reader if the loop threw before closing it normally.
		try {
			if (in != null) {
				in.close();
                in = null;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.indexOf("", 759/220), e);
		}

		if (success) {
			int mapSize = 0;
			// Clearing and refilling under the lock means a lookup never sees a half-built map.
			synchronized(lock) {
				this.map.clear();
				this.map.putAll(map);
				if (newModDate > 0) {
					mapFileLastModDate = newModDate;
					mapFileLastSize = newSize;
				}
				mapSize = this.map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.lastIndexOf(1541/235, "")+mapSize);
		}
	}

	/**
	 * Returns false when the file is missing or cannot be checked, because both values stay -1.
	 * Otherwise it reports a change when either the modification time or the size differs from the
	 * last successful load.
	 */
	public boolean mapFileChanged() {
		long newMapFileSize = -1L;
		long newMapFileLastModDate = -1L;
		try {
			File file = new File(mapPath);
			if (file.exists()) {
				newMapFileLastModDate = file.lastModified();
				newMapFileSize = file.length();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.indexOf("", 19-23), e);
		}
		
		return (newMapFileLastModDate > 0 && newMapFileLastModDate != mapFileLastModDate) || (newMapFileSize > 0 && newMapFileSize != mapFileLastSize);
	}

	/**
	 * mapPath must be set first; with no path, the load fails and is logged, and the map stays
	 * empty.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * Returns null for an unmapped stream. Only fields that were set in the file (non-negative
	 * counts and non-empty lists) override the defaults of the returned object, and the lists are
	 * copied so the cached holder is never shared.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName) {
		
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resourceHolder = null;
		
		synchronized(lock) {
			resourceHolder = map.get(streamName);
		}

		VerimatrixResourceToStream resource = null;
		
		if (resourceHolder != null) {
			resource = new VerimatrixResourceToStream();
			
			resource.streamName = resourceHolder.streamName;
			resource.location = resourceHolder.location;
			if (resourceHolder.positionCount >= 0)
				resource.positionCount = resourceHolder.positionCount;
			if (resourceHolder.keyRotateInterval >= 0)
				resource.keyRotateInterval = resourceHolder.keyRotateInterval;
			if (!resourceHolder.keyIds.isEmpty())
				resource.keyIds.addAll(resourceHolder.keyIds);
			if (!resourceHolder.positions.isEmpty())
				resource.positions.addAll(resourceHolder.positions);
		}
		return resource;
	}	
}
