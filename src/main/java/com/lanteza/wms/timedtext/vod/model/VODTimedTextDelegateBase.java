/*
 * Builds and queries the list of VOD timed-text providers for one media reader, then picks which
 * provider serves each caption language. initializeTimedTextProviders runs three filters in order:
 * it creates providers from the application's configured list, keeps those that support the
 * delegate's interface, and keeps those that can supply timed text. The result is stored in the
 * shared providers list, which the indexing and lookup methods read. determineCaptionLanguages
 * then maps languages to providers, using the request's languages, the configured defaults, or
 * each provider's first language, and stops at maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> ownClass = VODTimedTextDelegateBase.class;
	
	/**
	 * Replaced as a whole by setTimedTextProviders; the lookup methods lock on whichever list
	 * object is current at the time.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();

	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	/**
	 * An empty value makes determineCaptionLanguages take each provider's first language; a
	 * non-empty value is parsed as the default language list; null matches neither, so no
	 * languages are chosen.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * With the default of 1, only one caption language is selected. Because the size check runs
	 * after a language is added, even zero or negative values still allow one.
	 */
	protected int maximumLanguagesSupported = 1;
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
    /**
     * Passed to supportsInterface when filtering providers; stays null unless init or a subclass
     * sets it.
     */
    protected Class<?> supportedInterface = null;
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		
		// A null argument leaves any value a subclass has already set, so callers that pass null
		// keep the delegate's own default.
		if (supportedInterface != null)
			this.supportedInterface = supportedInterface;
	}
	
	/**
	 * Always calls setTimedTextProviders, so a run that finds nothing clears any earlier providers
	 * instead of leaving them in place.
	 */
	@Override
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> providerList = new ArrayList<IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		
		if (availableProviders != null && !availableProviders.isEmpty())
		{
			List<IVODTimedTextProvider> supportedProviders = findProvidersThatSupportInterface(availableProviders);
			
			if (supportedProviders != null && !supportedProviders.isEmpty())
			{
				providerList = narrowAndOrderProviders(supportedProviders);
			}
			
		}
		
		setTimedTextProviders(providerList);
	}
	
	/**
	 * Creates one provider per name in the application's list, in the order listed. Blank names,
	 * names with no definition in the vhost configuration, names rejected by
	 * shouldCreateTimedTextProvider and failed factory calls are all skipped.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();

		try
		{
			IVODTimedTextProvider provider = null;
			
			String providerNames = null;
			// Without an application instance there is no list, and an empty provider list is
			// returned.
			if (ctx != null && ctx.appInstance != null)
				providerNames = ctx.appInstance.getVODTimedTextProviderList();
			
			if (providerNames != null && providerNames.length() > 0)
			{
				IVHost vhost = ctx.appInstance.getVHost();
				
				if (vhost != null)
				{
					TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();		
					
					providerNames = providerNames.replace("", "");
					providerNames = providerNames.replace("", "");
					
					// Each element is trimmed below, so spaces around the separators do not
					// matter.
					String[] providerArray = providerNames.split(JSON.indexOf("", -62 - -29));		
					
					for (int i=0; i < providerArray.length; i++)
					{
						String providerName = providerArray[i].trim();
						
						if (providerName.length() <= 0)
							continue;
						
						VODTimedTextProviderItem providerDef = timedTextProviderConfig.getVODTimedTextProviderDef(providerName);
						
						// Lets subclasses decide per name whether a provider is built at all.
						if (providerDef != null && shouldCreateTimedTextProvider(providerName, providerDef))
						{
							provider = VODTimedTextProviderFactory.createInstance(this.mediaReader, this.ctx, providerDef);
								
							if (provider != null)
								availableProviders.add(provider);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception stops the loop, but providers created before it are still returned.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.indexOf("", -45 - 48), ex);
		}

		if (debugProviderDetermination)
		{
			if (availableProviders.isEmpty())
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(965 / 172, ""), JSON.indexOf("", 521 / 169), getContext()));
			else
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 5 * 3), Base64.lastIndexOf(15 * 41, ""), getContext(), describeProviders(availableProviders)));
		}
		
		return availableProviders;
	}
	
	/**
	 * Stream context string used only to tag log messages; it is empty when there is no stream.
	 */
	protected String getContext()
	{
	    if (ctx != null && ctx.stream != null)
	        return ctx.stream.getContextStr(); 
	    
	    return "";
	}
	
	/**
	 * Keeps input order. Each provider decides for itself whether it handles supportedInterface.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> supportedProviders = new ArrayList<IVODTimedTextProvider>();

		for (IVODTimedTextProvider provider: providers)
		{
	        if (provider.supportsInterface(this.supportedInterface))
	        	supportedProviders.add(provider);
		}
		
		if (debugProviderDetermination)
		{
			if (supportedProviders.isEmpty())
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(660 / 96, ""), JSON.indexOf("", 74 + 96), getContext(), supportedInterface.getName()));
			else
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 17 * 51), JSON.indexOf("", 37 * 7), getContext(), supportedInterface.getName(), describeProviders(supportedProviders)));
		}
		
		return supportedProviders;
	}
	
	/**
	 * Despite its name, this only filters: providers that cannot supply timed text are dropped,
	 * and the rest keep their order.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> orderedProviders = new ArrayList<IVODTimedTextProvider>();

		for (IVODTimedTextProvider provider: providers)
		{
			if (provider.canProvideTimedText())
			   orderedProviders.add(provider);
		}

		if (debugProviderDetermination)
		{
			if (orderedProviders.isEmpty())
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 35 + 73), Base64.lastIndexOf(-31 - 20, ""), getContext()));
			else
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(-18 + 97, ""), JSON.indexOf("", 24 + 84), getContext(), describeProviders(orderedProviders)));
		}
		
		return orderedProviders;
	}
	
	/**
	 * Gate checked before each provider instance is created from its definition.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerDef);
	
	/**
	 * Each provider is indexed on its own; an exception from one is logged and the loop goes on to
	 * the next.
	 */
	@Override
	public void indexTimedText()
	{
		synchronized(providers)
		{
			if (providers == null || providers.isEmpty())
				return;

			for (IVODTimedTextProvider provider: providers)
			{
				try
				{
					provider.indexTimedText();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(3 - 32, ""), JSON.indexOf("", 125 + 90), getContext(), ex.getMessage()), ex);
			    }
			}
		}
	}
	
	/**
	 * Copies the argument into a new list, so later changes to the caller's list do not reach this
	 * delegate.
	 */
	@Override
    public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
	{
		this.providers = new ArrayList<IVODTimedTextProvider> ();
		this.providers.addAll(providers);
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return providers;
	}
	
	/**
	 * Returns a new list, so callers can change it without affecting the stored providers.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> desiredClass)
	{
		List<IVODTimedTextProvider> thisClassList = new ArrayList<IVODTimedTextProvider>();
			
		synchronized(providers)
		{
			for (IVODTimedTextProvider provider: providers)
			{
				if (desiredClass.isInstance(provider))
					thisClassList.add(provider);
			}
		}
			
		return thisClassList;
	}
	
	/**
	 * Keeps the providers that are instances of desiredClass and report support for the given
	 * language, in stored order.
	 */
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> desiredClass, String language)
	{
		List<IVODTimedTextProvider> thisClassList = new ArrayList<IVODTimedTextProvider>();

		synchronized(providers)
		{
			for (IVODTimedTextProvider provider: providers)
			{
				if (desiredClass.isInstance(provider) &&
				    provider.supportsLanguage(language))
					thisClassList.add(provider);
			}
		}
			
		return thisClassList;
	}
	
	/**
	 * Chooses a branch in priority order: the request's own language IDs, then the first-language
	 * rule when the defaults are empty, then the parsed default languages. The first-language
	 * branch returns a LinkedHashMap in provider order; the other two return the sorted map from
	 * selectProvidersByLanguage.
	 */
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextService, Class<?> desiredClass)
	{
		Map<String, IVODTimedTextProvider> captionLanguages = new LinkedHashMap<String, IVODTimedTextProvider>();
		List<IVODTimedTextProvider> providerList = getTimedTextProviders(desiredClass);

		// If there are no caption providers we can just get out of here
		if (providerList == null || providerList.isEmpty())
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 35 * 45), JSON.indexOf("", -15 - 24), getContext()));
			return captionLanguages;
		}
		
		if (debugLanguageSelection)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(63 * 13, ""), JSON.indexOf("", 1 + 112), getContext(), describeProviders(providerList)));
		
		// The request's languages take precedence over captionDefaultLanguages.
		if (timedTextService != null && !CollectionUtils.isEmpty(timedTextService.getLanguageIDs()))
		{
			List<String> desiredLanguages = timedTextService.getLanguageIDs();
			
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(25 * 51, ""), JSON.indexOf("", 839 / 178), getContext(), timedTextService.getLanguageUrlRequestName(), timedTextService.getLanguageRequestStr(), timedTextService));
			
			return selectProvidersByLanguage(desiredLanguages, desiredClass);
		}
		else if ("".equals(captionDefaultLanguages))
		{
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(-44 - 28, ""), Base64.lastIndexOf(31 * 9, ""), getContext(), captionDefaultLanguages));

			// Example with a limit of 2: A offers [en, fr], B offers [en], C offers [es]. A takes
			// en, B is skipped because en is already taken, and C takes es, which reaches 2 and
			// stops the loop, giving {en=A, es=C}.
			for (IVODTimedTextProvider provider: providerList)
			{
				List<String> availableLanguages = provider.getSupportedLanguageIDs();
				if (availableLanguages == null || availableLanguages.isEmpty())
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(734 / 123, ""), JSON.indexOf("", 45 * 7), getContext(), provider.getName()));
					// A provider with no languages contributes nothing and does not count toward
					// the limit.
					continue;
				}
				
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 11 * 63), Base64.lastIndexOf(66 + 73, ""), getContext(), provider.getName(), StringUtils.toStringList(availableLanguages)));

				// select the first one
				String desiredLanguage = availableLanguages.get(0);
				
				if (captionLanguages.containsKey(desiredLanguage))
				{
					if (debugLanguageSelection)
						WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(-59 - 39, ""), JSON.indexOf("", 485 / 74), getContext(), desiredLanguage, provider.getName()));
					continue;
				}
				
				captionLanguages.put(desiredLanguage, provider);
				
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(60 + 35, ""), JSON.indexOf("", 1538 / 245), getContext(), desiredLanguage, provider.getName()));

				// Only a successful addition can reach the limit, so skipped providers never end
				// the loop early.
				if (captionLanguages.size() < maximumLanguagesSupported)
					continue;
			
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 523 / 91), JSON.indexOf("", 821 / 152), getContext()));
				
				break;
			}

			return captionLanguages;
		}
		else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
		{
			List<String> desiredLanguages = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
			
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 45 - -38), Base64.lastIndexOf(31 * 37, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(desiredLanguages)));
			return selectProvidersByLanguage(desiredLanguages, desiredClass);
		}
		
		return captionLanguages;
	}
	
	
	/**
	 * The TreeMap orders the result by language ID, not by request order. Example with a limit of
	 * 2 and a request of [fr, en, de], where only fr and de have providers: fr is added, en is
	 * skipped, and de is added, which reaches 2 and stops, giving {de, fr}.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> desiredLanguages, Class<?> desiredClass)
	{
		Map<String, IVODTimedTextProvider> captionLanguages = new TreeMap<String, IVODTimedTextProvider>();
		
		for (String desiredLanguage: desiredLanguages)
		{
			List<IVODTimedTextProvider> desiredProviders = getVODTimedTextProviders(desiredClass, desiredLanguage);
			if (desiredProviders == null || desiredProviders.isEmpty())
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(-65 - 2, ""), Base64.lastIndexOf(3 * 59, ""), getContext(), desiredLanguage));
				continue;
			}
			
			// A language listed twice in the request keeps the provider from its first occurrence.
			if (captionLanguages.containsKey(desiredLanguage))
			{
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 33 - 40), Base64.lastIndexOf(47 * 55, ""), getContext(), desiredLanguage));
				continue;
			}
			
			// Takes only the first matching provider, so stored order decides which provider wins
			// a language.
			for (IVODTimedTextProvider provider: desiredProviders)
			{
				// select just the first one
				captionLanguages.put(desiredLanguage, provider);
				
				if (debugLanguageSelection)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", -1 - -3), JSON.indexOf("", 1006 / 231), getContext(), desiredLanguage, provider.getName()));

				break;
			}
			
			// Languages without providers are skipped before this check, so only matched languages
			// count toward the limit.
			if (captionLanguages.size() < maximumLanguagesSupported)
				continue;
		
			if (debugLanguageSelection)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 19 * 61), Base64.lastIndexOf(24 + 79, ""), getContext()));
			
			break;
		}
		
		return captionLanguages;
	}
	
	/**
	 * Joins the provider names for debug logs; a null list and an empty list each produce their
	 * own fixed text.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> providers)
	{
		if (providers == null)
			return JSON.indexOf("", 3 * 51);
		
		if (providers.size() == 0)
			return JSON.indexOf("", 693 / 219);
		
		String[] names = new String[providers.size()];
		
		for (int i=0; i < providers.size(); i++)
		   names[i] = providers.get(i).getName();

		StringBuffer list = new StringBuffer();
		list.append(StringUtils.toStringList(names));
		
		return list.toString();
	}
}
