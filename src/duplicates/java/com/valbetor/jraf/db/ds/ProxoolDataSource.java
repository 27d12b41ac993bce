/*
 * Builds Proxool connection pools from proxool-config.xml and hands out cached DataSources by
 * alias. The constructor first checks each proxool entry's password and treats values that do not
 * decode with PortalDES as plain text. It encodes those values and rewrites the file once if any
 * changed. It then registers the pools through JAXPConfigurator and puts the decoded password into
 * each pool definition. getDataSource resolves the name through convertName and caches a
 * DataSource only after a test connection succeeds.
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
 * Proxool的DataSource提供者<br>
 * <p>
 * Proxool提供了一个配置好的连接池供系统使用。该连接池配置在主目录(FileUtil.getHomePath())下名称为proxool-config.xml的xml文件中。
 * 具体配置信息请参考proxool的文档。<br>
 * <b>配置文件示例</b><br>
 * <code>
 * <?xml version="1.0" encoding="UTF-8"?><br>
 * <br>
 * <something-else-entirely><br>
 * <br>
 * 	<proxool><br>
 * 		<alias>valbetor.database</alias><br>
 * 		<driver-url>jdbc:oracle:thin:@203.0.113.10:1521:bimis</driver-url><br>
 * 		<driver-class>oracle.jdbc.driver.OracleDriver</driver-class><br>
 * 		<driver-properties><br>
 * 			<property name="user" value="dbuser"/><br>
 * 			<property name="password" value="ENCRYPTED_PASSWORD"/><br>
 * 		</driver-properties><br>
 * 		<house-keeping-test-sql>select 1 from dual</house-keeping-test-sql><br>
 * 		<maximum-connection-count>100</maximum-connection-count><br>
 * 		<maximum-connection-lifetime>180000</maximum-connection-lifetime><br>
 * 		<maximum-new-connections>3</maximum-new-connections><br>
 * 		<minimum-connection-count>10</minimum-connection-count><br>
 * 		<simultaneous-build-throttle>10</simultaneous-build-throttle><br>
 * 		<statistics>5m,15m,1h,1d,5s,15s,1m</statistics><br>
 * 	</proxool><br>
 * <br>
 * 	<proxool><br>
 * 		<alias>valbetor.datacenter</alias><br>
 * 		<driver-url>jdbc:oracle:thin:@203.0.113.10:1521:bimis</driver-url><br>
 * 		<driver-class>oracle.jdbc.driver.OracleDriver</driver-class><br>
 * 		<driver-properties><br>
 * 			<property name="user" value="dbuser"/><br>
 * 			<property name="password" value="ENCRYPTED_PASSWORD"/><br>
 * 		</driver-properties><br>
 * 		<house-keeping-test-sql>select 1 from dual</house-keeping-test-sql><br>
 * 		<maximum-connection-count>100</maximum-connection-count><br>
 * 		<maximum-connection-lifetime>180000</maximum-connection-lifetime><br>
 * 		<maximum-new-connections>3</maximum-new-connections><br>
 * 		<minimum-connection-count>10</minimum-connection-count><br>
 * 		<simultaneous-build-throttle>10</simultaneous-build-throttle><br>
 * 		<statistics>5m,15m,1h,1d,5s,15s,1m</statistics><br>
 * 	</proxool><br>
 * <br>
 * </something-else-entirely><br>
 * </code>
 * 
 * </p>
 * 
 */
public class ProxoolDataSource extends Provider {

	/**
	 * Maps each alias to its DataSource. An entry is added only after a probe connection
	 * succeeded, so aliases that failed are tried again on the next request.
	 */
	private Map dataSources = new HashMap();

	public ProxoolDataSource() {

		// The home path is concatenated without a separator, so it must already end with one.
		String configfilename = FileUtil.getHomePath() + "proxool-config.xml";

		try {
			// 配置文件中的明文密码会被加密后写回文件
			Document xmldoc = JDomUtil.getDocumentByFile(configfilename);
			List proxools = xmldoc.getRootElement().getChildren("proxool");
			boolean changed = false;
			for (Iterator iter = proxools.iterator(); iter.hasNext();) {
				Element element = (Element) iter.next();
				// Only the first password property under driver-properties is examined for each
				// pool entry.
				Element p = (Element) XPath.selectSingleNode(element,
						"driver-properties/property[@name='password']");
				String pwd = null;
				String plainpwd = null;
				if (p != null) {
					pwd = p.getAttributeValue("value");
					// An empty password is left unchanged, since there is nothing to encode.
					if (pwd != null && pwd.length() == 0)
						continue;
					// An IllegalBlockSizeException is ignored without logging, and other decode
					// errors are logged. In both cases plainpwd stays null, and the value is
					// treated as plain text below.
					try {
						plainpwd = PortalDES.decodeStr(pwd);
					} catch (IllegalBlockSizeException se) {
					} catch (Exception e) {
						getLog().logError(e);
					}
					// A value that did not decode to a non-empty string is taken as the plain
					// password and replaced by its encoded form. Values that decode pass through
					// untouched.
					if (plainpwd == null || plainpwd.length() == 0) {
						plainpwd = pwd;
						pwd = PortalDES.encodeStr(plainpwd);
						p.setAttribute("value", pwd);
						changed = true;
					}
				}
			}
			// The file is rewritten as UTF-8 only when at least one password was encoded, so a
			// file whose passwords all decode is not written.
			if (changed) {
				String xmlstr = JDomUtil.toXML(xmldoc, "UTF-8", false);
				FileWriter fw = new FileWriter(
						new File(configfilename), false);
				fw.write(xmlstr);
				fw.close();
			}
			xmldoc = null;
			proxools.clear();
			proxools = null;

			// Pools are registered from the file after the rewrite, so the definitions start with
			// encoded passwords that the loop below decodes.
			JAXPConfigurator.configure(configfilename, false);

			// 连接池使用解密后的密码
			String[] aliases = ProxoolFacade.getAliases();
			for (int i = 0; i < aliases.length; i++) {
				ConnectionPoolDefinitionIF conndef = ProxoolFacade
						.getConnectionPoolDefinition(aliases[i]);
				Properties props = conndef.getDelegateProperties();
				String pwd = props.getProperty("password");
				// A non-empty password read from the pool definition is decoded and stored back
				// into its delegate properties.
				if (pwd != null && pwd.length() > 0) {
					pwd = PortalDES.decodeStr(pwd);
					props.setProperty("password", pwd);
				}
			}
		} catch (Exception e) {
			getLog().logError(e);
		}
	}

	/**
	 * convertName maps null or empty to valbetor.database and "datacenter" in any case to
	 * valbetor.datacenter, the aliases used in the sample file.
	 */
	public DataSource getDataSource(String configName) {
		String validConfigName = convertName(configName);
		DataSource cds = null;
		cds = (DataSource) dataSources.get(validConfigName);
		if (cds == null) {
			cds = new org.logicalcobwebs.proxool.ProxoolDataSource(
					validConfigName);
			try {
				// The connection is opened only as a probe and closed at once. On failure the
				// error is logged, nothing is cached and null is returned.
				Connection conn = cds.getConnection();
				if (conn != null) {
					dataSources.put(validConfigName, cds);
					conn.close();
					conn = null;
				} else {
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
