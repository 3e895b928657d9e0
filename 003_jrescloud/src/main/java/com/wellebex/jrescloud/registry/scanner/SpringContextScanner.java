/*
 * Scans the default Spring MVC "requestMappingHandlerMapping" bean with no extra condition.
 */
package com.wellebex.jrescloud.registry.scanner;

public class SpringContextScanner extends AbstractSpringContextScanner
{
	private static final String INSTANCE_ID = "requestMappingHandlerMapping";

	@Override
	protected String getInstanceId()
	{
		return INSTANCE_ID;
	}

}
