/*
 * Extension point that turns a consumer URL and a rule object into URLs.
 */
package com.alibaba.dubbo.rpc.cluster;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.SPI;

import java.util.List;

@SPI
public interface RuleConverter {

    List<URL> convert(URL consumerUrl, Object rule);
}
