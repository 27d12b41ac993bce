/*
 * Wraps one subsys element of the portal configuration, copying its attributes into fields when
 * constructed. Setters change only those copies, and getMyNode returns the node it was given.
 */
package com.valbetor.jraf.conf.bimis;

import org.jdom.Element;

/**
 * 子系统配置节点封装类
 */
public class SubsysConf
{
    private String name = null; //名称

    private String baseUrl = null; //子系统地址

    private String logonUrl = null; //登陆地址

    private String homePage = null; //首页地址

    private String target = null; //显示目标

    private String desc = null;

    private String class_ = null; //接入的类名
    
    private boolean enable = false; //是否有效
    
    private boolean des = false; //门户验证的用户密码解密
    
    private Element myNode = null;

    /**
     * 实例化对象，通过返回的节点对象进行各项值的获取
     * @param node 子系统节点
     */
    public SubsysConf (Element node)
    {
        myNode = node;
        parse ();
    }

    /**
     * A null node leaves every field at its default: null strings and false flags.
     */
    private void parse ()
    {
        if (myNode == null)
        {
            return;
        }
        // The attribute names are all lower case, e.g. baseurl and logonurl, while the getters use
        // camel case.
        name = myNode.getAttributeValue ("name");
        baseUrl = myNode.getAttributeValue ("baseurl");
        logonUrl = myNode.getAttributeValue ("logonurl");
        homePage = myNode.getAttributeValue ("homepage");
        target = myNode.getAttributeValue ("target");
        desc = myNode.getAttributeValue ("desc");
        class_ = myNode.getAttributeValue ("class");
        // Boolean.valueOf is true only for "true" ignoring case. An absent attribute or any other
        // text gives false, so a subsystem counts as enabled only when this is set explicitly.
        enable =Boolean.valueOf (myNode.getAttributeValue ("enable")).booleanValue ();
        des =Boolean.valueOf (myNode.getAttributeValue ("des")).booleanValue ();
    }

    /**
     * The trailing underscore keeps this apart from the final Object.getClass method.
     */
    public String getClass_()
    {
        return class_;
    }

    public void setClass_(String class_)
    {
        this.class_ = class_;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }

    /**
     * Returns the element passed to the constructor, which may be null.
     */
    public Element getMyNode()
    {
        return myNode;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getHomePage()
    {
        return homePage;
    }

    public void setHomePage(String homePage)
    {
        this.homePage = homePage;
    }

    public String getLogonUrl()
    {
        return logonUrl;
    }

    public void setLogonUrl(String logonUrl)
    {
        this.logonUrl = logonUrl;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public boolean isDes()
    {
        return des;
    }

    public void setDes(boolean des)
    {
        this.des = des;
    }

}
