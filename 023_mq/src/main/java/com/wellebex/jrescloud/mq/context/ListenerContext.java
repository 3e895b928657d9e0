/*
 * Keeps a process-wide registry that maps each input instance id to the listener methods bound to
 * it. At startup, setApplicationContext walks the beans annotated with EnableBinding and reads
 * MessageBinding values from method bytecode with Javassist. It expands brace lists and sharded
 * inputs into concrete ids, then turns each matching reflective Method into a ListenerBinding
 * stored through put. addMessageListener and removeListener add or drop user-defined listeners at
 * runtime, and get is the read path. Expanding brace-form ids calls SpringContext.getBeans, so
 * SpringContext must already hold its application context by then.
 */
package com.wellebex.jrescloud.mq.context;

import com.wellebex.jrescloud.mq.annotation.EnableBinding;
import com.wellebex.jrescloud.mq.annotation.MessageBinding;
import com.wellebex.jrescloud.mq.annotation.MessageCondition;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.binding.ListenerBinding;
import com.wellebex.jrescloud.mq.condition.Condition;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.listener.MQListener;
import com.wellebex.jrescloud.mq.listener.MessageListener;
import com.wellebex.jrescloud.mq.listener.MessageNonConvertListener;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.util.ClassUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.MemberValue;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * 监听消息容器
 * 
 */
public class ListenerContext implements ApplicationContextAware {

	private static final Logger								log				= LoggerFactory.getLogger(ListenerContext.class);
	/**
	 * Shared static registry keyed by instance id; put keeps at most one listener without a
	 * condition in each list, at index 0, with conditional listeners after it in arrival order.
	 */
	private static final Map<String, List<ListenerBinding>>	LISTENERS		= new ConcurrentHashMap<>(16);
	private static final String								BRACE_LEFT		= "{";
	private static final String								BRACE_RIGHT		= "}";

	public static List<ListenerBinding> get(String instanceId) {
		if (StringUtils.isEmpty(instanceId)) {
			return Collections.emptyList();
		}
		// Returns the live list held in the map, so callers see later additions; an unknown id
		// yields an immutable empty list.
		return LISTENERS.getOrDefault(instanceId, Collections.emptyList());
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		// Only beans annotated with EnableBinding are scanned; an empty result leaves the registry
		// untouched.
		Map<String, Object> beans = context.getBeansWithAnnotation(EnableBinding.class);
		if (CollectionUtils.isEmpty(beans)) {
			return;
		}

		log.info("Start parsing the message listener");

		for (Object listener : beans.values()) {
			this.parseListener(listener);
		}
		log.info("Parsing the end of the message listener");
	}

	/**
	 * 方法名称：removeListener<br>
	 * 内容摘要：动态移除监听<br>
	 *
	 * @param instanceId
	 */
	public void removeListener(String instanceId) {
		// 仅移除用户自定义方式添加的监听
		List<ListenerBinding> list = get(instanceId);
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		synchronized (LISTENERS) {
			// Mutates the registered list in place and keeps the listeners found through
			// MessageBinding annotations; ids with no listeners returned early above, so the
			// immutable empty list is not modified here.
			list.removeIf(ListenerBinding::isUserDefine);
		}
	}

