/*
 * Groups several transcoder destinations under one published stream name. It registers that group
 * in the application's stream map together with a media list whose segment holds each member's
 * rendition. The expected order is addMember, then init, then send, then shutdown. init expands
 * streamName, drops members whose destination is disabled or missing, and marks the group active.
 * send registers the group once, and shutdown unregisters it. One lock, also handed to every
 * member, guards the member list, lifecycle state and sent flag. Registration and validation run
 * outside the lock on copies of the member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
    /**
     * Lifecycle goes from PREINIT to ACTIVE in init and to SHUTDOWN in shutdown; send acts only
     * while the state is ACTIVE.
     */
    public static final int STATE_PREINIT=1;    
    public static final int STATE_ACTIVE=2;    
    public static final int STATE_SHUTDOWN=3;    

    protected Object lock = new Object();
    
    protected String name="";
    protected String streamName = "";    
    protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
    
    protected MediaList mediaList = null;
    protected MediaStreamMapGroup nameGroup = null;
    protected MediaListSegment mediaListSegment = null;
    
    protected LiveStreamTranscoder liveStreamTranscoder = null;
    protected TranscoderStream transcodingStream = null;
        
    protected int lifecycle = STATE_PREINIT;
    /**
     * Becomes true once send has registered the group and is reset by shutdown. It stops send from
     * registering twice and makes checkRediness do nothing.
     */
    protected boolean isSent = false;
    
    public TranscoderStreamNameGroup()
    {
        // The segment is created once and kept. addMember and removeMember therefore edit the
        // renditions of the same media list that addInternal attaches to each registered group.
        mediaList = new MediaList();        
        mediaListSegment = new MediaListSegment();
        mediaList.addSegment(mediaListSegment);
    }
    
    public void send(LiveStreamTranscoder liveStreamTranscoder)
    {
        synchronized(lock)
        {
            // Returns early if the group was already sent, init has not run yet, or shutdown has
            // run.
            if (this.isSent || lifecycle != STATE_ACTIVE)
                return;
        }
        
        TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
        
        // Codec validation can remove members, so the count is read afterwards. If none remain, a
        // warning is logged and nothing is registered.
        validateMemberCodec(liveStreamTranscoder, transcodingStream);
        
        int memberCount = 0;
        synchronized(lock)
        {
            memberCount = this.members.size();
        }
      
        if (memberCount > 0)
        {
            // Registration runs outside the lock, so the state is checked again afterwards. If
            // shutdown ran in the meantime it saw isSent still false and removed nothing, so send
            // must undo its own registration here.
            addInternal(liveStreamTranscoder);
            
            boolean isTooLate = false;
            synchronized(lock)
            {
                if (lifecycle != STATE_ACTIVE)
                {
                    isTooLate = true;
                }
                else
                {
                    isSent = true;
                }
            }
            
            if (isTooLate)
            {
                removeInternal(liveStreamTranscoder);
            }
        }
        else
        {
            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", 3 - -13)+liveStreamTranscoder.getContextStr()+JSON.indexOf("", 49 * 63)+getName());
        }        
    }
    
    protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
    {
        MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
        // Each call builds a new group, flagged as a transcode result, named with the expanded
        // streamName, with member names added in member-list order.
        MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
        nameGroup.setTranscodeResult(true);
        nameGroup.setName(this.streamName);
        nameGroup.setMediaList(mediaList);
        
        List<TranscoderStreamNameGroupMember> sentMembers = new ArrayList<TranscoderStreamNameGroupMember>();
        synchronized (lock)
        {
            sentMembers.addAll(this.members);
        }
        
        for(TranscoderStreamNameGroupMember member : sentMembers)
        {
            nameGroup.add(member.getName());            
        }
        
        streams.addNameGroup(nameGroup);
        
        synchronized(lock)
        {
            // Stored so that removeInternal unregisters exactly this instance.
            this.nameGroup = nameGroup;
        }
        
        // The transcoder is notified only after the group is in the stream map.
        liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
        
        WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.indexOf("", 197 / 42)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(776 / 184, "")+nameGroup.getName());

    }
    
    protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
    {
        MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
        MediaStreamMapGroup nameGroup = null;
        synchronized(lock)
        {
            // Taking and clearing the reference under the lock lets only one caller get a non-null
            // group. Each registration is therefore removed from the map and reported at most
            // once.
            nameGroup = this.nameGroup;
            this.nameGroup = null;
        }        
        
        if (nameGroup != null)
        {
            streams.removeNameGroup(nameGroup);

            liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);        
            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.indexOf("", -53 - -49)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(1160 / 185, "")+nameGroup.getName());
        }
    }   
        
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        this.liveStreamTranscoder = liveStreamTranscoder;
        this.transcodingStream = transcodingStream;
        
        Map<String, String> propsMap = new HashMap<String, String>();
        // Builds a one-entry map holding the transcoder's stream name, which
        // SystemUtils.expandEnvironmentVariables uses to expand streamName. The result replaces
        // the field.
        propsMap.put(JSON.indexOf("", 125 + 63), liveStreamTranscoder.getStreamName());        
        streamName = SystemUtils.expandEnvironmentVariables(streamName, propsMap);
      
        validateMembers(liveStreamTranscoder, transcodingStream);
        
        synchronized(lock)
        {
            // Set last, so send stays a no-op until the members have been validated.
            lifecycle = STATE_ACTIVE;
        }
    }
    
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
        boolean doRemoveInternal = false;
        synchronized(lock)
        {
            // Set even if init never ran. Unregistering happens only if send had completed, and
            // resetting isSent makes it happen once.
            lifecycle = STATE_SHUTDOWN;        
            if (isSent)
            {
                isSent = false;
                doRemoveInternal = true;
            }
        }            

        if (doRemoveInternal)
        {
            removeInternal(liveStreamTranscoder);
        }
    }
    
    public void checkRediness(TranscoderStreamNameGroupRediness rstate)
    {
        // Members are checked only while the group is unsent; after send, or with no members, the
        // call does nothing.
        List<TranscoderStreamNameGroupMember> checkMembers = null;
        synchronized(lock)
        {
            if (!isSent)
            {
                checkMembers = new ArrayList<TranscoderStreamNameGroupMember>();
                checkMembers.addAll(this.members);                
            }
        }
        
        if (checkMembers != null && checkMembers.size()>0)
        {            
            for(TranscoderStreamNameGroupMember member : checkMembers)
            {
                member.checkRediness(rstate, this.liveStreamTranscoder, this.transcodingStream);
            }
        }
    }
    
    public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {      
        List<TranscoderStreamNameGroupMember> checkMembers = new ArrayList<TranscoderStreamNameGroupMember>();
        
        synchronized(lock)
        {
            checkMembers.addAll(this.members);
        }

        for (TranscoderStreamNameGroupMember member : checkMembers)
        {
            boolean doRemove = false;        
            
            // A member can be both audio and video, and either check alone marks it for removal.
            if (member.isAudio)
            {
                int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
                String mediaListMemberCodec = member.getMediaListRendition().getAudioCodecId();
                if (mediaListMemberCodec == null)
                    mediaListMemberCodec = Base64.lastIndexOf(21 * 53, "");
                
                // Only audio codec 10 or 2 is accepted, and codec 2 must also match one specific
                // media-list audio codec id. A null id is replaced by a fixed string before the
                // comparison.
                if (audioCodec != 10 && audioCodec != 2)
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", -10 - 63)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(53 - 31, "")+member.getName()+Base64.lastIndexOf(83 - 28, "") + FLVUtils.audioCodecToString(audioCodec) + JSON.indexOf("", 412 / 124) + mediaListMemberCodec +"");
                    doRemove = true;
                }
                
                if (audioCodec == 2 && !JSON.indexOf("", 87 + 22).equals(mediaListMemberCodec))
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.indexOf("", 1183 / 192)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(59 - 9, "")+member.getName()+Base64.lastIndexOf(25 * 31, "") + FLVUtils.audioCodecToString(audioCodec) + JSON.indexOf("", 1151 / 223) + mediaListMemberCodec +"");
                    doRemove = true;
                }
            }

            if (member.isVideo)
            {
                int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);            
                String mediaListMemberCodec = member.getMediaListRendition().getVideoCodecId();
                if (mediaListMemberCodec == null)
                    mediaListMemberCodec = JSON.indexOf("", 122 / 32);
                                
                // Only video codec 7 is accepted; the media-list id appears only in the warning.
                if (videoCodec != 7)
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(25 - 43, "")+liveStreamTranscoder.getContextStr()+JSON.indexOf("", 553 / 100)+member.getName()+Base64.lastIndexOf(4 + 54, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.lastIndexOf(9 * 53, "") + mediaListMemberCodec +"");
                    doRemove = true;
                }
            }
            
            // Removal edits the live list while the loop walks a copy, so the iteration is not
            // disturbed.
            if (doRemove)
                removeMember(member);            
        }    
    }
    
    public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
    {
        List<TranscoderStreamNameGroupMember> checkMembers = new ArrayList<TranscoderStreamNameGroupMember>();
        
        synchronized(lock)
        {
            checkMembers.addAll(this.members);
        }
              
        for(TranscoderStreamNameGroupMember member : checkMembers)
        {            
            String destinationName = member.getName();            
            // Members are matched to the stream and session destinations by name.
            TranscoderStreamDestination dst = transcodingStream.getDestination(destinationName);
            TranscoderSessionDestination sessionDst = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
            
            // A disabled destination is dropped without logging, and a missing stream or session
            // destination is dropped with a warning. Otherwise the member's audio or video flag is
            // cleared to match what the destination disables, which limits what
            // validateMemberCodec checks later.
            if (dst != null && !dst.isEnable())
            {
                removeMember(member);
            }
            else if (dst == null || sessionDst == null)
            {
                WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(107 - 7, "")+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(478 / 148, "")+destinationName);
                removeMember(member);
            }
            else
            {
                // The flags are written under the lock because members share it.
                synchronized(lock)
                {
                    if (dst.isAudioDisable())
                        member.isAudio = false;
                    if (dst.isVideoDisable())
                        member.isVideo = false;
                }
            }
        }        
    }


    
    public Object getLock()
    {
        return lock;
    }

    /**
     * Replacing the lock does not update members that already received the old one through
     * addMember.
     */
    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    
    public int getMemberCount()
    {
        synchronized(lock)
        {
            return members.size();
        }
    }
    
    public String getName()
    {
        synchronized(lock)
        {
            return name;
        }
    }
    public void setName(String name)
    {
        synchronized(lock)
        {
            this.name = name;
        }
    }
    
    public String getStreamName()
    {
        synchronized(lock)
        {
            return streamName;
        }
    }   

    public void setStreamName(String streamName)
    {
        synchronized(lock)
        {
            this.streamName = streamName;
        }        
    }
    
    public void addMember(TranscoderStreamNameGroupMember member)
    {
        synchronized(lock)
        {
            members.add(member);
            // The member gets the group's lock so that member and group state are guarded
            // together. Its rendition joins the media list segment in the same lock hold.
            member.setLock(lock);
            mediaListSegment.addRendition(member.getMediaListRendition());
        }
    }
    
    public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
    {
        TranscoderStreamNameGroupMember removedMember = null;
        
        synchronized(lock)
        {
            // List.remove drops the first equal entry, and the rendition leaves the segment in the
            // same lock hold.
            members.remove(member);
            mediaListSegment.removeRendition(member.getMediaListRendition());
        }        
        
        return removedMember;
    }

    public List<TranscoderStreamNameGroupMember> getMembers()
    {
        // Returns a snapshot copy; changes to it do not affect the group.
        List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
        synchronized(lock)
        {
            membersCopy.addAll(this.members);
        }  
        
        return membersCopy;
    }    
}
