/*
 * Builds (createAlignment) or refreshes (updateAlignment) a playlist alignment, as
 * DvrMbrPlaylistAlignment's create flag picks.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
