package com.alibaba.dubbo.remoting.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.SPI;

/**
 * ZookeeperTransporter. (SPI)
 * <p>
 * <a href="http://en.wikipedia.org/wiki/Apache_ZooKeeper">Apache ZooKeeper</a>
 *
 */
@SPI("curator")
public interface ZookeeperTransporter {

    /**
     * build zookeeper client.
     *
     * @param url
     * @return zookeeper client
     */
    @Adaptive({"client", "transporter"})
    ZookeeperClient connect(URL url);

}
