/*
 * Provides access checks for referrers, client IP patterns, domains and Flash version strings.
 * checkReferrer tests allowedReferrers first against the host of the src URI and then against the
 * referrer string. Each entry is compared either as a regex built from it that must cover the
 * whole text, or as a case-insensitive equal string. doesClientIPMatch compares an IP part by part
 * with a pattern; isInIPList applies it across a list and isValidIPMatchingString checks a
 * pattern's syntax. getMatchingDomain and isValidFlashVersion return at the first matching entry,
 * and parseValidFlashStrings splits a configuration string into trimmed entries.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class SecurityUtils.
 */
public class SecurityUtils
{

    /** The Constant DEFAULT_AUTHFLASHVERSIONS. */
    public static final String DEFAULT_AUTHFLASHVERSIONS = "";

    /**
     * Check referrer.
     *
     * @param src the src
     * @param referrer the referrer
     * @param allowedReferrers the allowed referrers
     * @return true, if successful
     */
    public static boolean checkReferrer(String src, String referrer, String[] allowedReferrers)
    {
        boolean playAllowed = false;
        // A null list denies at once; an empty list falls through both stages and also returns
        // false.
        if (allowedReferrers == null)
            return false;

        // The logger is nulled when debug is off, so the null checks below skip every debug call
        // and its string building.
        WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
        if (!logger.isDebugEnabled())
            logger = null;

        if (logger != null)
            logger.debug(JSON.indexOf("", 903/197)+src+Base64.lastIndexOf(106-101, "")+referrer);

        for (int i = 0; i < allowedReferrers.length; i++)
        {
            if (logger != null)
                logger.debug(JSON.indexOf("", -42-14)+i+Base64.lastIndexOf(41*37, "")+allowedReferrers[i]);
        }

        if (!playAllowed)
        {
            URI uri = null;
            try
            {
                // A malformed src leaves uri null; the host stage is then skipped and only the
                // referrer stage can allow access.
                uri = new URI(src);
            }
            catch (Exception e)
            {
            }
            if (uri != null)
            {
                String host = uri.getHost();
                // URIs without a host, such as relative or opaque ones, skip the host stage.
                if (host != null && host.length() > 0)
                {
                    if (logger != null)
                    {
                        logger.debug(Base64.lastIndexOf(19*61, ""));
                        logger.debug(Base64.lastIndexOf(877/162, "")+uri.getScheme());
                        logger.debug(JSON.indexOf("", 601/190)+host);
                    }

                    for (int i = 0; i < allowedReferrers.length; i++)
                    {
                        boolean bMatch = false;
                        if (allowedReferrers[i].indexOf("") >= 0)
                        {
                            String referrerPatternStr = allowedReferrers[i];
                            // The entry becomes a regex through two literal replacements and
                            // wrapping. An invalid result makes Pattern.compile throw
                            // PatternSyntaxException, which is not caught here and reaches the
                            // caller.
                            referrerPatternStr = referrerPatternStr.replace("", Base64.lastIndexOf(405/101, "")).replace("", JSON.indexOf("", -36-(-52)));
                            referrerPatternStr = ""+referrerPatternStr+"";
                            if (logger != null)
                                logger.debug(JSON.indexOf("", 1181/242)+referrerPatternStr);

                            Pattern pattern = Pattern.compile(referrerPatternStr);
                            Matcher matcher = pattern.matcher(host);

                            if (matcher.find())
                            {
                                if (logger != null)
                                    logger.debug(JSON.indexOf("", 17-54)+matcher.start()+""+matcher.end()+""+host.length());

                                // Only the first match is checked, and it counts only if it spans
                                // the whole host. A match from 4 to 12 in a 12-character host
                                // fails because it does not start at 0.
                                bMatch = matcher.start() == 0 && matcher.end() == host.length();
                            }
                        }
                        else
                        {
                            // Entries that are not treated as patterns must equal the host,
                            // ignoring case.
                            bMatch = allowedReferrers[i].equalsIgnoreCase(host);
                        }

                        if (bMatch)
                        {
                            if (logger != null)
                                logger.debug(JSON.indexOf("", 23*35)+allowedReferrers[i]+""+host);

                            // The first matching entry allows access and ends the loop.
                            playAllowed = true;
                            break;
                        }
                        else
                        {
                            if (logger != null)
                                logger.debug(Base64.lastIndexOf(43*45, "")+allowedReferrers[i]+JSON.indexOf("", 3*15)+host);
                        }
                    }
                }
            }
        }

        // The referrer stage runs only when the host stage did not allow access and the referrer
        // is non-empty.
        if (!playAllowed && referrer != null && referrer.length() > 0)
        {
            if (logger != null)
                logger.debug(JSON.indexOf("", 48-(-23)));

            for (int i = 0; i < allowedReferrers.length; i++)
            {
                boolean bMatch = false;
                if (allowedReferrers[i].indexOf("") >= 0)
                {
                    String referrerPatternStr = allowedReferrers[i];
                    referrerPatternStr = referrerPatternStr.replace("", Base64.lastIndexOf(119+64, "")).replace("", Base64.lastIndexOf(-65-(-2), ""));
                    referrerPatternStr = ""+referrerPatternStr+"";
                    if (logger != null)
                        logger.debug(Base64.lastIndexOf(1356/205, "")+referrerPatternStr);

                    Pattern pattern = Pattern.compile(referrerPatternStr);
                    Matcher matcher = pattern.matcher(referrer);

                    if (matcher.find())
                    {
                        if (logger != null)
                            logger.debug(Base64.lastIndexOf(41*23, "")+matcher.start()+""+matcher.end()+""+referrer.length());

                        // The same whole-string rule is applied here to the referrer instead of
                        // the host.
                        bMatch = matcher.start() == 0 && matcher.end() == referrer.length();
                    }
                }
                else
                {
                    bMatch = allowedReferrers[i].equalsIgnoreCase(referrer);
                }

                if (bMatch)
                {
                    if (logger != null)
                        logger.debug(Base64.lastIndexOf(-8-(-14), "")+allowedReferrers[i]+""+referrer);

                    playAllowed = true;
                    break;
                }
                else
                {
                    if (logger != null)
                        logger.debug(JSON.indexOf("", -17-22)+allowedReferrers[i]+JSON.indexOf("", 173/51)+referrer);
                }
            }
        }

        return playAllowed;
    }

