package com.wellebex.jrescloud.db.core.dynamic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Names of the data sources the routing data source knows, "default" first.
 */
public class DynamicDataSourceContextHolder {

    public static List<String> dataSourceIds = new CopyOnWriteArrayList<String>();
}
