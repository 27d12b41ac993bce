/*
 * Builds Handler instances from handler XML elements and keeps named ones in a static map that all
 * callers share. getHandler validates the element and has createHandler build it; when a name
 * attribute is present, it sets the name and stores the result under it. createHandler first
 * treats the type attribute as the name of an already stored handler and returns that same
 * instance. Otherwise a type of the form java:ClassName is loaded, given its scope, expression and
 * option values, and initialised. Later elements can therefore refer to earlier named ones, so
 * element order matters.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.Handler;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * HandleFactory处理器工厂类。<br>
 * 本类负责按照配置内容，初始化并生成处理器实例。 并按照名称进行缓存。其核心方法为 getHandler（）
 */
public class HandlerFactory {

	/**
	 * 日志记录器
	 */
	private Log log = new Log(HandlerFactory.class.getName());

	/**
	 * 处理器名字到其定义实例的映射记录
	 */
	private static Map handlers = new HashMap();

	/**
	 * 唯一实例
	 */
	private static HandlerFactory instance = null;

	/**
	 * 
	 * 该构造方法私有，除非通过getInstance方法获得该类的实例，否则无法构造该类
	 */
	private HandlerFactory() {
		super();
	}

	/**
	 * 获取处理器名字到其定义实例的映射记录
	 * 
	 * @return Map
	 */
	protected static Map getHandlers() {
		return handlers;
	}

	/**
	 * 设置处理器名字到其定义实例的映射记录
	 * 
	 * @param handlers
	 *            Map
	 */
	protected static void setHandlers(Map handlers) {
		HandlerFactory.handlers = handlers;
	}

	/**
	 * 获得处理器工厂的实例
	 * 
	 * @return HandlerFactory
	 */
	public static final HandlerFactory getInstance() {
		if (instance == null)
			instance = new HandlerFactory();
		return instance;
	}

	/**
	 * 按照配置器具配置返回处理器实例。并按照名称进行缓存
	 * 
	 * @param configer
	 *            Element
	 * @return Handler
	 */
	public Handler getHandler(Element configer) {
		if (configer == null) {
			throw new RuntimeException("必须提供处理器配置信息");
		}
		if (!"handler".equals(configer.getName())) {
			throw new RuntimeException("提供的并非处理器配置信息");
		}
		Handler ret = null;
		String name = configer.getAttributeValue("name");
		// 必须按照配置新生成一个实例。
		ret = createHandler(configer);
		// 如果配置了名称，就按照该名称进行缓存。
		if (name != null) {
			if (ret != null) {
				ret.setName(name);
			}
			log.logDebug("正在加载处理器::" + name);
			// Stores even a null result, and a repeated name replaces the earlier entry.
			getHandlers().put(name, ret);
		}
		return ret;
	}

