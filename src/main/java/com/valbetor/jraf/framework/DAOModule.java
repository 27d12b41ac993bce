/*
 * Eagerly created singleton that registers persistence mappings into configurations supplied from
 * outside: Hibernate entity classes found by scanning the com.valbetor classpath, and MyBatis
 * mapper XML files found on disk. setAnnotationConfiguration and setMybatisConfiguration must be
 * called before registerHibernateConfig and registerMybatisConfig, since both write into those
 * objects. Scanning keeps only classes whose package path matches a bean, db or entity segment and
 * that carry the JPA Entity annotation. Mapper files are taken only from directories named after
 * the current database type or named public.
 */
package com.valbetor.jraf.framework;

import com.valbetor.jraf.util.Constants;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.JDomUtil;
import com.valbetor.jraf.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.persistence.Entity;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.executor.ErrorContext;
import org.apache.ibatis.session.Configuration;
import org.hibernate.cfg.AnnotationConfiguration;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class DAOModule implements IDAOModule {
	private AnnotationConfiguration annotationConfiguration;// Hibernate
	
	private Configuration mybatisConfiguration;//Mybatis
	
	private static DAOModule daoModule = new DAOModule();
	
	private static Log log = new Log(DAOModule.class);
	
	private static final String HIBERNATE_TASK = "register_hbm";
	
	private static final String MYBATIS_TASK = "register_mybatis";
	
	/**
	 * Matches a backslash, slash or dot followed by bean, db or entity, with an optional trailing
	 * separator. For example, com.valbetor.sys.entity and /com/valbetor/sys/db/User.class match,
	 * while com.valbetor.sys.web does not. Because the trailing separator is optional, a segment
	 * that merely begins with these words, such as .dbx, matches too.
	 */
	private static final String JPA_FILTER_PATHCHAR_REGEXP = "[\\\\/.](?:(bean|db|entity))[\\\\/.]?";

	public static DAOModule getInstance() {
		return daoModule;
	}

	private DAOModule() {
		
	}

	/**
	 * @see com.valbetor.jraf.framework.IDAOModule#addPOJOClass(Class)
	 */
	@Override
	public void addPOJOClass(Class<?> clz) {
		// Requires setAnnotationConfiguration to have been called first.
		annotationConfiguration.addAnnotatedClass(clz);
	}

	/**
	 * @see com.valbetor.jraf.framework.IDAOModule#activate()
	 */
	@Override
	public void activate() {
	}

	/**
	 * @see com.valbetor.jraf.framework.IDAOModule#getAnnotationConfiguration()
	 */
	@Override
	public AnnotationConfiguration getAnnotationConfiguration() {
		return annotationConfiguration;
	}

	/**
	 * @see com.valbetor.jraf.framework.IDAOModule#setAnnotationConfiguration(org.hibernate.cfg.AnnotationConfiguration)
	 */
	@Override
	public void setAnnotationConfiguration(
			AnnotationConfiguration annotationConfiguration) {
		this.annotationConfiguration = annotationConfiguration;
	}

	
	/**
	 * @see com.valbetor.jraf.framework.IDAOModule#addMapper(String)
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void addMapper(String mapper) {
			// The mapper argument is not read; files are found by walking the configured
			// directory.
			String path = Constants.MYBATIS_SQL_XML_PATH;
			File tempDir = new File(path); 
			InputStream inputStream = null;
			log.logDebug("[mybatis.config.xml] The path of XML configuration file is "+ path);
			XMLMapperBuilder mapperParser = null;
			// Walks exactly three levels: each directory under the root, its subdirectories
			// accepted by MybatisDirnameFilter, and the files in those whose names end in
			// mybatis.xml. For example, root/sys/oracle/user-mybatis.xml is loaded when the
			// database type is Oracle.
			for(File dir:tempDir.listFiles()){
				for(File typedir:dir.listFiles(new MybatisDirnameFilter())){
					for(File file:typedir.listFiles()){
						if(file.getName().endsWith("mybatis.xml")){
							String resource = file.getAbsolutePath();
							// Records the file in the MyBatis ErrorContext so that parse errors
							// raised below name this file.
							ErrorContext.instance().resource(resource);
							try {
								inputStream = new FileInputStream(file);
							} catch (IOException e) {
								log.logError(e);
							}
							log.logDebug("正在加载Mybatis配置文件: "+dir.getName()+"/"+typedir.getName()+"/"+file.getName());
							// Parses into the shared mybatisConfiguration and its SQL fragment
							// map, so fragments registered by one mapper file are shared with the
							// others.
							mapperParser = new XMLMapperBuilder(inputStream, mybatisConfiguration, resource, mybatisConfiguration.getSqlFragments());
							mapperParser.parse();
							inputStream = null;
							mapperParser = null;
						}
					}
				}
			}
	}

	@Override
	public void registerHibernateConfig(){
		final String hbmFilterPathCharRegexp = JPA_FILTER_PATHCHAR_REGEXP;
		// Scanning returns every class under matching packages; only those annotated with Entity
		// are added.
		Set<Class<?>> entityClass = getClasses("com.valbetor",hbmFilterPathCharRegexp);
		Class<?> cls = null;
		Iterator<Class<?>> it = entityClass.iterator();
		while(it.hasNext()){
			cls = it.next();
			if(cls.isAnnotationPresent(Entity.class)){
				this.addPOJOClass(cls);
			}
		}
	}

	@Override
	public void registerMybatisConfig(){
		// addMapper ignores its argument, so null is passed.
		this.addMapper(null);
	}

	/**
	 * 读取初始化配置文件中需要注册的后台任务名称
	 * @param taskType 任务类型
	 * @return 任务名称列表
	 */
	@Deprecated
	private List<String> getRegisterTask(String taskType) {
		// Collects the taskname attribute of every platform task, and of every child of each
		// subsystem entry in initconfig.xml, that isBackTask accepts. A JDOM error is logged and
		// the names gathered so far are returned.
		List<String> taskNameList = new ArrayList<String>();
		
		List<Element> platFormTaskList = new ArrayList<Element>();//平台任务
		List<Element> subsysTaskList = new ArrayList<Element>();//子系统任务
		
		String initTaskXmlPath = FileUtil.getHomePath()+ "/../../governor/initconfig/initconfig.xml";
		Document document = JDomUtil.getDocument(new File(initTaskXmlPath));
		JDomUtil jdomUtil = new JDomUtil(document);
		
		try {
			platFormTaskList = jdomUtil.getNodes("/configuration/platform/task");//平台任务
			
			for(int i=0;i<platFormTaskList.size();i++){//取得可以注册Hibernate/Mybatis的任务
				Element ele = (Element) platFormTaskList.get(i);
				
				if(isBackTask(ele, taskType)){
					taskNameList.add(platFormTaskList.get(i).getAttributeValue("taskname"));
				}
			}
			
			subsysTaskList = jdomUtil.getNodes("/configuration/subsys/sys");//子系统
			for(int i =0;i<subsysTaskList.size();i++){
				List<Element> taskList = subsysTaskList.get(i).getChildren();
				for(int j=0;j<taskList.size();j++){//取得可以注册Hibernate/Mybatis的任务
					Element ele = (Element) taskList.get(j);
					if(isBackTask(ele, taskType)){
						taskNameList.add(taskList.get(j).getAttributeValue("taskname"));
					}
				}
			}
		} catch (JDOMException e) {
			log.logError(e);
		}
		
		return taskNameList;
	}

	private boolean isBackTask(Element ele, String taskType) {
		// True only when exectype is present and equals back, and tasktype equals the requested
		// type.
		if(ele.getAttribute("exectype")!=null&&ele.getAttributeValue("exectype").equals("back")
				&&ele.getAttributeValue("tasktype").equals(taskType)){
					return true;
				}
		return false;
	}
	@Override
	public Configuration getMybatisConfiguration() {
		return mybatisConfiguration;
	}

	@Override
	public void setMybatisConfiguration(Configuration mybatisConfiguration) {
		this.mybatisConfiguration = mybatisConfiguration;
	}
	
	/**
	 * 扫描指定包下面的相关class文件
	 * @param pack 包名
	 * @param includeDirRegexp 包路径需匹配的正则表达式
	 * @return 扫描到的类
	 */
	@SuppressWarnings("unchecked")
	private Set<Class<?>> getClasses(String pack,String includeDirRegexp){
		 // The LinkedHashSet drops classes found through more than one classpath URL and keeps
		 // discovery order.
		 Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
	     boolean recursive = true;
	     String packageName = pack;
	     String packageDirName = packageName.replace('.', '/');
	     Enumeration<URL> dirs;
		try {
			// Returns one URL per classpath root that contains com/valbetor, for example a classes
			// directory and each jar.
			dirs = Thread.currentThread().getContextClassLoader().getResources(packageDirName);
			Pattern pattern = Pattern.compile(includeDirRegexp);
			while (dirs.hasMoreElements()){
				URL url = dirs.nextElement();
	            String protocol = url.getProtocol();
	            String jarPath = url.getPath();
	            log.logDebug("get all object of JPA -> protocol: "+protocol+", url: "+jarPath);
	            if ("file".equals(protocol)) {
	            	// Decoded so that percent-encoded characters such as %20 in the path become
	            	// the real file name.
	            	String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
	                findAndAddClassesInPackageByFile(packageName, filePath, recursive, classes, includeDirRegexp);
	            } else if ("jar".equals(protocol) || "zip".equals(protocol)) {
	                String[] jarInfo = jarPath.split("!");
	                // Strips the jar URL down to the archive path:
	                // file:/app/lib/x.jar!/com/valbetor splits on ! and keeps /app/lib/x.jar from
	                // the first slash.
	                String jarFilePath = jarInfo[0].substring(jarInfo[0].indexOf("/"));
						try {
							JarFile jar = new JarFile(jarFilePath);
							Enumeration<JarEntry> entries = jar.entries();
			                // Every entry of the archive is visited; the package prefix test below
			                // selects those under com/valbetor.
			                while (entries.hasMoreElements()) {
			                    JarEntry entry = entries.nextElement();
			                    String name = entry.getName();
			                    if (name.charAt(0) == '/') {
			                        name = name.substring(1);
			                    } 
			                    if (name.startsWith(packageDirName)) {
			                        int idx = name.lastIndexOf('/');
			                        if (idx != -1) {
			                            // packageName is overwritten with the entry's own
			                            // directory, so com/valbetor/sys/entity/User.class gives
			                            // com.valbetor.sys.entity; the regex is tested against
			                            // that dotted name.
			                            packageName = name.substring(0, idx).replace('/', '.');
			                        }
			                        if ((idx != -1) || recursive) {
			                            if (name.endsWith(".class") && !entry.isDirectory()) {
			                            	if(pattern.matcher(packageName).find()){
				                                // Drops the package prefix plus its slash and the
				                                // six characters of .class, leaving User in the
				                                // example above.
				                                String className = name.substring(packageName.length() + 1, name.length() - 6);
				                                try {
													// Class.forName loads with this class's loader and
													// runs static initialisers, unlike the loadClass
													// call used for directories.
													classes.add(Class.forName(packageName + '.' + className));
												} catch (ClassNotFoundException e) {
													log.logError("添加用户自定义视图类错误 找不到此类的.class文件");
													log.logError(e.getMessage());
												}
			                            	}
			                            }
			                        }
			                    }
			                }
						} catch (IOException e) {
							log.logError("在扫描用户定义视图时从jar包获取文件出错");
						}
	            }
			}
		} catch (IOException e) {
			log.logError(e);
		}
		return classes;
	}
	
	private void findAndAddClassesInPackageByFile(String packageName, String packagePath, boolean recursive, 
			Set<Class<?>> classes, String includeDirRegexp) {  
        // Recursive worker for file URLs: each subdirectory extends packageName by its name. Every
        // class file is loaded through the context class loader if its absolute path matches the
        // regex.
        File dir = new File(packagePath);  
        if (!dir.exists() || !dir.isDirectory()) {  
            log.logWarn("用户定义包名 " + packageName + " 下没有任何文件");  
            return;  
        }  
        /** 
         * 如果存在 就获取包下的所有文件 包括目录 
         */ 
        File[] dirfiles = dir.listFiles(new FileFilter() {  
            @Override  
            public boolean accept(File file) {  
                // Keeps subdirectories for recursion and .class files; anything else is skipped.
                return (recursive && file.isDirectory()) || (file.getName().endsWith(".class"));  
            }  
        });  
        Pattern pattern = Pattern.compile(includeDirRegexp);
        for (File file : dirfiles) {  
            if (file.isDirectory()) { 
                findAndAddClassesInPackageByFile(packageName + "." + file.getName(), file.getAbsolutePath(), 
                		recursive, classes, includeDirRegexp); 
            } else {  
            	// Here the regex is tested against the absolute file path, not the package name,
            	// so a matching directory anywhere above the package root, such as /opt/db/, also
            	// lets a class through.
            	if(pattern.matcher(file.getAbsolutePath()).find()){// 如果是java类文件 去掉后面的.class 只留下类名
                    String className = file.getName().substring(0, file.getName().length() - 6);  
                    try {  
                        classes.add(Thread.currentThread().getContextClassLoader()  
                                .loadClass(packageName + '.' + className));  
                    } catch (ClassNotFoundException e) {  
                        log.logError("添加用户自定义视图类错误 找不到此类的.class文件");  
                    }  
            	}
            }  
        }  
    }
	
	/**
	 * Accepts a directory whose name equals the lower-cased database type from
	 * FrameWorkConfiguration, or is exactly public. With type Oracle, oracle and public pass, but
	 * Oracle and mysql do not.
	 */
	class MybatisDirnameFilter implements FilenameFilter{
		//方法一：输入数据库对应的名称,返回true即可
		private boolean datatype(String name){
	    	if(FrameWorkConfiguration.getDBType().toLowerCase().equals(name)){			
	    		return true;
	    	}
	    	return false;
	    }
	    //同上根据名字返回结果先硬编码
	    private boolean publicDir(String name){
	    	if("public".equals(name)){			
	    		return true;
	    	}
	    	return false;
	    }

	          @Override
	            public boolean accept(File dir, String name) {
	            	return datatype(name)||publicDir(name);
	            }
	 }
	
}
