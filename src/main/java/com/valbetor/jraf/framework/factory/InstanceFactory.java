/*
 * Keeps a static registry from mode strings to loaded classes and builds new objects from it on
 * demand. init reads impl child elements with mode and class attributes and passes each through
 * put. put loads the class and refuses blank or repeated modes. The static getInstance methods
 * then create a fresh instance per call, either by the no-argument constructor or by a constructor
 * matching the argument types. The registry is one plain HashMap shared by all callers.
 */
package com.valbetor.jraf.framework.factory;

import com.valbetor.jraf.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * 类工厂
 * 
 */
public class InstanceFactory {

	private static Log log = new Log(InstanceFactory.class.getName());

	/**
	 * Values are Class objects, never instances; entries are only ever added, never removed.
	 */
	private static Map<String, Object> implMap = new HashMap<String, Object>();
	/**
	 * 类工厂实例
	 */
	private static InstanceFactory impl = new InstanceFactory();

	private InstanceFactory() {
	}

	/**
	 * Returns the one shared instance; its init and put write to the same static map the static
	 * getters read.
	 */
	public static InstanceFactory newInstance() {
		return impl;
	}

	/**
	 * 通过模式标识获取 mode的实现类工厂
	 * 
	 * @param implMode
	 * @return
	 */
	public static Object getInstance(String implMode) {

		if (implMap.get(implMode) == null) {
			log.logWarn("适配器类不存在！请检查系统配置文件中是否存在: mode=" + implMode);
			return null;
		}
		Object obj = null;
		try {
			// Each call creates a new object through the no-argument constructor; if that fails
			// the error is logged and null is returned.
			obj = ((Class) implMap.get(implMode)).newInstance();
		} catch (InstantiationException e) {
			log.logError(e);
		} catch (IllegalAccessException e) {
			log.logError(e);
		}
		return obj;
	}

	/**
	 * 检测是否已存在实现类
	 */
	public static boolean hasImplInstance(String implMode) {
		return implMap.containsKey(implMode);
	}

	/**
	 * 通过模式标识初始化 mode的实现类工厂 并传入初始化参数
	 * 
	 * @param implMode
	 * @param args
	 * @return
	 * @throws InvocationTargetException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws NoSuchMethodException
	 */
	public static Object getInstance(String implMode, Object... args)
			throws IllegalArgumentException, SecurityException,
			InvocationTargetException, NoSuchMethodException {
		if (implMap.get(implMode) == null) {
			log.logError("适配器类不存在！请检查交易配置文件中是否存在: mode=" + implMode);
			return null;
		}
		Object obj = null;
		try {
			if (args != null) {
				// 初始化参数列表的类型
				Class[] clazs = new Class[args.length];
				// 初始化参数列表
				for (int i = 0; i < args.length; i++) {
					// Constructor lookup uses each argument's runtime class exactly, so every
					// argument must be non-null. A constructor declared with a supertype or
					// primitive parameter is not found, which raises NoSuchMethodException.
					clazs[i] = args[i].getClass();
				}
				obj = ((Class) implMap.get(implMode)).getConstructor(clazs)
						.newInstance(args);
			} else {
				// Reached only when an explicit null array is passed.
				obj = ((Class) implMap.get(implMode)).newInstance();
			}
		} catch (InstantiationException e) {
			log.logError(e);
		} catch (IllegalAccessException e) {
			log.logError(e);
		}
		return obj;

	}

	public void init(Element impls) {
		if (impls == null) {
			return;
		}
		
		log.logDebug("正在进行：初始化实例工厂配置信息");

		/**
		 * 获得能适配器配置列表
		 */
		List<Element> implList = impls.getChildren("impl");

		ImplementBean implBean = null;
		Iterator<Element> iter = implList.iterator();
		while (iter.hasNext()) {
			Element implEl = iter.next();
			implBean = new ImplementBean();
			// desc is not read from the element, so entries built here carry no description.
			implBean.setMode(implEl.getAttributeValue("mode"));
			implBean.setImplclass(implEl.getAttributeValue("class"));
			put(implBean);

		}
		
		log.logDebug("已经完成：初始化实例工厂配置信息");

	}

	/**
	 * 将数据对象放入 调度器MAP
	 * 
	 */
	public int put(ImplementBean implBean) {

		// Returns -1 for a null bean or a blank mode, and 1 when a new class is stored.
		if (implBean == null || implBean.getMode() == null
				|| "".equals(implBean.getMode().trim())) {
			log.logError("配置的实例类功能标识码为空。");
			return -1;
		}

		// The first registration of a mode wins; a repeat is logged and rejected with -1 and does
		// not replace the stored class.
		if (implMap.get(implBean.getMode()) == null) {
			Class clz = null;
			try {
				// Loading the class here makes a bad class name fail during configuration and not
				// at the first getInstance call.
				clz = Class.forName(implBean.getImplclass());
			} catch (ClassNotFoundException e) {
				log.logError("适配器类不存在！请检查交易配置文件是否配置正确: "
						+ implBean.getImplclass());
				return -1;
			}
			implMap.put(implBean.getMode(), clz);
			return 1;

		} else {
			log.logWarn("功能标识码不唯一或已存在: " + implBean.getMode());
			return -1;
		}
	}

}