	/**
	 * 按照配置器具配置创建一个新的处理器的实例。
	 * 
	 * @param configer
	 *            处理器配置器具
	 * @return Handler
	 */
	private Handler createHandler(Element configer) {
		if (configer == null) {
			throw new RuntimeException("必须提供处理器配置信息");
		}
		if (!"handler".equals(configer.getName())) {
			throw new RuntimeException("提供的并非处理器配置信息");
		}
		Handler ret = null;
		// 获得处理器的类型，可能是预定义处理器名或是 java:Java处理器类名
		String type = configer.getAttributeValue("type");
		// 首先取预定义处理器
		ret = (Handler) getHandlers().get(type);
		if (ret != null) {
			// 返回预定义处理器
			return ret;
		}
		// 如果没有预定义处理器，执行自定义处理器处理。
		// 空处理器，不做处理。
		if (type == null) {
			return null;
		}
		// A limit of 2 splits only at the first colon, so java:a.B gives prefix java and class
		// a.B; a type with no colon throws.
		String[] strs = type.split(":", 2);
		if (strs.length != 2) {
			throw new RuntimeException("处理器类型错，类型须由 前缀:类名 组成");
		}
		String pref = strs[0];
		String clsname = strs[1];
		// A prefix other than java leaves ret null, so null is returned without error.
		if ("java".equals(pref)) {
			// Java本地类型处理器
			try {
				Class cls = Class.forName(clsname);
				ret = (Handler) cls.newInstance();
			} catch (ClassNotFoundException e1) {
				throw new RuntimeException(e1);
			} catch (InstantiationException e2) {
				throw new RuntimeException(e2);
			} catch (IllegalAccessException e3) {
				throw new RuntimeException(e3);
			}
			// 如果配置了处理范围（scope属性）和匹配表达式(expression)，
			// 并检查两者的合法性

			String scope = configer.getAttributeValue("scope");
			String expression = configer.getAttributeValue("expression");
			// A scope needs an expression, but an expression without a scope is ignored.
			if (!StringUtil.isObjNullOrEmpty(scope)
					&& StringUtil.isObjNullOrEmpty(expression)) {
				throw new RuntimeException(
						"处理器配置了处理范围，必须同时配置一个通配符匹配表达式");
			}
			if (!StringUtil.isObjNullOrEmpty(scope)
					&& !StringUtil.isObjNullOrEmpty(expression)) {
				// 处理器配置了处理范围
				ret.setOption("scope", scope);

				// 检查表达式的合法性
				checkValidExpression(expression);

				// Stored only after the check passes, so an invalid expression throws before any
				// expression option is set.
				ret.setOption("expression", expression);

			}
			// 检查是否配置的处理器参数
			List opts = configer.getChildren("option");
			for (Iterator iter = opts.iterator(); iter.hasNext();) {
				Element opt = (Element) iter.next();
				String optname = opt.getAttributeValue("name");
				String optval = opt.getAttributeValue("value");
				// A blank value attribute falls back to the element text, so an option can be
				// written either way.
				if (optval == null || optval.length() == 0)
					optval = opt.getText();
				ret.setOption(optname, optval);
			}
			// init runs after all options are set, so it can read them.
			ret.init();
		}

		return ret;
	}

	/**
	 * 检查处理范围表达式的合法性。
	 * 
	 * 目的是看这个表达式的是否合法。只能用于检测 A.B.C 以全称或前少数几个字符或用*通配。
	 * 多表达式用||连接。这个表达式用于处理范围配置。
	 * 
	 * @param expression
	 *            表达式
	 */
	private void checkValidExpression(String expression) {
		if (expression.contains("||")) {
			// For s.o.a||(s.o.*) this gives s.o.a and (s.o.*). Each part is checked separately and
			// trimmed inside _check.
			String[] expressions = expression.trim().split("\\|\\|");
			for (String expr : expressions) {
				_check(expr);
			}
		} else {
			_check(expression);
		}
	}

	/**
	 * 该方法用于判断表达式是否合法
	 * 
	 * @param expression
	 *            表达式
	 */
	private void _check(String expression) {
		if (expression.contains("（") || expression.contains("）")) {
			// 不能用中文的（）
			throw new RuntimeException("必须是英文的()号！");
		}
		// XOR is true when exactly one end has a parenthesis, so (a.b.c and a.b.c) are rejected
		// while (a.b.c) passes.
		if (expression.trim().startsWith("(")
				^ expression.trim().endsWith(")")) {
			// ()必须对应不能缺少
			throw new RuntimeException("(和)必须成对出现！");
		}
		if (expression.contains("(")) {
			// 去掉括号，检查括号内的表达式
			expression = expression.substring(expression.indexOf("(") + 1,
					expression.lastIndexOf(")"));
		}
		// Exactly three dot-separated parts are required: s.o.* passes and s.o fails. s.o. also
		// fails, because split drops the trailing empty part.
		String[] exprs = expression.trim().split("\\.");
		if (exprs.length != 3) {
			throw new RuntimeException(
					"表达式格式不对！应为[sysName].[operID].[action]形式");
		}
		return;
	}

}
