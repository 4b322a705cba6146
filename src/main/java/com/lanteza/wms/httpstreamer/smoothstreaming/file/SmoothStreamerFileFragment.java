package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// a single VOD fragment (named by the index; the index serves them as SmoothStreamerFileFragmentList)
public class SmoothStreamerFileFragment
{
}