	/**
	 * 方法名称：addMessageListener<br>
	 * 内容摘要：动态添加监听<br>
	 *
	 * @param instanceId
	 * @param messageListener
	 */
	public void addMessageListener(String instanceId, MQListener messageListener) {
		// 用户未传递监听器,且系统无法匹配到默认监听方法
		if (messageListener == null) {
			// With no listener object, the input must already have annotation-registered
			// listeners, otherwise registration fails; an empty id also fails, because get returns
			// an empty list for it.
			if (CollectionUtils.isEmpty(get(instanceId))) {
				throw new BaseMqException(MqErrorCode.DEFAULT, "MQ input [" + instanceId + "] didn't match a MessageListener or any Listener.");
			}
			return;
		}

		Method[] methods = messageListener.getClass().getMethods();
		Method method = null;
		String objectClassName = "java.lang.Object";
		// Scans public methods for onReceived shaped for the listener's interface: three
		// parameters with Message and MessageContext at positions 1 and 2 for MessageListener, or
		// two parameters (Message, MessageContext) for MessageNonConvertListener.
		for (Method m : methods) {
			Class<?>[] paramTypes = m.getParameterTypes();
			if ((messageListener instanceof MessageListener && "onReceived".equals(m.getName()) && m.getParameterCount() == 3 && Message.class.isAssignableFrom(paramTypes[1]) && MessageContext.class.isAssignableFrom(paramTypes[2]))
					|| (messageListener instanceof MessageNonConvertListener && "onReceived".equals(m.getName()) && m.getParameterCount() == 2 && Message.class.isAssignableFrom(paramTypes[0]) && MessageContext.class.isAssignableFrom(paramTypes[1]))) {

				method = m;
				// 若判断出存在第一个参数类型不为Object的监听方法，则优先取这个方法
				if (m.getParameterCount() == 3 && !objectClassName.equals(paramTypes[0].getName())) {
					break;
				}
			}
		}

		// If no candidate broke the loop, method holds the last match found, e.g.
		// onReceived(Object, Message, MessageContext) when no more specific form exists; null
		// means nothing matched.
		if (method == null) {
			throw new BaseMqException(MqErrorCode.DEFAULT, "MQ input [" + instanceId + "] didn't match a MessageListener or any Listener.");
		}
		ListenerBinding listener = parseBinding(instanceId, method, messageListener);
		if (listener == null) {
			throw new BaseMqException(MqErrorCode.DEFAULT, "MQ input [" + instanceId + "] listener has an invalid MessageCondition.");
		}
		// Marks the binding so removeListener can later drop it while annotation-based bindings
		// stay.
		listener.setUserDefine(true);
		synchronized (LISTENERS) {
			put(instanceId, listener);
		}
	}

	/**
	 * 解析监听方法私有方法<br>
	 *
	 * @param listener
	 */
	private void parseListener(Object listener) {

		if (null == listener) {
			return;
		}

		Class<?> target;
		// Resolves the class behind Spring proxies so Javassist reads the class that declares the
		// annotated methods; getSingletonTarget yields null for a proxy without a single fixed
		// target, which requireNonNull turns into a NullPointerException.
		if (AopUtils.isAopProxy(listener)) {
			target = Objects.requireNonNull(AopProxyUtils.getSingletonTarget(listener)).getClass();
		}
		// cglib
		else if (ClassUtils.isCglibProxy(listener)) {
			target = ClassUtils.getUserClass(listener);
		} else {
			target = listener.getClass();
		}

		if (target == null) {
			throw new BizMqException(MqErrorCode.PARAM, "Parse component failed which detail contains class:[" + listener.getClass().getName() + "].");
		}

		ClassPool cp = ClassPool.getDefault();
		ClassClassPath ccp = new ClassClassPath(target);
		// Adds the target's own class path to the shared default pool, so classes loaded by a
		// non-system class loader can still be found.
		cp.insertClassPath(ccp);

		CtClass ctClass;
		try {
			ctClass = cp.get(target.getName());
		} catch (NotFoundException e) {
			throw new BizMqException(MqErrorCode.PARAM, e, "Parse component failed which detail contains class:[" + target.getName() + "].");
		}

		// Only methods declared on the target class itself are scanned, not inherited ones, and
		// only runtime-visible annotations are read.
		CtMethod[] ctMethods = ctClass.getDeclaredMethods();
		Class<?> clazz = target;

		for (CtMethod ctMethod : ctMethods) {
			// 获取方法信息
			MethodInfo methodInfo = ctMethod.getMethodInfo();
			// 获取方法上的注解
			AnnotationsAttribute attribute = (AnnotationsAttribute) methodInfo.getAttribute(AnnotationsAttribute.visibleTag);
			// 方法上没有注解，继续遍历下一个方法
			if (attribute == null) {
				continue;
			}

			Annotation annotation = attribute.getAnnotation(MessageBinding.class.getName());

			if (annotation == null) {
				continue;
			}

			MemberValue mValue = annotation.getMemberValue("value");
			// Text form of the annotation value; downstream code strips surrounding quotes, and a
			// value starting with a brace is treated as a comma-separated list of ids.
			String instanceId = mValue.toString();

			if (StringUtils.isEmpty(instanceId)) {
				continue;
			}

			try {
				this.parseMethod(instanceId, ctMethod, clazz, listener);
			} catch (NotFoundException | CannotCompileException e) {
				throw new BizMqException(MqErrorCode.PARAM, e, "Parse input [" + instanceId + "],method [" + ctMethod.getName() + "] failed which detail contains class:[" + clazz.getName() + "].");
			}

		}
	}

