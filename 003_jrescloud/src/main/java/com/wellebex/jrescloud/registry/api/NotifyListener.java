/*
 * Callback given the list of URLs delivered for a subscription.
 */
package com.wellebex.jrescloud.registry.api;

import com.wellebex.jrescloud.registry.entity.URL;

import java.util.List;

public interface NotifyListener {

    void notify(List<URL> urls);
}
