package com.lanteza.wms.transport.mpeg2;

/**
 * Takes the PSI sections a section assembler puts together.
 */
public interface IMPEG2SectionListener
{
	public void adaptationHeader(AdaptationField adaptationField);

	/**
	 * @return true to have the section's data delivered (sectionNotify) once it is complete
	 */
	public boolean headerNotify(MPEG2Section section);
	public void sectionNotify(MPEG2Section section, boolean discontinuity);
}