	private void parseMethod(String instanceId, CtMethod method, Class<?> clazz, Object instance) throws NotFoundException, CannotCompileException {
		// Brace form, e.g. {"a", "b"}, yields ids a and b; each is looked up as an input binding
		// across all AbstractContext beans, and the first non-null binding wins.
		if (instanceId.startsWith(BRACE_LEFT)) {
			String id = instanceId.replace(BRACE_LEFT, "").replace(BRACE_RIGHT, "");
			Collection<AbstractContext> abstractContexts = SpringContext.getBeans(AbstractContext.class).values();
			String[] splitIds = id.split(",");
			for (String idRef : splitIds) {
				idRef = idRef.replace("\"", "").trim();
				Binding binding = null;
				for (AbstractContext abstractContext : abstractContexts) {
					binding = abstractContext.getInputBinding(idRef);
					if (binding != null) {
						break;
					}
				}
				// For a sharded input with shardingCount 3, kind mode registers a_sd1, a_sd2 and
				// a_sd3, while any other kind registers one of them at random, because nextInt's
				// upper bound of 4 is exclusive. An id with no binding registers as given.
				if (binding != null && binding.isSharding()) {
					if (binding.getShardingKind().equals("mode")) { // 取模方式监听每一个分片的topic
						for (int i = 1; i <= binding.getShardingCount(); i++) {
							doParseBinding(idRef + "_sd" + i, method, clazz, instance);
						}
					} else { // 随机方式
						doParseBinding(idRef + "_sd" + RandomUtils.nextInt(1, binding.getShardingCount() + 1), method, clazz, instance);

					}

				} else {
					this.doParseBinding(idRef, method, clazz, instance);
				}
			}
		} else {
			// A single id skips the sharding lookup entirely, even when its binding is sharded.
			this.doParseBinding(instanceId, method, clazz, instance);
		}

	}

	protected void doParseBinding(String instanceId, CtMethod ctMethod, Class<?> clazz, Object instance) throws NotFoundException, CannotCompileException {
		instanceId = instanceId.replace("\"", "").trim();
		CtClass[] ctParamTypes = ctMethod.getParameterTypes();
		// 按方法名、参数个数及各参数类型名查找对应的反射方法
		Method method = null;
		for (Method m : clazz.getDeclaredMethods()) {
			if (!m.getName().equals(ctMethod.getName())) {
				continue;
			}
			Class<?>[] paramTypes = m.getParameterTypes();
			// Methods without parameters never match, so an annotated no-argument method ends in
			// the Method not match error.
			if (paramTypes.length == 0 || paramTypes.length != ctParamTypes.length) {
				continue;
			}

			int findFlag = -1;
			for (int i = 0; i < paramTypes.length; i++) {
				if (paramTypes[i].getTypeName().equals(ctParamTypes[i].getName())) {
					findFlag = 1;
				} else {
					findFlag = 0;
					break;
				}
			}
			// findFlag stays 1 only if every parameter type name matched; when several methods
			// qualify, the last one scanned wins.
			if (findFlag == 1) {
				method = m;
			}
		}

		if (method == null) {
			throw new BaseMqException(MqErrorCode.DEFAULT, "Method not match.");
		}
		ListenerBinding listener = parseBinding(instanceId, method, instance);
		if (listener == null) {
			throw new BaseMqException(MqErrorCode.DEFAULT, "Method [" + method.toGenericString() + "] has an invalid MessageCondition.");
		}

		// 添加监听器到监听列表
		put(instanceId, listener);
	}

