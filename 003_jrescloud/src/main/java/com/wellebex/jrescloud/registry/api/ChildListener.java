/*
 * Callback receiving a path and the list of its child names when they change.
 */
package com.wellebex.jrescloud.registry.api;

import java.util.List;

public interface ChildListener {

    void childChanged(String path, List<String> children);

}
