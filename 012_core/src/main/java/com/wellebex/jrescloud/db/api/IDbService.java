package com.wellebex.jrescloud.db.api;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SQL access to the configured data sources, by instance name ("default" when none is given).
 * SQL takes its values as parameters.
 */
public interface IDbService {

    Map<String, Object> queryForMap(String sql, Object... args);

    Map<String, Object> queryForMapForInstance(String dsId, String sql, Object... args);

    List<Map<String, Object>> queryForMaps(String sql, Object... args);

    List<Map<String, Object>> queryForMapsForInstance(String dsId, String sql, Object... args);

    int update(String sql, Object... args);

    int updateForInstance(String dsId, String sql, Object... args);

    JdbcTemplate getTemplate(String dsId);
}
