/*
 * Builds a table of user entries from the users section under auth and serves it through an
 * instance registered for reload. init reads the check and local attributes, wraps each user child
 * in a UserConf and keeps those marked enable, keyed by name. All state is static, so reload
 * rebuilds the table that every caller sees.
 */
package com.valbetor.jraf.conf.bimis;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.conf.ReloadAble;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;

/**
 * 用户配置类 <br>
 * 标签别名： /config/auth/users
 */
@SuppressWarnings("unchecked")
public class UsersConf implements ReloadAble{
	private static UsersConf _instance = null;

	private static Element root = null;

	private static final String myXPath = "/config/auth/users";

	private static String check = null;

	private static String local = null;

	private static Hashtable users = null;

	private UsersConf() {
	}

	@SuppressWarnings("rawtypes")
	private static void init() throws BimisException {
		Element node = null;

		// The table is replaced before the section is read, so a failed load leaves it empty or
		// partly filled instead of keeping the previous users.
		users = new Hashtable();

		try {
			root = BimisConf.getElement(myXPath);
			if (root == null)
				throw new BimisException("0000", "UserConf root==null------------");

			check = root.getAttributeValue("check");

			local = root.getAttributeValue("local");

			List usersl = root.getChildren("user");

			if (usersl == null)
				return;

			UserConf userconf = null;
			for (int i = 0; i < usersl.size(); i++) {
				node = (Element) usersl.get(i);

				userconf = new UserConf();

				userconf.setName(node.getAttributeValue("name"));

				userconf.setRepository(node.getAttributeValue("repository"));

				// Boolean.valueOf is true only for "true" in any case. A missing attribute gives
				// false, which keeps that user out of the table.
				userconf.setEnable(Boolean.valueOf(node.getAttributeValue("enable")).booleanValue());

				userconf.setSync(Boolean.valueOf(node.getAttributeValue("sync")).booleanValue());

				userconf.setTable(node.getAttributeValue("table"));

				userconf.setRoot(node);

				// Hashtable rejects a null key, so an enabled user with no name attribute throws
				// and stops the load. A repeated name keeps the later entry.
				if (userconf.isEnable())
					users.put(userconf.getName(), userconf);

			}

		}

		catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("UsersConf.init()");
				throw (BimisException) ex;
			}
			throw new BimisException("UsersConf.init()", ex);

		}
	}

	public static final UsersConf getInstance() throws BimisException {
		try {
			// init runs before the instance is created, so if the first load fails _instance stays
			// null and the next call retries.
			if (_instance == null) {
				init();
				_instance = new UsersConf();
				BimisConf.regist(_instance);
			}
			return _instance;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("UsersConf.getInstance()");
				throw (BimisException) ex;
			}
			throw new BimisException("UsersConf.getInstance()", ex);
		}
	}

	public String getCheck() {
		return check;
	}

	public String getLocal() {
		return local;
	}

	public UserConf getUserConf(String name) {
		if (users == null)
			return null;

		return (UserConf) users.get(name);
	}

	public Enumeration getAllUserConf() {
		return users.elements();
	}

	public static Element getRoot() {
		return root;
	}

	public static void setRoot(Element root) {
		UsersConf.root = root;
	}

	/**
	 * 重新加载用户配置
	 */
	public void reload() {
		try {
			init();
		} catch (BimisException e) {
			e.printStackTrace();
		}

	}

}