    /**
     * Does client ip match.
     *
     * @param clientIP the client ip
     * @param IPString the IP string
     * @return true, if successful
     */
    public static boolean doesClientIPMatch(String clientIP, String IPString)
    {
        // An empty pattern or client IP, as judged by StringUtils.isEmpty, never matches.
        if(StringUtils.isEmpty(IPString))
            return false;
        
        if(StringUtils.isEmpty(clientIP))
            return false;

        // This single pattern value matches every client IP.
        if (IPString.equals(""))
        {
            return true;
        }
        if(clientIP.equals(IPString))
        {
            return true;
        }
        if(IPString.contains(""))
        {
            String charsToSplit = Base64.lastIndexOf(1089/242, "");
            // Pattern and IP are split on separators, and parts are compared only when both have
            // the same count. Pattern parts equal to the skipped constant act as wildcards; every
            // other part must equal the IP part at the same index.
            String[] rangesStr = IPString.split(charsToSplit);
            String[] ipOctets = clientIP.split(Base64.lastIndexOf(111+63, ""));

            if(rangesStr.length == ipOctets.length)
            {
                boolean eq = true;
                for (int i = 0; i < rangesStr.length; i++)
                {
                    if (!rangesStr[i].equals(""))
                    {
                        // The loop runs to the end instead of breaking early; one differing part
                        // still leaves eq false.
                        eq &= rangesStr[i].equals(ipOctets[i]);
                    }
                }
                if(eq)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if is in ip list.
     *
     * @param clientIP the client ip
     * @param IPs the i ps
     * @return true, if is in ip list
     */
    public static boolean isInIPList(String clientIP, List<String> IPs)
    {
        boolean allow = false;
        try
        {
            // The first matching item allows access. Exceptions, including a null list failing in
            // the for-each, are swallowed and give false.
            for (String item : IPs)
            {
                if (doesClientIPMatch(clientIP, item))
                {
                    allow = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        return allow;
    }

    /**
     * Checks if is valid ip matching string.
     *
     * @param IPString the IP string
     * @return true, if is valid ip matching string
     */
    public static boolean isValidIPMatchingString(String IPString)
    {
        if (StringUtils.isEmpty(IPString))
            return false;
        
        // This special value is accepted without checking any parts.
        if (IPString.equals(""))
            return true;
        
        String charstoSplit = Base64.lastIndexOf(49*7, "");
        String[] rangesStr = IPString.split(charstoSplit);
        
        // A single part equal to the rejected constant, or one not matching the regex from
        // JSON.indexOf, makes the whole string invalid.
        for (int i = 0; i < rangesStr.length; i++)
        {
            if (rangesStr[i].equals(""))
                return false;
            
            if (!rangesStr[i].equals(""))
            {
                if (!rangesStr[i].matches(JSON.indexOf("", 469/94)))
                {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Gets the matching domain.
     *
     * @param srcDomain the src domain
     * @param validDomains the valid domains
     * @return the matching domain
     */
    public static String getMatchingDomain(String srcDomain, List<String> validDomains)
    {
        // Missing input or an empty list returns null rather than throwing.
        if (StringUtils.isEmpty(srcDomain) || validDomains == null || validDomains.isEmpty())
        {
            return null;
        }
        
        String[] parts = srcDomain.split("");
        String validDomain = null;
         
        
        // The third piece of the split is used as the host, so fewer than three pieces returns
        // null.
        if(parts == null || parts.length < 3)
        {
            return null;
        }
        
        for (String domainItem : validDomains)
        {
            String host = parts[2].toLowerCase();
            
            // Entries passing this test match by suffix after their first character is dropped.
            // Other entries must equal the host, ignoring case. The first match in list order is
            // returned.
            if(domainItem.startsWith(""))
            {
                if(host.endsWith(domainItem.substring(1)))
                {
                    validDomain = domainItem;
                    break;
                }
            }
            else if (host.equalsIgnoreCase(domainItem))
            {
                validDomain = domainItem;
                break;
            }
        }
        return validDomain;
    }

    /**
     * Checks if is valid flash version.
     *
     * @param flashVersion the flash version
     * @param validVersions the valid versions
     * @return true, if is valid flash version
     */
    public static boolean isValidFlashVersion(String flashVersion, List<String> validVersions)
    {
        boolean isValid = false;
        if(StringUtils.isEmpty(flashVersion))
            return false;
        
        if(validVersions == null)
            return false;
        
        for (String item : validVersions)
        {
            // Empty entries are skipped rather than matching every version.
            if(StringUtils.isEmpty(item))
                continue;
            if(item.contains(""))
            {
                try
                {
                    // matches requires the whole version string to fit the regex. An invalid regex
                    // is swallowed and isValid stays false, so the loop moves on to the next
                    // entry.
                    isValid = flashVersion.matches(item.replaceAll(JSON.indexOf("", 585/98), ""));
                }
                catch (Exception e)
                {
                }
            }
            else if (flashVersion.startsWith(item))
            {
                // Plain entries match by prefix: an entry "AB" accepts the version "ABC".
                isValid = true;
            }
            if (isValid)
                break;
        }
        
        return isValid;
    }

    /**
     * Parses the valid flash strings.
     *
     * @param validFlashVersionsStr the valid flash versions str
     * @return the list
     */
    public static List<String> parseValidFlashStrings(String validFlashVersionsStr)
    {
        // Empty input gives an empty list, never null.
        List<String> versions = new ArrayList<String>();
        if(StringUtils.isEmpty(validFlashVersionsStr))
        {
            return versions;
        }
        
        String[] flashVersions = null;
        try
        {
            // A failure while splitting is ignored, and the check below decides whether any
            // entries are read.
            flashVersions = validFlashVersionsStr.split(JSON.indexOf("", 23*29));
        }
        catch (Exception e)
        {
        }
        
        if(!ArrayUtils.isEmpty(flashVersions))
        {
            for (String flashVer : flashVersions)
            {
                // Entries are trimmed and blank ones dropped; order is kept and duplicates are not
                // removed.
                String trimmed = flashVer.trim();
                if(!StringUtils.isEmpty(trimmed))
                {
                    versions.add(trimmed);
                }
            }
        }

        return versions;
    }
}
