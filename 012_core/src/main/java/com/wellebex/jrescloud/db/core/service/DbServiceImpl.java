/*
 * Keeps one Spring JdbcTemplate per data source id and runs SQL through it. The constructor fills
 * the id-to-template map once. Each no-id method forwards to its ForInstance variant with the id
 * "default". An id with no template raises BaseDBException 2001, and query failures from Spring
 * become code 2003.
 */
package com.wellebex.jrescloud.db.core.service;

import com.wellebex.jrescloud.db.api.IDbService;
import com.wellebex.jrescloud.db.core.dynamic.DynamicDataSource;
import com.wellebex.jrescloud.db.exception.BaseDBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class DbServiceImpl implements IDbService {
    
    /**
     * JdbcTemplates
     */
    private Map<String, JdbcTemplate> jdbcTemplates = new HashMap<String, JdbcTemplate>();
    
    public DbServiceImpl(DataSource dataSource) {
        // For a DynamicDataSource the ids are the keys of its own map, so "default" exists only if
        // that map holds a key named "default"; otherwise every no-id method fails with 2001.
        if (dataSource instanceof DynamicDataSource) {
            // 加载所有数据源并初始化JdbcTemplate
            DynamicDataSource dds = (DynamicDataSource) dataSource;
            Map<Object, Object> dataSourcesMap = dds.getDataSourcesMap();
            // A null map leaves no templates at all, so every lookup fails with 2001.
            if (dataSourcesMap != null) {
                for (Map.Entry<Object, Object> entry : dataSourcesMap.entrySet()) {
                    // The cast requires String keys; any other key type throws ClassCastException
                    // here and the constructor fails.
                    String key = (String) entry.getKey();
                    DataSource value = (DataSource) entry.getValue();
                    
                    jdbcTemplates.put(key, new JdbcTemplate(value));
                }
            }
        } else {
            // 初始化默认JdbcTemplate
            jdbcTemplates.put("default", new JdbcTemplate(dataSource));
        }
    }
    
    /**
     * 查询
     */
    @Override
    public Map<String, Object> queryForMap(String sql, Object... args) {
        return this.queryForMapForInstance("default", sql, args);
    }
    
    /**
     * 指定数据源查询
     */
    @Override
    public Map<String, Object> queryForMapForInstance(String dsId, String sql, Object... args) {
        JdbcTemplate jdbcTemplate = this.jdbcTemplates.get(dsId);
        try {
            Map<String, Object> result = new HashMap<String, Object>();
            if (jdbcTemplate != null) {
                // Spring's queryForMap expects exactly one row, so zero or several rows raise a
                // DataAccessException, which the catch below maps to 2003.
                result = jdbcTemplate.queryForMap(sql, args);
            } else {
                throw new BaseDBException(2001, new String[] { "数据源[" + dsId + "]不存在!" });
            }
            return result;
        } catch (DataAccessException e) {
            throw new BaseDBException(2003, new String[] { "[数据库操作]查询异常：" + e.getMessage() });
        }
    }
    
    /**
     * 查询
     */
    @Override
    public List<Map<String, Object>> queryForMaps(String sql, Object... args) {
        return this.queryForMapsForInstance("default", sql, args);
    }
    
    /**
     * 指定数据源查询
     */
    @Override
    public List<Map<String, Object>> queryForMapsForInstance(String dsId, String sql, Object... args) {
        JdbcTemplate jdbcTemplate = this.jdbcTemplates.get(dsId);
        try {
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            if (jdbcTemplate != null) {
                // Spring returns an empty list when no rows match, so no rows is not an error
                // here.
                result = jdbcTemplate.queryForList(sql, args);
            } else {
                throw new BaseDBException(2001, new String[] { "数据源[" + dsId + "]不存在!" });
            }
            return result;
        } catch (DataAccessException e) {
            throw new BaseDBException(2003, new String[] { "[数据库操作]查询异常：" + e.getMessage() });
        }
    }
    
    /**
     * 更新
     */
    @Override
    public int update(String sql, Object... args) {
        return this.updateForInstance("default", sql, args);
    }
    
    /**
     * 指定数据源更新
     */
    @Override
    public int updateForInstance(String dsId, String sql, Object... args) {
        JdbcTemplate jdbcTemplate = this.jdbcTemplates.get(dsId);
        if (jdbcTemplate != null) {
            // Unlike the query methods, a DataAccessException from this update reaches the caller
            // as Spring's own exception, not as a BaseDBException.
            return jdbcTemplate.update(sql, args);
        } else {
            throw new BaseDBException(2001, new String[] { "数据源[" + dsId + "]不存在!" });
        }
    }
    
    /**
     * 获取JdbcTemplate
     */
    public JdbcTemplate getDefaultTemplate() {
        return this.getTemplate("default");
    }
    
    /**
     * 获取指定数据源JdbcTemplate
     */
    @Override
    public JdbcTemplate getTemplate(String dsId) {
        // Returns null for an unknown id rather than throwing 2001, so callers must check the
        // result.
        return this.jdbcTemplates.get(dsId);
    }
    
}
