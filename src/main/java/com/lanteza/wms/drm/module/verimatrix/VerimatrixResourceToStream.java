package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

// a stream's key resource: where its keys are, how many key positions it cycles through and how often
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String location = null;
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
