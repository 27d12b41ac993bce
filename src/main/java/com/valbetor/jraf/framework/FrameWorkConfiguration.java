/*
 * Loads license entries from suncrs_license.xml in the home path and gates subsystems against
 * them. onInit parses each license element into a map keyed by the lowercased project attribute.
 * The static verifyAction then reads that same static map and runs a signature check, then IP,
 * expiration and MAC checks. The signature check uses a class defined at runtime from a byte
 * array. verifyAction therefore relies on onInit having run first, and getDBType separately reads
 * the database type from suncrs_config.properties.
 */
package com.valbetor.jraf.framework;

import com.valbetor.jraf.framework.util.ILParse;
import com.valbetor.jraf.framework.util.LicParseByte;
import com.valbetor.jraf.services.Initializer;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.PropertyManager;
import com.valbetor.jraf.util.StringUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class FrameWorkConfiguration implements Initializer {
	private static Log log = new Log(FrameWorkConfiguration.class.getName());
	/**
	 * Keyed by the lowercased project attribute; each value maps ip, expiration, mac, project and
	 * sign to their attribute strings. It stays null until onInit has parsed the file, and each
	 * onInit call replaces it with a new map.
	 */
	private static Map<String, Map> licMap;
	private static final String CRSCONFIG_FILE = FileUtil.getHomePath()
			+ File.separator + "suncrs_config.properties";
	
	private static final String licensePath = FileUtil.getHomePath()+File.separator+"suncrs_license.xml";
	
	public void onInit(Element stepConf) {
			try {

				Document document = JDomUtil.getDocument(new File(licensePath));
				JDomUtil jdomUtil = new JDomUtil(document);

				List<Element> list = jdomUtil.getNodes("/suncrs-license/license");

				licMap = new HashMap<String, Map>();

				for (Element e : list) {
					Map<String,String> licInfo = new HashMap<String,String>();
					String ip = e.getAttributeValue("ip");
					licInfo.put("ip", ip);
					String expiration = e.getAttributeValue("expiration");
					licInfo.put("expiration", expiration);
					String mac = e.getAttributeValue("mac");
					licInfo.put("mac", mac);
					String project = e.getAttributeValue("project");
					licInfo.put("project", project);
					String sign = e.getAttributeValue("sign");
					licInfo.put("sign", sign);
					// A later license element with the same project, ignoring case, overwrites an
					// earlier one.
					licMap.put(project.toLowerCase(), licInfo);
				}
			} catch(JDOMException e){
				log.logError(e.getMessage());
			}
		}

	public static boolean verifyAction(String sysName) {
		List<String> sysList = new ArrayList<String>();
		sysList.add( "pcmc");
		sysList.add("governor");
		// The two listed names pass before any license lookup, so they need no license entry.
		if (sysList.contains(sysName)) {
			return true;
		}
		// With no license map loaded, every system passes.
		if(null==licMap)
		{
			return true;
		}
		ILParse lp = new FrameWorkConfiguration().newIv();
		// When a suncrs entry exists it replaces the requested name, so every system is checked
		// against that single entry.
		if(licMap.get("suncrs")!=null){
			sysName = "suncrs";
		}
		Map<String, String> licInfo = licMap.get(sysName);
		if(licInfo == null){
			log.logError("子系统没有注册！");
			return false;
		}
		// The signature check runs first; IP, expiration and MAC follow in that order, and the
		// first failure logs and returns false.
		if (!lp.checkLicense(licMap.get(sysName))) {
			log.logError("license 不可用");
			return false;
		}
		if (!checkIP(sysName)) {
			log.logError("license 中的IP不可用！");
			return false;
		}
		if (!checkExpiration(sysName)) {
			log.logError("license 已过期，请重新购买！");
			return false;
		}
		if (!checkMac(sysName)) {
			log.logError("license 的mac地址和本机不匹配！");
			return false;
		}
		return true;
	}

	/**
	 * Its parent is the thread's context class loader, so the class defined from bytes can resolve
	 * ILParse and other application classes through it.
	 */
	private class MyClassLoader extends URLClassLoader {
		protected Class<?> findClass(String aName) throws ClassNotFoundException {
			return super.findClass(aName);
		}
		public MyClassLoader(){
			super(new URL[0],Thread.currentThread().getContextClassLoader());
		}
		public ILParse getIv() throws Exception{
			// Each call defines a fresh class in a new loader from the bytes LicParseByte supplies
			// and instantiates it with its no-argument constructor.
			Class clz = defineClass(null,LicParseByte.getLicParse(),0,LicParseByte.getLicParse().length);
			return (ILParse)clz.newInstance();
		}
	}
	private ILParse newIv(){
		try {
			return  new MyClassLoader().getIv();
		} catch(Exception e){
			// Any failure to define or instantiate the class yields null instead of an exception.
			return null;
		}
	}
	


	// Checks the licensed MAC address against this machine
	private static boolean checkMac(String sysName) {
		Map licInfo = licMap.get(sysName);
		String mac = (String) licInfo.get("mac");
		// A missing or empty mac attribute skips the hardware check.
		if (StringUtil.isObjNullOrEmpty(mac)) {
			return true;
		}
		Sigar sigar = new Sigar();
		try {
			NetInterfaceConfig nic = sigar.getNetInterfaceConfig();
			String macAddress = nic.getHwaddr();
			// Compares, ignoring case, against the hardware address Sigar reports when no
			// interface name is given; a Sigar error counts as a mismatch.
			if (!mac.equalsIgnoreCase(macAddress)) {
				return false;
			}
		} catch (SigarException e) {
			log.logError(e.getMessage());
			return false;
		}
		return true;
	}

	// Checks whether the license has expired
	private static boolean checkExpiration(String sysName) {
		Map licInfo = licMap.get(sysName);
		String expiration = (String) licInfo.get("expiration");
		// The literal any, in any case, means the license never expires.
		if ("any".equalsIgnoreCase(expiration)) {
			return true;
		}
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			Date expDate = sf.parse(expiration);
			// The parsed date is midnight at its start in the default time zone, so a license
			// dated today already counts as expired; an unparsable date also fails.
			if (expDate.getTime() <= System.currentTimeMillis()) {
				return false;
			}return true;
		} catch (ParseException e) {
			log.logError(e.getMessage());
			return false;
		}
	}

	// Checks the licensed IP against the local addresses
	private static boolean checkIP(String sysName) {
		Map licInfo = licMap.get(sysName);
		String ip = (String) licInfo.get("ip");
		// An any IP passes here only when the expiration is not also any.
		if ("any".equalsIgnoreCase(ip)
				&& !"any".equalsIgnoreCase((String) licInfo.get("expiration"))) {
			return true;
		}

		// get the system's ip.
		try {
			if (!"any".equalsIgnoreCase(ip)) {
				// Gathers the textual form of every address on every local interface, then
				// requires an exact string match with the licensed IP.
				Enumeration en = NetworkInterface.getNetworkInterfaces();
				Set ipList = new HashSet();
				while (en.hasMoreElements()) {
					NetworkInterface intf = (NetworkInterface) en.nextElement();
					Enumeration enAddr = intf.getInetAddresses();
					while (enAddr.hasMoreElements()) {
						InetAddress addr = (InetAddress) enAddr.nextElement();
						ipList.add(addr.getHostAddress());
					}
				}
				if (!ipList.contains(ip)) {
					return false;
				}
				return true;
			}
		} catch (SocketException e) {
			log.logError(e.getMessage());
			return false;
		}
		return false;
	}

	public void onDestroy(Element stepConf) {
	}

	public static String getDBType() {
		PropertyManager propertyManager = PropertyManager
				.getInstance(CRSCONFIG_FILE);
		// Read from suncrs_config.properties in the home path; falls back to oracle when dbType is
		// absent.
		String dbType = propertyManager.getProperty("dbType","oracle");
		return dbType;
	}
}
