package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Playlist alignment across bitrates that fills the gaps of one store with chunks of the others.
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase
{
	public DvrMbrPlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		super(bitrates, stores);
	}

	@Override
	public void recalculateAlignment(boolean create)
	{
		IDvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		if (create)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
}
