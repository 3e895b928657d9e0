/*
 * Wraps a remoting ResponseFuture as a java.util.concurrent Future whose get methods wait for the
 * response and unwrap its Result with recreate(). When waiting fails with anything other than a
 * RemotingException, isAuthRetryRequired decides whether to re-send the same RpcInvocation once
 * through its invoker, with retry attachments set. The isRetried flag is shared by both get
 * methods, so an adapter retries at most once. Every failure seen in get is written to the
 * business or system error log before it propagates. Cancellation is not supported.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.remoting.transport.netty4.NettyClient;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLog;
import com.wellebex.jrescloud.common.log.bizerr.BizerrLogInfo;
import com.wellebex.jrescloud.common.log.syserr.SyserrLog;
import com.wellebex.jrescloud.common.log.syserr.SyserrLogInfo;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.ExceptionUtils;
import com.wellebex.jrescloud.common.util.NetUtils;
import com.wellebex.jrescloud.rpc.def.auth.AuthCache;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractFutureAdapter<V> implements Future<V> {

    /**
     * Underlying exchange future; when it is a DefaultFuture, its request data supplies the
     * RpcInvocation used for retries and for log context.
     */
    private final ResponseFuture future;
    /**
     * Set just before a retry is sent; from then on isAuthRetryRequired returns false.
     */
    private boolean isRetried;
    /**
     * Computed once from the invocation's invoker; lets a retry go ahead even when AuthCache has
     * all-retry disabled.
     */
    private boolean isDirectUrl = false;

    public AbstractFutureAdapter(ResponseFuture future) {
        this.future = future;
        if(null != future && future instanceof DefaultFuture){
            // A missing request or non-RpcInvocation data leaves the flag false instead of failing
            // construction.
            try {
                RpcInvocation invocation = (RpcInvocation)((DefaultFuture) future).getRequest().getData();
                isDirectUrl = RpcUtils.isDirectUrl(invocation.getInvoker());
            } catch (Exception e) {
                isDirectUrl = false;
            }
        }
    }

    public ResponseFuture getFuture() {
        return future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The underlying future is never cancelled; callers always get false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        Throwable exception = null;
        try {
            // recreate returns the remote value or rethrows the exception carried in the Result,
            // which then reaches the Throwable branch below.
            return (V) ((Result) future.get()).recreate();
        } catch (RemotingException e) {
            exception = e;
            throw new ExecutionException(e.getMessage(), e);
        } catch (Throwable e) {
            exception = e;
            if(isAuthRetryRequired(exception, future)){
                try {
                    // Set before invoking so that a failing retry cannot trigger another retry.
                    isRetried = true;
                    RpcInvocation invocation = (RpcInvocation)((DefaultFuture) future).getRequest().getData();
                    // IfAbsent keeps any value an earlier step already put under these keys.
                    invocation.setAttachmentIfAbsent("invoke.auth.future.retry", "true");
                    invocation.setAttachmentIfAbsent("invoke.auth.retry", "true");
                    // The retry is synchronous through the invoker, and its result replaces the
                    // original one.
                    return (V) invocation.getInvoker().invoke(invocation).recreate();
                } catch (Throwable ex) {
                    exception = ex;
                    throw new RpcException(ex);
                }
            }else{
                throw new RpcException(e);
            }
        }finally {
            // Logs the last exception seen: a failed retry's exception replaces the original, and
            // a successful retry still logs the original failure.
            if(exception != null){
                logError(exception);
            }
        }
    }

    /**
     * Returns true only if every check passes: result is non-null, the future is a DefaultFuture,
     * no retry yet, the request carries an RpcInvocation with an invoker, AuthCache has
     * certificate info, all-retry is enabled or the URL is direct, and result is a BaseException
     * whose code is in AuthCache's retry codes. Any exception during the checks gives false.
     */
    protected boolean isAuthRetryRequired(Object result, ResponseFuture future) {
        try {
            if(null == result){
                return false;
            }
            if(!(future instanceof DefaultFuture)){
                return  false;
            }
            if(isRetried){
                return false;
            }
            Request request = ((DefaultFuture) future).getRequest();
            if(null == request || null == request.getData() || !(request.getData() instanceof RpcInvocation)){
                return false;
            }
            RpcInvocation  invocation = (RpcInvocation) request.getData();
            if(null == AuthCache.getCertificateInfo()){
                return false;
            }
            if(null == invocation.getInvoker()){
                return false;
            }
            if(!AuthCache.getAllRetryEnabled() && !isDirectUrl){
                return false;
            }
            // Only BaseException codes can qualify; other throwables fall through to false.
            if(result instanceof BaseException){
                return AuthCache.getRetryErrorCodes().contains(((BaseException) result).getErrorCode());
            }
        }catch (Exception e){
            return false;
        }

        return false;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        Throwable exception = null;
        // The long is narrowed to int, capped at Integer.MAX_VALUE. For example, 3 SECONDS gives 3000.
        int timeoutInMillis = (int) Math.min(TimeUnit.MILLISECONDS.convert(timeout, unit), Integer.MAX_VALUE);
        try {
            return (V) ((Result) future.get(timeoutInMillis)).recreate();
        } catch (com.alibaba.dubbo.remoting.TimeoutException e) {
            exception = e;
            throw new TimeoutException(StringUtils.toString(e));
        } catch (RemotingException e) {
            exception = e;
            throw new ExecutionException(e.getMessage(), e);
        } catch (Throwable e) {
            exception = e;
            if(isAuthRetryRequired(exception, future)){
                try {
                    isRetried = true;
                    RpcInvocation invocation = (RpcInvocation)((DefaultFuture) future).getRequest().getData();
                    invocation.setAttachmentIfAbsent("invoke.auth.future.retry", "true");
                    invocation.setAttachmentIfAbsent("invoke.auth.retry", "true");
                    return (V) invocation.getInvoker().invoke(invocation).recreate();
                } catch (Throwable ex) {
                    exception = ex;
                    throw new RpcException(ex);
                }
            }else{
                throw new RpcException(e);
            }
        } finally {
            if(exception != null){
                logError(exception);
            }
        }

    }

    /**
     * A null error code leaves code at Integer.MAX_VALUE, and a non-numeric one such as "E01"
     * gives -1. The business-error flag wins first; otherwise the system-error flag or
     * ExceptionUtils.isSystemError(code) chooses the system log, and anything else goes to the
     * business log.
     */
    private void logError(Throwable exception) {
        if(exception instanceof BaseException){
            BaseException ex = (BaseException)exception;
            int code = Integer.MAX_VALUE;
            try {
                if(ex.getErrorCode() != null){
                    code = Integer.parseInt(ex.getErrorCode());
                }
            } catch (Exception e) {
                code = -1;
            }

            if(ex.isLogAsBizError()){
                logBizerr(code+"", ex.getMessage());
            }else if(ex.isLogAsSystemError() || ExceptionUtils.isSystemError(code)){
                logSyserr(code+"", ex.getMessage());
            }else {
                logBizerr(code+"", ex.getMessage());
            }
        }else{
            // Throwables that are not BaseException are always logged as business errors with code
            // "-1".
            logBizerr("-1", exception.getMessage());
        }
    }

    /**
     * Server name comes from the invocation's method. If reading it fails, the record is still
     * written without it.
     */
    private void logBizerr(String errorNo, String errorInfo){
        BizerrLogInfo bizerrLogInfo = null;
        try {
            DefaultFuture defaultFuture = (DefaultFuture)this.getFuture();
            bizerrLogInfo = new BizerrLogInfo();

            Invocation invocation = (Invocation)defaultFuture.getRequest().getData();
            bizerrLogInfo.setServerName(RpcUtils.getFunctionName(RpcUtils.getMethod(invocation).getDeclaringClass().getName(),invocation));
        } catch (Exception e) {
            // Covers a failed cast on the first line, before the record was created.
            if(bizerrLogInfo == null){
                bizerrLogInfo = new BizerrLogInfo();
            }
        }
        bizerrLogInfo.setIp(NetUtils.getLocalHost());
        bizerrLogInfo.setName(ConfigUtils.getAppName());
        bizerrLogInfo.setResponseStatus("1");
        bizerrLogInfo.setErrorNo(errorNo);
        bizerrLogInfo.setErrorInfo(errorInfo);

        BizerrLog.error(bizerrLogInfo);
    }

    private void logSyserr(String errorNo, String errorInfo) {
        SyserrLogInfo syserrLogInfo = null;
        try {
            DefaultFuture defaultFuture = (DefaultFuture)this.getFuture();
            syserrLogInfo = new SyserrLogInfo();
            Invocation invocation = (Invocation)defaultFuture.getRequest().getData();
            syserrLogInfo.setServerName(RpcUtils.getFunctionName(RpcUtils.getMethod(invocation).getDeclaringClass().getName(),invocation));
        } catch (Exception e) {
            if(syserrLogInfo == null){
                syserrLogInfo = new SyserrLogInfo();
            }
        }
        syserrLogInfo.setIp(NetUtils.getLocalHost());
        syserrLogInfo.setName(ConfigUtils.getAppName());
        syserrLogInfo.setResponseStatus("1");
        syserrLogInfo.setErrorNo(errorNo);
        syserrLogInfo.setErrorInfo(errorInfo);
        SyserrLog.error(syserrLogInfo);
    }

    /**
     * Three-way result: null when the state can't be determined (no DefaultFuture, or the channel
     * is not a NettyClient), false when reflection fails, otherwise the client's connection state.
     */
    public Boolean isChannelConnected(){
        try {
            if(null == this.getFuture() || !(this.getFuture() instanceof DefaultFuture)){
                return null;
            }
            // Reads the private channel field of DefaultFuture by reflection.
            java.lang.reflect.Field channelField = DefaultFuture.class.getDeclaredField("channel");
            channelField.setAccessible(true);
            Channel channel = (Channel) channelField.get(this.getFuture());
            if(null == channel || !(channel instanceof NettyClient)){
                return null;
            }
            return ((NettyClient) channel).isConnected();
        } catch (Exception e) {
            return  false;
        }
    }
}
