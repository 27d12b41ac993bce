/*
 * Builds Proxool connection pools from proxool-config.xml in the home path and hands out
 * DataSources for pool aliases. The constructor first rewrites any plain-text pool password in the
 * file in encrypted form. It then lets Proxool parse the file and puts each decoded password into
 * the pool's delegate properties. getDataSource wraps an alias in a Proxool DataSource and caches
 * it only after a test connection succeeds.
 */
package com.valbetor.jraf.db.ds;

import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.PortalDES;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.IllegalBlockSizeException;
import javax.sql.DataSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.logicalcobwebs.proxool.ConnectionPoolDefinitionIF;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

/**
 * 弹性线程池数据源 从配置文件proxool-config.xml读取
 * 
 */
public class ProxoolDataSource extends Provider {
	/**
	 * Tested DataSources keyed by the name returned from convertName.
	 */
	private Map dataSources = new HashMap();

	public ProxoolDataSource() {
		String configfilename = FileUtil.getHomePath() + "proxool-config.xml";
		try {
			// 校验
			Document xmldoc = JDomUtil.getDocumentByFile(configfilename);
			List proxools = xmldoc.getRootElement().getChildren("proxool");
			boolean changed = false;
			for (Iterator iter = proxools.iterator(); iter.hasNext();) {
				Element element = (Element) iter.next();
				Element p = (Element) XPath.selectSingleNode(element,
								"driver-properties/property[@name='password']");
				String pwd = null;
				String plainpwd = null;
				if (p != null) {
					pwd = p.getAttributeValue("value");
					// An empty password attribute is left as is and is not encrypted.
					if (pwd != null && pwd.length() == 0) {
						continue;
					}
					try {
						plainpwd = PortalDES.decodeStr(pwd);
					} catch (IllegalBlockSizeException e) {
					} catch (Exception e) {
						getLog().logError(e);
					}
					if (plainpwd == null || plainpwd.length() == 0) {
						// 明文密码，加密后写回配置
						plainpwd = pwd;
						pwd = PortalDES.encodeStr(plainpwd);
						p.setAttribute("value", pwd);
						changed = true;
					}
					continue;
				}
			}
			// The file is rewritten only if at least one password was encrypted, so an already
			// encrypted config is left untouched.
			if (changed) {
				String xmlstr = JDomUtil.toXML(xmldoc, "UTF-8", false);
				FileWriter fw = new FileWriter(new File(configfilename), false);
				fw.write(xmlstr);
				fw.close();
			}
			xmldoc = null;
			proxools.clear();
			proxools = null;
			// 再解析到配置
			JAXPConfigurator.configure(configfilename, false);
			String[] aliases = ProxoolFacade.getAliases();
			for (int i = 0; i < aliases.length; i++) {
				ConnectionPoolDefinitionIF conndef = ProxoolFacade
						.getConnectionPoolDefinition(aliases[i]);
				Properties props = conndef.getDelegateProperties();
				String pwd = props.getProperty("password");
				// Proxool reads the encrypted values from the file, so each non-empty one is
				// decoded back into the Properties object that getDelegateProperties returns.
				if (pwd != null && pwd.length() > 0) {
					pwd = PortalDES.decodeStr(pwd);
					props.setProperty("password", pwd);
				}
			}
		} catch (Exception e) {
			getLog().logError(e);
		}
	}

	@Override
	public DataSource getDataSource(String configName) {
		String validConfigName = convertName(configName);
		DataSource cds = null;
		cds = (DataSource) dataSources.get(validConfigName);
		if (cds == null) {
			cds = new org.logicalcobwebs.proxool.ProxoolDataSource(
					validConfigName);
			// 检测是否可以连接成功
			try {
				Connection conn = cds.getConnection();
				if(conn!=null){
					// Cached only when a connection was actually obtained; on a null connection or
					// any exception, null is returned and nothing is cached, so the next call
					// tries again.
					dataSources.put(validConfigName, cds);
					conn.close();
					conn = null;
				}else{
					cds = null;
				}
			} catch (Exception e) {
				getLog().logError(e);
				cds = null;
			}
		}
		return cds;
	}
}
