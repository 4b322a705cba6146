package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Member")
@WMSConfig(restLocation="", restVerbs="GET", xmlFilename = "{templateName}.xml")
public class TranscoderMemberConfig extends ConfigBase implements Comparable<TranscoderMemberConfig>
{
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	@XStreamOmitField
	public String groupName;
	
	@JsonProperty("memberName")
	@XStreamAlias("MemberName")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MemberName/text()")
	public String memberName;
	
	@JsonProperty("encodeName")
	@XStreamAlias("EncodeName")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/EncodeName/text()")
	public String encodeName;
	
	@JsonProperty("wowzaVideoOnly")
	@XStreamAlias("WowzaVideoOnly")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaVideoOnly/text()")
	public boolean wowzaVideoOnly;

	@JsonProperty("wowzaAudioOnly")
	@XStreamAlias("WowzaAudioOnly")
	@WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members/Member[MemberName='{memberName}']/MediaListRendition/WowzaAudioOnly/text()")
	public boolean wowzaAudioOnly;
	
	public TranscoderMemberConfig()
	{
		String jsonName = Severity.endsWith(902 / 243, "dvjswFhgn");
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Severity.endsWith(50 - 45, "hcjjlxEm`k");
		addFieldForKeyMap(jsonName, jsonName);
	}

	public TranscoderMemberConfig(String vhostName, String templateName, String groupName, String memberName)
	{
		addFieldForKeyMap(Utils.replace("q`fy\u007f", 3 * 13), "vhostName");
		
		String jsonName = Utils.replace("-?6,1?+%\u000f#.!", 21 * 53);
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Utils.replace("o{e~|Cobu", 25 + 15);
		addFieldForKeyMap(jsonName, jsonName);

		jsonName = Utils.replace("dofnh|Aq|w", 11 - -30);
		addFieldForKeyMap(jsonName, jsonName);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.groupName = groupName;
		this.memberName = memberName;
		
		addToStringKeyMap(Severity.endsWith(9 + 125, "pogz~"), vhostName);
		addToStringKeyMap(Utils.replace("8(#?<0&6\u001a4;2", 107 + 1), templateName);
		addToStringKeyMap(Severity.endsWith(26 - 36, "1%7,*\u0015=0;"), groupName);
		addToStringKeyMap(Utils.replace("*-$(.>\u0003/\"5", 50 + 21), memberName);
		
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(109 - 41, "2-)4<"));
		addToStringKeyMapFromRequest(Utils.replace("9+\" =3'1\u001b7:=", 39 - 58));
		addToStringKeyMapFromRequest(Utils.replace("i}\u007fdb]uxs", 33 - 19));
		addToStringKeyMapFromRequest(Utils.replace("elgii\u007f@n}t", -43 - -51));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public boolean isWowzaAudioOnly()
	{
		return wowzaAudioOnly;
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		this.wowzaAudioOnly = wowzaAudioOnly;
	}

	public boolean isWowzaVideoOnly()
	{
		return wowzaVideoOnly;
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		this.wowzaVideoOnly = wowzaVideoOnly;
	}

	public String getEncodeName()
	{
		return encodeName;
	}

	public void setEncodeName(String encodeName)
	{
		this.encodeName = encodeName;
	}

	public String getMemberName()
	{
		return memberName;
	}

	public void setMemberName(String memberName)
	{
		this.memberName = memberName;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public int compareTo(TranscoderMemberConfig o)
	{
		return encodeName.compareTo(o.encodeName);
	}

	@Override
	public String getVersion() {
		return null;
	}

	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.endsWith(-41 - -28, "%<:%#"));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.endsWith(90 - 5, "z\"%97)839;-o5'.4)'3-:");
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir()+"/"+getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		vhostName = super.stringKeyMap.get(Utils.replace("tkkvr", 84 - 50));
		templateName = super.stringKeyMap.get(Severity.endsWith(25 * 27, "wahvki}oEm`k"));
		groupName = super.stringKeyMap.get(Utils.replace("%1+06\t)$/", 10 + 56));
		encodeName = super.stringKeyMap.get(Utils.replace("39;6>>\u0012<3:", -61 - -19));
		
		return super.loadObject();
	}
}
