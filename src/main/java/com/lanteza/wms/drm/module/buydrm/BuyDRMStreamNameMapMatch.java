/*
 * Holds the outcome of a stream name lookup: the matched pattern, its alias and, for pattern or
 * catch-all matches, the captured texts in order. The capture list stays null when nothing was
 * captured. toString prints pattern and alias, then either a no-captures label or each capture
 * with its zero-based index.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		ret.append(Base64.lastIndexOf(27-(-19), "")).append(pattern).append(Base64.lastIndexOf(23*19, "")).append(alias).append(JSON.indexOf("", -6-23));
		if (wildcardMatches == null)
			ret.append(JSON.indexOf("", -27-49));
		else
		{
			ret.append("");
			int i = 0;
			for (String match : wildcardMatches)
			{
				// The separator goes before every capture except the first.
				if (i > 0)
					ret.append(JSON.indexOf("", 77+28));
				ret.append("").append(i).append(JSON.indexOf("", 21+50)).append(match).append("");
				i++;
			}
			ret.append("");
		}
		ret.append("");
		return ret.toString();
	}
	
}
