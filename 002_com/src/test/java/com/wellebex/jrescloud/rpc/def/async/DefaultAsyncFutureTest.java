/*
 * Checks that DefaultAsyncFuture, given a successful result DTO, reports the call to the monitor
 * and sends a response on the channel. The monitor is a mock registered in a static Spring context
 * handed to SpringUtils, where the future finds it; invoker, invocation and channel are mocks
 * passed to its constructor. The begin time is set before set, as the monitor call is verified
 * with an elapsed time.
 */
package com.wellebex.jrescloud.rpc.def.async;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.alibaba.dubbo.remoting.exchange.ExchangeChannel;
import com.alibaba.dubbo.remoting.exchange.Response;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.protocol.DefaultRpcInvocation;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.rpc.def.monitor.IMonitorAsync;
import com.wellebex.jrescloud.rpc.result.IRpcResultDTO;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The provider's asynchronous reply counts a successful result DTO (formerly its null
 * exception was dereferenced, so the call was never counted) and sends the reply.
 */
class DefaultAsyncFutureTest {

    /**
     * Reports return code 0 and no error code, message or properties; its setters ignore what they
     * get.
     */
    static class Dto implements IRpcResultDTO {
        @Override public Integer getReturnCode() { return 0; }
        @Override public void setReturnCode(int returnCode) { }
        @Override public String getErrorCode() { return null; }
        @Override public void setErrorCode(String errorCode) { }
        @Override public String getErrorMessage() { return null; }
        @Override public void setErrorMessage(String errorMessage) { }
        @Override public Map<String, Object> getErrorProperties() { return null; }
        @Override public void setErrorProperties(Map<String, Object> errorProperties) { }
    }

    @Test
    void successfulResultDtoIsCountedAndSent() throws Exception {
        IMonitorAsync monitor = mock(IMonitorAsync.class);
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("monitor", monitor);
        context.refresh();
        // The context must be installed before set runs, since the monitor is looked up through
        // it.
        new SpringUtils().setApplicationContext(context);

        Invoker<?> invoker = mock(Invoker.class);
        DefaultRpcInvocation invocation = mock(DefaultRpcInvocation.class);
        ExchangeChannel channel = mock(ExchangeChannel.class);
        DefaultAsyncFuture future = new DefaultAsyncFuture(invoker, invocation, channel);
        future.setBeginTime(System.currentTimeMillis());

        future.set(new Dto());

        // Expects the constructor's invoker and invocation, false, null in the fourth and sixth
        // positions, and any elapsed time.
        verify(monitor).statProvider(eq(invoker), eq(invocation), eq(false), isNull(), anyLong(), isNull());
        // The reply still goes out as a Response on the same channel.
        verify(channel).send(any(Response.class));
        context.close();
    }
}
