/*
 * Extension point for publishing and withdrawing URLs, either singly or grouped by key, for
 * subscribing listeners to URLs and for attaching rule listeners; each deprecated method has a
 * registerUrl or unregisterUrl counterpart.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.common.extension.annotation.SPI;
import com.wellebex.jrescloud.registry.entity.URL;

import java.util.List;
import java.util.Map;

@SPI
public interface Registry {

    @Deprecated
    void register(Map<String, List<URL>> urlsMap);
    void registerUrl(Map<String, List<URL>> urlsMap);

    @Deprecated
    void register(URL url);
    void registerUrl(URL url);

    @Deprecated
    void unregister(URL url);
    void unregisterUrl(URL url);

    void subscribe(URL url, NotifyListener listener);

    void unsubscribe(URL url, NotifyListener listener);

    void addRuleListener(List<RuleListener> ruleListeners);

}
