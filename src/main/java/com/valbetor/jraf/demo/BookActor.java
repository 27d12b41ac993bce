package com.valbetor.jraf.demo;

import com.valbetor.jraf.services.Actor;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 示例子系统demo的交易类: 框架的使用者按此方式继承Actor, 每个无参方法即一个Action.
 */
public class BookActor extends Actor {

	/** 图书数量(MyBatis命名SQL demo.book.countBooks) */
	public Document count() {
		try {
			Object count = commonDao.queryOneByNamedSql("demo.book.countBooks", null);
			addResponseData(getRequest(), new Element("count").setText(String.valueOf(count)));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}
}
