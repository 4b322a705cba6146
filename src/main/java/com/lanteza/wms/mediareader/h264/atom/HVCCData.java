package com.lanteza.wms.mediareader.h264.atom;

/**
 * The HEVC decoder configuration record (hvcC) of a sample description.
 */
public class HVCCData extends QTCodecDataBase
{
}
