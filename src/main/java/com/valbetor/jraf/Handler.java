package com.valbetor.jraf;

import com.valbetor.jraf.util.PkgUtil;

import java.util.Map;

/**
 * 处理器（拦截器）接口。<br>
 * 处理器由 handler.HandlerFactory 按配置创建并缓存，挂在交易的 requestFlow/responseFlow
 * 上或按 scope/expression 作为全局处理器，在交易 doPost 前后依次被调用。
 * 处理器把请求包的返回码置为 -0100 时，前置处理链就此中止，不再执行交易；
 * 抛出 BimisException 时整条处理链失败。
 */
public interface Handler {

	/**
	 * 设置处理器名称（配置中的 name 属性）。
	 */
	void setName(String name);

	/**
	 * 取处理器选项（scope、expression、option 子节点及 parameter 参数表等）。
	 */
	Object getOption(String name);

	/**
	 * 设置处理器选项。
	 */
	void setOption(String name, Object value);

	/**
	 * 选项设置完成后的初始化。
	 */
	void init();

	/**
	 * 处理请求/响应报文。
	 * 
	 * @param msgContext
	 *            报文
	 * @param parameters
	 *            配置在 handler/parameter 下的参数（名称-值）
	 */
	void invoke(PkgUtil msgContext, Map parameters) throws BimisException;
}
