package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;
import com.valbetor.jraf.util.Log;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * JAAS/Kerberos 配置类，读取 config.xml 中的 security/jaas 节点，
 * 供 Windows 集成登录(WindowsLoginFilter)设置 JAAS 相关的系统属性。
 * <pre>
 * &lt;security&gt;
 * 	&lt;jaas&gt;
 * 		&lt;property name="java.security.krb5.realm"&gt;EXAMPLE.COM&lt;/property&gt;
 * 		&lt;property name="java.security.krb5.kdc"&gt;kdc.example.com&lt;/property&gt;
 * 		&lt;property name="javax.security.auth.useSubjectCredsOnly"&gt;false&lt;/property&gt;
 * 		&lt;property name="sun.security.krb5.debug"&gt;false&lt;/property&gt;
 * 		&lt;property name="java.security.auth.login.config"&gt;/path/jaas.config&lt;/property&gt;
 * 	&lt;/jaas&gt;
 * &lt;/security&gt;
 * </pre>
 */
public class JaasConf implements ReloadAble {
	/**
	 * Shared by every instance; the class keeps at most one cached instance.
	 */
	private static Log log = new Log(JaasConf.class.getName());

	private static JaasConf instance = null;

	private final static String myXPath = "/config/security/jaas";

	private static Object syncLock = new Object();

	private Properties props = new Properties();

	private JaasConf() {
	}

	/**
	 * 单例模式
	 * 
	 * @return 配置对象，config.xml 中没有 jaas 节点时返回 null
	 */
	public static JaasConf getInstance() {
		// Checked again inside the lock so two threads that race on first use build and register
		// only one instance.
		if (instance != null)
			return instance;
		synchronized (syncLock) {
			if (instance != null)
				return instance;
			JaasConf conf = new JaasConf();
			// A failed load caches nothing, so every later call retries and may return null again;
			// callers must handle null.
			if (!conf.load())
				return null;
			instance = conf;
			// Registered only once, after the first successful load, so reload() is wired to the
			// cached instance.
			BimisConf.regist(instance);
		}
		return instance;
	}

	/**
	 * 读取 jaas 节点下的 property 配置
	 * 
	 * @return 是否找到 jaas 节点
	 */
	private boolean load() {
		try {
			Element root = BimisConf.getElement(myXPath);
			if (root == null) {
				log.logWarn("config.xml 中没有JAAS配置节点:" + myXPath);
				return false;
			}
			// Filled into a fresh Properties and swapped in at the end, so readers never see a
			// half-built set; if the node is gone on reload the old values stay.
			Properties p = new Properties();
			List nodes = root.getChildren("property");
			for (int i = 0; i < nodes.size(); i++) {
				Element node = (Element) nodes.get(i);
				String name = node.getAttributeValue("name");
				String value = node.getTextTrim();
				// Entries without a name attribute or with empty trimmed text are skipped, so
				// getProperty returns null for them rather than "".
				if (name != null && value.length() > 0) {
					p.setProperty(name.trim(), value);
				}
			}
			props = p;
			return true;
		} catch (BimisException e) {
			log.logError(e);
			return false;
		}
	}

	/**
	 * 取 JAAS 配置属性
	 * 
	 * @param name 属性名(同系统属性名，如 java.security.krb5.realm)
	 * @return 属性值，未配置时返回 null
	 */
	public String getProperty(String name) {
		return props.getProperty(name);
	}

	public void reload() {
		load();
	}
}
