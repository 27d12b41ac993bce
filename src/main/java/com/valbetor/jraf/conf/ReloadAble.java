/*
 * Callback that makes an object reread its configuration.
 */
package com.valbetor.jraf.conf;

/**
 * 将此接口实现类注册到BimisConf,将可以被BimisConf自动重新加载配置文件
 *
 */
public interface ReloadAble {

	public void reload();
	
}
