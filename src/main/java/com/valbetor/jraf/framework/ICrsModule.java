/*
 * Adds two no-argument registration hooks, for POJO classes and mapper files, to the activate hook
 * of IModule.
 */
package com.valbetor.jraf.framework;

public abstract interface ICrsModule extends IModule {
	/**
	 * 添加pojo class
	 */
	abstract void addPOJOClass();

	/**
	 * 添加sql文件
	 */
	abstract void addMapper();
}
