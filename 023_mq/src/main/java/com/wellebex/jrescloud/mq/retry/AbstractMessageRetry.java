/*
 * Decides, after a message fails to be consumed, whether to republish it or acknowledge it, and
 * keeps all retry state in the message headers. The binding supplies the configuration once, at
 * construction. retry() first calls judgeRepublish, then getAndIncrementRetryCount (which also
 * writes the next interval header), and then the subclass's repubMessage or ackMessage.
 */
package com.wellebex.jrescloud.mq.retry;

import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;

import java.util.Map;

/**
 * 消息重试服务
 *
 * @param <T> 消息上下文类型
 */
public abstract class AbstractMessageRetry<T extends MessageContext, R extends Binder, B extends Binding<R>> implements MessageRetry<T> {
	/**
	 * The retry window used by the retry_intime strategy, added in milliseconds to the first error
	 * time.
	 */
	protected long errorInTime;
	protected B binding;
	/**
	 * Delay per retry attempt, indexed by retry count; the last entry is reused once the count
	 * runs past the end.
	 */
	protected Integer[] intervals;
	private static final long ZERO = 0L;

	public AbstractMessageRetry( B binding) {
		this.binding = binding;
		this.errorInTime = (long) binding.getRetryInTime();
		this.intervals = binding.getRetryUnequalInterval();
		if (this.intervals == null) {
			// With no uneven intervals configured, a one-element array makes every retry count map
			// to the single fixed interval.
			this.intervals = new Integer[]{binding.getRetryInterval()};
		}
	}

	public B getBinding() {
		return binding;
	}

	/**
	 * 重新发送消息
	 * @param headers 自定义消息载体
	 * @param body 消息内容
	 * @param context 原消息上下文
	 */
	public abstract void repubMessage(Map<String, String> headers, byte[] body, T context) throws Exception;
	/**
	 * 确定消息
	 * @param headers 自定义消息载体
	 * @param body 消息内容
	 * @param context 原消息上下文
	 */
	public abstract void ackMessage(Map<String, String> headers, byte[] body, T context) throws Exception;

	/**
	 * 获取当前重试次数
	 * @param headers 自定义消息载体
	 * @return  当前消息的重试次数，重试次数 -1 表示该消息尚未被消费过
	 */
	protected Integer getCurrentRetryCount(Map<String, String> headers){
		return MessageHeaderUtil.getConsumeRetryCount(headers);
	}

	/**
	 * 更新消息的重试次数和重试间隔
	 * @param headers 自定义消息载体
	 * @return 更新后的重试次数
	 */
	protected Integer getAndIncrementRetryCount(Map<String, String> headers) {
		Integer count = getCurrentRetryCount(headers);
		// A count of -1 means no retry has been recorded yet, so the first failure becomes 1;
		// otherwise the count moves up by one, e.g. 2 becomes 3.
		if(count == -1){
			count = 1;
		}else{
			count = count + 1;
		}
		//设置重试次数
		MessageHeaderUtil.setConsumeRetryCount(headers,count);
		//根据重试次数设置本次重试间隔
		setRetryInterval(headers,count);
		return count;
	}

	/**
	 * Picks the delay for this attempt; count is at least 1 because getAndIncrementRetryCount
	 * produces it. With intervals [1000, 5000, 30000], counts 1 and 2 map to 1000 and 5000, and
	 * counts 3 or more all map to 30000.
	 */
	protected void setRetryInterval(Map<String, String> headers, Integer count) {
		Integer interval;
		if (count >= intervals.length) {
			interval = intervals[intervals.length - 1];
		} else {
			interval = intervals[count - 1];
		}
		MessageHeaderUtil.setRetryInterval(headers,interval);
	}

	/**
	 * A negative header value means no first error has been stored yet. The current time is then
	 * stamped into the headers once, so later failures keep the original start and the window is
	 * measured from the first error.
	 */
	protected Long getFirstErrorTime(Map<String, String> headers) {
		Long time = MessageHeaderUtil.getConsumeFirstErrorTime(headers);
		if (time < ZERO) {
			// 记录第一次出错时间
			time = System.currentTimeMillis();
			MessageHeaderUtil.setConsumeFirstErrorTime(headers, time);
		}
		return time;
	}

	/**
	 * 判断是否需要重发
	 * @param headers 自定义消息载体
	 * @return 是否需要重发
	 */
	protected boolean judgeRepublish(Map<String, String> headers) {
		boolean republish = false;
		// With auto retry off, retry() always acknowledges the message.
		if (!binding.isAutoRetry()) {
			return false;
		}
		// This is called before the strategy check, so the first-error header is written even
		// under the retry_count strategy.
		Long firstErrorTime = getFirstErrorTime(headers);
		if ("retry_count".equals(binding.getErrorStrategy())) {
			//根据重试次数策略判断是否需要重试
			int retryCount = getCurrentRetryCount(headers);
			// Example with a configured retry count of 3: the stored counts -1, 1 and 2 each pass,
			// and 3 fails. That gives three republishes before an acknowledgement.
			republish = retryCount < binding.getRetryCount();
		} else if ("retry_intime".equals(binding.getErrorStrategy())) {
		    //根据重试时间策略判断是否需要重试,第一次出错时间 加上允许消息的超时时间得到 最后允许重试的时间
			long currtime =  System.currentTimeMillis();
            // Example: first error 10000, window 60000 and now 65000 gives 70000 >= 65000, so the
            // message is republished.
            republish =(firstErrorTime + errorInTime)>=currtime;
            System.out.println(String.format("firstErrorTime [%s] + errorInTime [%s] - currtime [%s] = [%s]",
            		firstErrorTime,
					errorInTime,
					currtime,
					(firstErrorTime + errorInTime- currtime)));
		}
		// Any strategy string other than the two checked leaves this false, so the message is
		// acknowledged.
		return republish;
	}

	/**
	 * 执行
	 *
	 * @param headers 消息载体
	 * @param body 消息内容
	 * @param context 原消息上下文
	 */
	@Override
	public boolean retry(Map<String, String> headers, byte[] body, T context) throws Exception {
		// 判断是否需要重发
		if (judgeRepublish(headers)){
			// 能够重发则变更 重试次数
			getAndIncrementRetryCount(headers);
			// The judgement reads the count from before this attempt, and only then is the count
			// incremented.
			repubMessage(headers,body, context);
			return true;
		} else {
			//不需要则确定消息
			getAndIncrementRetryCount(headers);
			ackMessage(headers,body, context);
			return false;
		}
	}
}
