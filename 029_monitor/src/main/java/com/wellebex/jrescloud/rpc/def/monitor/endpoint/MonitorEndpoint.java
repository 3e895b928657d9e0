/*
 * Actuator endpoint rpcMonitor that returns the consumer and provider statistics held statically
 * in MonitorStat, optionally narrowed to chosen functions. Each read passes both collections
 * through a filter that looks up the current servlet request via RequestContextHolder and reads
 * its functionIds parameter; with no bound request or a blank parameter the collection is returned
 * as is. The two filter methods run the same steps and differ only in element type.
 */
package com.wellebex.jrescloud.rpc.def.monitor.endpoint;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorData;
import com.wellebex.jrescloud.rpc.def.monitor.task.MonitorStat;
import com.wellebex.jrescloud.rpc.def.monitor.task.ProviderMonitorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Endpoint(id = "rpcMonitor")
public class MonitorEndpoint {
    private final static Log logger = LogFactory.getLog(MonitorEndpoint.class);

    /**
     * Comma-separated list of function names, e.g. ?functionIds=a,b, matched exactly against each
     * entry's function name.
     */
    private static final String FILTER_PARAMETER_FUNCTION_IDS = "functionIds";


    /**
     * Both lists are filtered by the same request parameter, so one functionIds value narrows
     * consumers and providers together.
     */
    @ReadOperation
    public Map<String,Object> invoke(){
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("consumers", resultFilter(MonitorStat.getMonitorConsumerDatas()));
        result.put("providers", resultProviderFilter(MonitorStat.getMonitorProviderDatas()));
        return result;
    }

    private Collection<MonitorData> resultFilter(Collection<MonitorData> monitorDataCollection){
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        // No request is bound to the thread when the endpoint is read outside an HTTP servlet
        // request, so no filter applies.
        if(Objects.isNull(requestAttributes)){
            logger.debug("ServletRequestAttributes is null, don\u2018t do result filter.");
            return monitorDataCollection;
        }
        HttpServletRequest request = requestAttributes.getRequest();
        if(Objects.isNull(request)){
            logger.debug("HttpServletRequest is null, don\u2018t do result filter.");
            return monitorDataCollection;
        }
        String functionIds = request.getParameter(FILTER_PARAMETER_FUNCTION_IDS);
        if(StringUtils.isBlank(functionIds)){
            logger.debug("functionIds is blank, don\u2018t do result filter.");
            return monitorDataCollection;
        }

        // split does no trimming: "a, b" yields "a" and " b", and " b" matches no name unless that
        // name starts with a space. Matching is exact and case-sensitive.
        List<String> functionIdList = Arrays.asList(functionIds.split(","));
        Collection<MonitorData> filterCollection = new ArrayList<>();
        // Input order is kept; if no entry matches, an empty list is returned, not the unfiltered
        // collection.
        for(MonitorData monitorData:monitorDataCollection){
            if(functionIdList.contains(monitorData.getFunctionName())){
                filterCollection.add(monitorData);
            }
        }
        return filterCollection;
    }

    /**
     * Same checks and matching as resultFilter, applied to provider entries.
     */
    private Collection<ProviderMonitorData> resultProviderFilter(Collection<ProviderMonitorData> monitorDataCollection){
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
        if(Objects.isNull(requestAttributes)){
            logger.debug("ServletRequestAttributes is null, don\u2018t do result filter.");
            return monitorDataCollection;
        }
        HttpServletRequest request = requestAttributes.getRequest();
        if(Objects.isNull(request)){
            logger.debug("HttpServletRequest is null, don\u2018t do result filter.");
            return monitorDataCollection;
        }
        String functionIds = request.getParameter(FILTER_PARAMETER_FUNCTION_IDS);
        if(StringUtils.isBlank(functionIds)){
            logger.debug("functionIds is blank, don\u2018t do result filter.");
            return monitorDataCollection;
        }

        List<String> functionIdList = Arrays.asList(functionIds.split(","));
        Collection<ProviderMonitorData> filterCollection = new ArrayList<>();
        for(ProviderMonitorData monitorData:monitorDataCollection){
            if(functionIdList.contains(monitorData.getFunctionName())){
                filterCollection.add(monitorData);
            }
        }
        return filterCollection;
    }
}
