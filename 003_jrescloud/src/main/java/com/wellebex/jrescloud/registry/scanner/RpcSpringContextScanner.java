/*
 * Scans the "cloudRequestMappingHandlerMapping" bean, and only when the Spring Cloud
 * handler-mapping class can be loaded.
 */
package com.wellebex.jrescloud.registry.scanner;

import org.springframework.context.ApplicationContext;

public class RpcSpringContextScanner extends AbstractSpringContextScanner
{
	private static final String INSTANCE_ID = "cloudRequestMappingHandlerMapping";

	@Override
	protected String getInstanceId()
	{
		return INSTANCE_ID;
	}
	
	@Override
	protected boolean isScan(ApplicationContext context)
	{
		try
		{
			// Loading fails when that module is not on the classpath, and the scan then returns an
			// empty map.
			Class.forName("com.wellebex.jrescloud.rpc.springcloud.handler.SpringcloudRequestMappingHandlerMapping");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

}
