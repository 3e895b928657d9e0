package com.wellebex.jrescloud.db.core.dynamic;

import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * The "dataSource" bean: a routing data source over every configured source, keyed by source
 * name. Connections come from the default source; DbServiceImpl reaches the others through
 * {@link #getDataSourcesMap()}.
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    private Map<Object, Object> dataSourcesMap;

    /**
     * No lookup key is set by the code, so the default target serves getConnection().
     */
    @Override
    protected Object determineCurrentLookupKey() {
        return null;
    }

    public Map<Object, Object> getDataSourcesMap() {
        return dataSourcesMap;
    }

    public void setDataSourcesMap(Map<Object, Object> dataSourcesMap) {
        this.dataSourcesMap = dataSourcesMap;
    }
}
