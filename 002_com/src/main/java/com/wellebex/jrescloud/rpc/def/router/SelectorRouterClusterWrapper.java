package com.wellebex.jrescloud.rpc.def.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;
import com.alibaba.dubbo.rpc.cluster.directory.AbstractDirectory;

import java.util.List;

/**
 * Dubbo Cluster wrapper (applied to every cluster): the cluster picks its invokers from the
 * directory's list after the {@link SelectorRouter} of the referenced service has narrowed it.
 * The router runs here, not among the directory's own routers, because Dubbo logs and ignores an
 * exception a directory router throws, while the selectors refuse calls by throwing.
 */
public class SelectorRouterClusterWrapper implements Cluster {

    private final Cluster cluster;

    public SelectorRouterClusterWrapper(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return cluster.join(new RoutedDirectory<>(directory));
    }

    static class RoutedDirectory<T> implements Directory<T> {

        private final Directory<T> directory;

        RoutedDirectory(Directory<T> directory) {
            this.directory = directory;
        }

        /**
         * The consumer's URL (group, version, refapp, uniqueid of the reference); a registry
         * directory's own URL is the registry's.
         */
        private URL consumerUrl() {
            URL url = directory instanceof AbstractDirectory ? ((AbstractDirectory<T>) directory).getConsumerUrl() : null;
            return url == null ? directory.getUrl() : url;
        }

        @Override
        public List<Invoker<T>> list(Invocation invocation) throws RpcException {
            List<Invoker<T>> invokers = directory.list(invocation);
            URL url = consumerUrl();
            // Until a provider is picked, the URL of the call is the consumer's (the selectors read
            // a forced partition from it); a previous call on this thread left its provider's URL.
            RpcContext.getContext().setUrl(url);
            Router router = ExtensionLoader.getExtensionLoader(RouterFactory.class)
                    .getExtension(SelectorRouterFactory.NAME).getRouter(url);
            return router.route(invokers, url, invocation);
        }

        @Override
        public Class<T> getInterface() {
            return directory.getInterface();
        }

        @Override
        public URL getUrl() {
            return directory.getUrl();
        }

        @Override
        public boolean isAvailable() {
            return directory.isAvailable();
        }

        @Override
        public void destroy() {
            directory.destroy();
        }
    }
}
