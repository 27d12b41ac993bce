/*
 * Sends DataPackets through Webapp.transact and checks the Response with XPath: an undefined oprID
 * answers -1 with the framework's error text, and the configured book count action answers 0 with
 * a count.
 */
package com.valbetor.jraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Document;
import org.jdom.xpath.XPath;
import org.junit.Test;

/** The start: the webapp's servlet, initialised as web.xml registers it, answers DataPackets. */
public class StartTest {

	@Test
	public void unknownTransactionGetsTheFrameworksErrorReply() throws Exception {
		Document rsp = Webapp.transact("sysName", "demo", "oprID", "nosuch", "actions", "x");
		assertEquals("-1", XPath.newInstance("/DataPacket/Response/@result").valueOf(rsp));
		assertTrue(XPath.newInstance("/DataPacket/Response/Error").valueOf(rsp).contains("以上参数对应的交易配置文件尚未定义或参数有误"));
	}

	@Test
	public void configuredBeanActionRunsOnTheDatabase() throws Exception {
		Document rsp = Webapp.transact("sysName", "demo", "oprID", "book", "actions", "count");
		assertEquals("0", XPath.newInstance("/DataPacket/Response/@result").valueOf(rsp));
		// \d+ accepts any run of digits, such as "0", but not an empty value.
		assertTrue(XPath.newInstance("/DataPacket/Response/Data/count").valueOf(rsp).matches("\\d+"));
	}
}
