package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionDataProvider
{
}