	/**
	 * Returns null when MessageCondition is present but property or param is empty, or when its
	 * condition class cannot be instantiated; callers turn null into an error. The condition class
	 * needs an accessible no-argument constructor and must implement Condition, or the uncaught
	 * cast fails.
	 */
	protected ListenerBinding parseBinding(String instanceId, Method method, Object instance) {
		ListenerBinding listener = new ListenerBinding();
		MessageCondition condition = method.getAnnotation(MessageCondition.class);
		if (null == condition) {
			listener.setCondition(false);
		} else {
			listener.setCondition(true);
			String property = condition.property();
			String param = condition.param();
			if (StringUtils.isEmpty(property) || StringUtils.isEmpty(param)) {
				return null;
			}
			listener.setProperty(condition.property());
			listener.setParam(condition.param());
			Class<?> clazz = condition.condition();
			try {
				Condition match = (Condition) clazz.newInstance();
				listener.setMatch(match);
			} catch (InstantiationException | IllegalAccessException e) {
				log.warn("Condition instantiation failed.", e);
				return null;
			}

		}
		listener.setInstanceId(instanceId);
		listener.setInstance(instance);
		listener.setMethod(method);
		listener.setCount(method.getParameterCount());
		Class<?>[] types = method.getParameterTypes();
		listener.setTypes(types);
		listener.setPayloadJsonType(ClassUtil.getMethodPayloadTypes(method));
		Class<?>[] exceptions = method.getExceptionTypes();
		// 方法声明了异常时打上标记
		if (exceptions.length > 0) {
			listener.setException(true);
		}
		return listener;
	}

	private void put(String instanceId, ListenerBinding listener) {
		// MQ匹配监听器，若有对应instanceId的监听器，继续分析是否存在条件
		List<ListenerBinding> list = LISTENERS.get(instanceId);

		// MQ不存在对应instanceId的监听者
		if (CollectionUtils.isEmpty(list)) {
			// The first listener for an id starts a new mutable list, whether or not it has a
			// condition.
			list = new ArrayList<>();
			list.add(listener);
			log.info("为instance[" + instanceId + "]增加监听(可能会有多个)[" + listener.getMethod().toGenericString() + "]");
			LISTENERS.put(instanceId, list);
			return;
		}

		// MQ存在对应instanceId的监听者，若监听方法含条件注解,加入监听容器末尾
		if (listener.isCondition()) {
			// A conditional listener is dropped when one with the same property and param is
			// already registered.
			boolean matched = false;
			for (ListenerBinding l : list) {
				if (StringUtils.equals(l.getProperty(), listener.getProperty()) && StringUtils.equals(l.getParam(), listener.getParam())) {
					matched = true;
					break;
				}
			}
			if (matched) {
				log.warn("The same listener method has been registered.{}", listener);
				return;
			}
			list.add(listener);
			log.info("为instance[" + instanceId + "]增加监听(可能会有多个)[" + listener.getMethod().toGenericString() + "]");
			return;
		}

		// 对监听的方法进行预处理，确保列表的0号下标存放的监听方法在没有条件的清空下是列表中唯一的存在
		ListenerBinding binding = list.get(0);

		// 如果原始0号下标的监听方法是有条件的方法，则可以将本次需要存放的监听方法插入到0下标的位置
		if (binding.isCondition()) {
			// A new unconditional listener goes in front only if index 0 is conditional; when
			// index 0 already holds an unconditional listener, the new one is ignored without a
			// log entry, which leaves a single unconditional entry.
			list.add(0, listener);
			log.info("为instance[" + instanceId + "]增加监听(可能会有多个)[" + listener.getMethod().toGenericString() + "]");
		}
	}

}
