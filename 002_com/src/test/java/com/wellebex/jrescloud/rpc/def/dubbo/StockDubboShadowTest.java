package com.wellebex.jrescloud.rpc.def.dubbo;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.dubbo.rpc.RpcException;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every class 002_com holds under com.alibaba.dubbo (the project's copies of stock classes among
 * them) is the only one of its name on the classpath: the repackaged Dubbo jar leaves the stock
 * copies out.
 */
class StockDubboShadowTest {

    @Test
    void projectCopiesOfDubboClassesAreTheOnlyOnes() throws Exception {
        Path classes = Paths.get(RpcException.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path root = classes.resolve("com/alibaba/dubbo");
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> classes.relativize(p).toString().replace('\\', '/')).collect(Collectors.toList());
        }
        assertThat(names).contains("com/alibaba/dubbo/rpc/RpcException.class", "com/alibaba/dubbo/rpc/Protocol.class",
                "com/alibaba/dubbo/config/spring/ServiceBean.class");
        for (String name : names) {
            List<URL> copies = Collections.list(getClass().getClassLoader().getResources(name));
            assertThat(copies).as(name).hasSize(1);
        }
    }
}
