/*
 * Builds a DataSource from one configuration map by picking a source by its "type" entry: a
 * WebLogic JNDI lookup, a Tomcat JNDI lookup, or a new DruidDataSource handed to the inherited
 * getDruidDataSource. Any exception is logged and turns into a null result.
 */
package com.wellebex.jrescloud.db.def.dynamic;

import com.alibaba.druid.pool.DruidDataSource;
import com.wellebex.jrescloud.db.core.dynamic.AbstractDynamicDataSourceRegister;

import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;

/**
 * 动态数据源注册类
 *
 */
public class DynamicDataSourceRegister extends AbstractDynamicDataSourceRegister {


    private static final Log logger = LogFactory.getLog(DynamicDataSourceRegister.class);
	/**
	 * 根据前缀和一个属性集合构建一个数据源
	 * @param prefix 属性名字前缀
	 * @param dsMap 属性集合
	 * @param env spring环境资源
	 * @return 构建完成的数据源
	 */
    public DataSource buildDataSource(String prefix, Map<String, Object> dsMap, Environment env){
    	// A missing "type" gives null, which matches neither JNDI branch and so reaches the Druid
    	// branch.
    	String type =(String) dsMap.get("type");
    	
        try {
        	if("weblogic-jndi".equals(type)){
        		Properties pro=new Properties();
        		// If "t3server" or "jndiName" is absent, toString throws NullPointerException,
        		// which the catch below turns into null.
        		pro.setProperty("java.naming.provider.url", dsMap.get("t3server").toString());
        		pro.setProperty("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
        		Context cxt=new InitialContext(pro);
        		return (javax.sql.DataSource)cxt.lookup(dsMap.get("jndiName").toString());
        	}else if("tomcat-jndi".equals(type)){
        		// Without properties, the lookup uses the container's default JNDI environment.
        		Context cxt=new InitialContext();
        		return (javax.sql.DataSource)cxt.lookup(dsMap.get("jndiName").toString());
        	}else{
                return getDruidDataSource(prefix, dsMap, env,new DruidDataSource(),type);
        	}
        	
        } catch (Exception e) {
           logger.error("数据源配置异常！", e);
		}
       // Callers must expect null whenever building or looking up failed.
       return null;  
    } 


    
}
