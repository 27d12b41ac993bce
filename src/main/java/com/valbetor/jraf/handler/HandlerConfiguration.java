/*
 * Loads handler bindings from the database on first lookup and serves them as per-key lists of
 * before and after handlers. A key joins subsystem, operation and action with underscores. init
 * runs the join query, turns each row into an ActionHandlerConfiguration with an instantiated
 * Handler, and files it by its position code. The lookup methods call init while the loaded flag
 * is false, and init holds a shared lock and rechecks the flag, so concurrent first callers load
 * only once. A failed load clears both maps and leaves the flag false, so the next lookup retries.
 */
package com.valbetor.jraf.handler;

import com.valbetor.jraf.Handler;
import com.valbetor.jraf.db.CommonDao;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerConfiguration {
	/**
	 * Monitor for init; the zero-length array serves only as a lock object.
	 */
	private static byte[] lock = new byte[0];
	/**
	 * 日志对象
	 */
	private static Log log = new Log(HandlerConfiguration.class);

	/**
	 * 拦截器位置：前置
	 */
	private static final String BEFORE_HAND_POS = "1";

	/**
	 * 拦截器位置：后置
	 */
	private static final String AFTER_HAND_POS = "2";
	/**
	 * 拦截器位置：前置、后置
	 */
	private static final String BOTH_HAND_POS = "3";

	/**
	 * Separator in keys, so subsystem S1, operation OP and action A give S1_OP_A. A part that
	 * itself contains an underscore can make two different triples share a key.
	 */
	private static final String HANDLER_KEY_SEP = "_";

	/**
	 * 拦截器配置是否已初始化。
	 */
	private static boolean isInit = false;

	/**
	 * 前置流程拦截器的Map集合
	 */
	private static Map<String, List<ActionHandlerConfiguration>> beforeHandler = new HashMap<String, List<ActionHandlerConfiguration>>();

	/**
	 * 后置流程拦截器的Map集合
	 */
	private static Map<String, List<ActionHandlerConfiguration>> afterHandler = new HashMap<String, List<ActionHandlerConfiguration>>();

	/**
	 * 所有拦截器
	 */
	private static Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();

	/**
	 * 公共前置拦截器配置
	 * 
	 * @param handlerKey
	 *            拦截器HandlerKey子系统+operation+action
	 * @return List<ActionHandlerConfiguration>
	 */
	public static List<ActionHandlerConfiguration> getBeforeActionHandler(
			String handlerKey) {
		// Loads lazily on first use; if the load failed, the maps are empty and this returns null.
		if (!HandlerConfiguration.isInit) {
			HandlerConfiguration.init();
		}

		if (HandlerConfiguration.beforeHandler.containsKey(handlerKey)) {
			return HandlerConfiguration.beforeHandler.get(handlerKey);
		}
		// Returns null, not an empty list, when nothing is configured for the key, including a
		// null key built from an empty part.
		return null;
	}

	/**
	 * 加载拦截器配置集合
	 * 
	 * @param handlerKey
	 *            拦截器KEY
	 * @param actionHandlerConfiguration
	 *            拦截器配置类
	 */
	public static void setBeforeActionHandler(String handlerKey,
			ActionHandlerConfiguration actionHandlerConfiguration) {

		// Appends, so several rows for one key run in the order the query returned them.
		if (HandlerConfiguration.beforeHandler.containsKey(handlerKey)) {
			HandlerConfiguration.beforeHandler.get(handlerKey).add(
					actionHandlerConfiguration);
		} else {
			List<ActionHandlerConfiguration> list = new ArrayList<ActionHandlerConfiguration>();// 拦截器配置列表
			list.add(actionHandlerConfiguration);
			HandlerConfiguration.beforeHandler.put(handlerKey, list);
		}
	}

	/**
	 * 获取公共后置拦截器配置
	 * 
	 * @param handlerKey
	 *            拦截器HandlerKey子系统+operation+action
	 * @return List<ActionHandlerConfiguration>
	 */
	public static List<ActionHandlerConfiguration> getAfterActionHandler(
			String handlerKey) {
		if (!HandlerConfiguration.isInit) {
			HandlerConfiguration.init();
		}

		if (HandlerConfiguration.afterHandler.containsKey(handlerKey)) {
			return HandlerConfiguration.afterHandler.get(handlerKey);
		}
		return null;
	}

	/**
	 * 加载后置拦截器配置集合
	 * 
	 * @param handlerKey
	 *            拦截器KEY
	 * @param actionHandlerConfiguration
	 *            拦截器配置类
	 */
	public static void setAfterActionHandler(String handlerKey,
			ActionHandlerConfiguration actionHandlerConfiguration) {

		if (HandlerConfiguration.afterHandler.containsKey(handlerKey)) {
			HandlerConfiguration.afterHandler.get(handlerKey).add(
					actionHandlerConfiguration);
		} else {
			List<ActionHandlerConfiguration> list = new ArrayList<ActionHandlerConfiguration>();// 拦截器配置列表
			list.add(actionHandlerConfiguration);

			HandlerConfiguration.afterHandler.put(handlerKey, list);
		}
	}

	private static void init() {
		synchronized (HandlerConfiguration.lock) {
			// 其他线程已完成加载时不再重复加载
			if (isInit) {
				return;
			}
			CommonDao commonDao = null;
			String sqlquery = null;
			List<ActionHandlerBean> actionHandlerList = null;
			try {
				// Only rows with status '1' in bdss_base_bscf are loaded; the left join keeps rows
				// that have no workflow entry.
				sqlquery = new String(
						"select c.subsys,c.opertn,c.action,c.busstp"
								+ ",a.handid,a.handcs,a.handst,b.tasktp, c.handpa,c.handvl,c.hndpos,e.flowid"
								+ " from bdss_base_hand a "
								+ "inner join bdss_base_hdtk b on a.handid=b.handid "
								+ "inner join bdss_base_bscf c on b.taskid=c.taskid and a.handid=c.handid "
								+ "left join bdss_base_wkfw e on c.subsys=e.subsys and c.busstp=e.busstp "
								+ "where  c.status='1'");

				// Uses the root session from JrafSession, so the first lookup needs that session
				// to be available.
				commonDao = new CommonDao(JrafSession.getCurrentRootSession());

				actionHandlerList = (List<ActionHandlerBean>) commonDao
						.queryBySQLQueryForListByAlias(sqlquery,
								ActionHandlerBean.class);

				for (ActionHandlerBean o : actionHandlerList) {
					HandlerObject handlerObject = new HandlerObject();
					HandlerTask handlerTask = new HandlerTask();
					ActionHandlerConfiguration actionHandlerConfiguration = new ActionHandlerConfiguration();

					handlerObject.setHandid(o.getHandid());
					handlerObject.setHandClass(o.getHandcs());
					handlerObject.setHandstatus(o.getHandst());

					handlerTask.setHandlerObject(handlerObject);
					handlerTask.setTasktp(o.getTasktp());

					actionHandlerConfiguration.setSubsys(o.getSubsys());
					actionHandlerConfiguration.setOperation(o.getOpertn());
					actionHandlerConfiguration.setAction(o.getAction());
					actionHandlerConfiguration.setBusstp(o.getBusstp());
					actionHandlerConfiguration.setHandParaName(o.getHandpa());
					actionHandlerConfiguration.setHandParaValue(o.getHandvl());
					// A failure to create the handler is logged inside getHandler and leaves a
					// null handler here; it does not stop the load.
					actionHandlerConfiguration
							.setHandler(HandlerConfiguration
									.getHandler(handlerObject));
					actionHandlerConfiguration.setHandlerTask(handlerTask);
					actionHandlerConfiguration.setHandpos(o.getHndpos());
					actionHandlerConfiguration.setFlowDefinitionId(o.getFlowid());

					String key = HandlerConfiguration.getHandlerKey(
							o.getSubsys(), o.getOpertn(), o.getAction());

					// A row with an empty subsystem, operation or action aborts the whole load,
					// not just that row.
					if (key == null) {
						throw new Exception(
								"获取拦截器KEY值出错,请检查bdss_base_bscf表中配置");
					}
					// equals on a null position throws, which also aborts the load. Codes other
					// than 1, 2 and 3 are dropped silently.
					if (o.getHndpos().equals(HandlerConfiguration.BEFORE_HAND_POS)) {
						HandlerConfiguration.setBeforeActionHandler(key,
								actionHandlerConfiguration);
					} else if (o.getHndpos().equals(HandlerConfiguration.AFTER_HAND_POS)) {
						HandlerConfiguration.setAfterActionHandler(key,
								actionHandlerConfiguration);
					} else if (o.getHndpos().equals(HandlerConfiguration.BOTH_HAND_POS)) {
						// Position 3 puts the same configuration object in both maps, so the
						// handler runs before and after the action with identical parameters.
						HandlerConfiguration.setBeforeActionHandler(key,
								actionHandlerConfiguration);
						HandlerConfiguration.setAfterActionHandler(key,
								actionHandlerConfiguration);
					}
				}
				// Set only after every row has been filed; an exception before this point leaves
				// it false.
				isInit = true;
			} catch (Exception e) {
				log.logError(e);
				// 加载失败时清空已加载的部分配置，下次调用时重新加载
				HandlerConfiguration.beforeHandler.clear();
				HandlerConfiguration.afterHandler.clear();
			}
		}
	}

	/**
	 * 获取ActionHandler的唯一键
	 * 
	 * @param subsys
	 *            System
	 * @param operation
	 *            操作
	 * @param action
	 *            交易码ID
	 * @return String
	 */
	protected static String getHandlerKey(String subsys, String operation,
			String action) {

		// Any null or empty part yields null, and a lookup with a null key finds no handlers.
		if (StringUtil.isObjNullOrEmpty(subsys)
				|| StringUtil.isObjNullOrEmpty(operation)
				|| StringUtil.isObjNullOrEmpty(action)) {
			return null;
		}
		return subsys + HandlerConfiguration.HANDLER_KEY_SEP + operation
				+ HandlerConfiguration.HANDLER_KEY_SEP + action;
	}

	/**
	 * 拦截器初始化
	 * 
	 * @param handlerObject
	 *            HandlerObject
	 * 
	 * @return Handler
	 */
	private static Handler getHandler(HandlerObject handlerObject) {
		// Looks in the handlers map by handler id; otherwise it loads the class by name and calls
		// its no-argument constructor. A missing class or a failed construction is logged and null
		// is returned.
		if (HandlerConfiguration.handlers.containsKey(handlerObject.getHandid())) {
			return HandlerConfiguration.handlers.get(handlerObject.getHandid());
		} else {
			Handler handler = null;
			try {
				Class clz = Class.forName(handlerObject.getHandClass());

				handler = (Handler) clz.newInstance();

			} catch (Exception e) {

				log.logError(e);
			}
			return handler;
		}
	}
}
