/*
 * Runs the context scanners listed by name in the scanner setting and merges what they find. The
 * setting is split on commas, and each name is looked up through ExtensionLoader. Names that are
 * blank or unknown, or that yield nothing, are skipped, and results for the same class are joined
 * into one list.
 */
package com.wellebex.jrescloud.registry.scanner;

import com.wellebex.jrescloud.common.extension.ExtensionLoader;
import com.wellebex.jrescloud.common.extension.annotation.Adaptive;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.registry.api.ContextScanner;
import com.wellebex.jrescloud.registry.entity.AppConfig;
import com.wellebex.jrescloud.registry.entity.RegisterConfig;
import com.wellebex.jrescloud.registry.entity.URL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@Adaptive
public class AdaptiveContextScanner implements ContextScanner
{

	/**
	 * 用逗号分割字符串.
	 */
	private static final Pattern SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");

	@Override
	public Map<String, List<URL>> scan(RegisterConfig registerConfig, AppConfig appConfig)
	{
		Map<String, List<URL>> resultMap = new HashMap<>();

		String scanner = registerConfig.getScanner();

		if (StringUtils.isEmpty(scanner))
		{
			return resultMap;
		}

		for (String extName : SPLIT_PATTERN.split(scanner))
		{
			if (StringUtils.isEmpty(extName))
			{
				continue;
			}
			ExtensionLoader<ContextScanner> extensionLoader = ExtensionLoader.getExtensionLoader(ContextScanner.class);
			if (null == extensionLoader || !extensionLoader.hasExtension(extName))
			{
				continue;
			}
			ContextScanner contextScanner = extensionLoader.getExtension(extName);
			if (null == contextScanner)
			{
				continue;
			}
			Map<String, List<URL>> map = contextScanner.scan(registerConfig, appConfig);
			if (null == map || map.isEmpty())
			{
				continue;
			}
			for (Map.Entry<String, List<URL>> entry : map.entrySet())
			{
				String key = entry.getKey();
				if (!resultMap.containsKey(key))
				{
					// The first scanner's list is stored as is, so a later addAll for the same key
					// also changes that list.
					resultMap.put(key, entry.getValue());
				}
				else
				{
					resultMap.get(key).addAll(entry.getValue());
				}
			}
		}
		return resultMap;
	}
}
