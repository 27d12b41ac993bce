/*
 * Wraps one session element of the configuration. Its known attributes are copied into fields at
 * construction, and the kept node is used to move around the session tree. getParent and getChilds
 * build new wrappers on every call, and findConf walks those children depth first. Setters change
 * only the copied fields, never the element.
 */
package com.valbetor.jraf.conf.bimis;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Session配置节点封装类 <br>
 */
public class SessionConf {
    private String type;//Session类型
    private String factory;//工厂实现类的全名
    private String dataSource; //数据源
    private String jndiName;//JNDI
    private String configResource;//配置文件名
    private String descript;
    private String myBatisConfigResource;
    
	public String getMyBatisConfigResource() {
		return myBatisConfigResource;
	}

	public void setMyBatisConfigResource(String myBatisConfigResource) {
		this.myBatisConfigResource = myBatisConfigResource;
	}

	/**
	 * May be null: parse then skips and getAttributeStr returns null, but getParent and getChilds
	 * need a non-null node.
	 */
	private Element myNode = null;

    public SessionConf (Element node) {
        myNode = node;
        // Attributes are copied once here, so later changes to the element are not reflected in
        // the getters, though getAttributeStr reads the node live.
        parse ();
    }
	private void parse() {
		if (myNode == null) {
			return;
		}
		type = myNode.getAttributeValue ("type");
		factory = myNode.getAttributeValue ("factory");
		dataSource = myNode.getAttributeValue ("dataSource");
		jndiName = myNode.getAttributeValue ("jndiName");
		configResource = myNode.getAttributeValue ("configResource");
		descript = myNode.getAttributeValue ("descript");
		myBatisConfigResource = myNode.getAttributeValue ("myBatisConfigResource");
	}

    /**
     * 取得指定属性的值
     * @param name 属性名
     * @return 取得的属性值字符串
     */
    public String getAttributeStr (String name) {
        if (myNode == null) {
            return null;
        }
        return myNode.getAttributeValue (name);
    }
    
    /**
     * Returns null at the top of the session tree, that is when there is no parent or the parent
     * element is not named session, e.g. the applications element above the section.
     */
    public SessionConf getParent () {
        Element parentNode = myNode.getParentElement ();
        if (parentNode == null) {
            return null;
        }
        
        if (parentNode.getName ().equals ("session") == false) {
            return null;
        }
        return new SessionConf (parentNode);
    }
    
    /**
     * 取得下一级各SessionConf
     * @return List， 各SessionConf的列表
     */
    public List getChilds () {
        // Wraps only direct session children, in document order; deeper ones are reached through
        // each child's own getChilds.
        List childs = myNode.getChildren ("session");
        if (childs == null) {
            return null;
        }
        
        List childList = new ArrayList ();
        for (int i = 0; i < childs.size (); i++) {
            Element childNode = (Element)childs.get (i);
            childList.add (new SessionConf (childNode));
        }
        return childList;
    }
    
    public String getConfigResource() {
        return configResource;
    }

    public void setConfigResource(String configResource) {
        this.configResource = configResource;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getFactory() {
        return factory;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String string) {
        descript = string;
    }
    
    /**
     * 寻找指定名字的SessionConf
     * @param type 指定的配置参数type
     * @return 找到的SessionConf，各层次都找不到时返回null
     */
    public SessionConf findConf (String type) {
        // Checks this node first, then each child subtree in order, and stops at the first match.
        // A match higher up or earlier in the list wins: if both child A and child B hold the type
        // deeper down, the one under A is returned.
        SessionConf ret = null;
        if (type == null) {
            return null;
        }
        if (type.equals (this.getType ())) {
            return this;
        }
        List chlds = this.getChilds ();
        for (int i=0; chlds != null && i < chlds.size () && ret == null; i++) {
            SessionConf chld = (SessionConf)chlds.get (i);
            ret= chld.findConf (type);
        }
        return ret;
    }

}
