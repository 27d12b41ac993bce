/*
 * Each public no-argument method is an action that reads fields from the request held in req, goes
 * through one data access path, adds its result to the response and returns getRequest(). The
 * paths are MyBatis named SQL, Hibernate entity calls, HQL, Criteria, JDBC through rootSession, or
 * records built from the table definition. Writes sit between beginTransaction and
 * commitTransaction. Any exception is passed to catchException, so every action still returns the
 * request document. findBook and tableRecord are helpers shared by several actions.
 */
package com.valbetor.jraf.demo;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.DBOprProxy;
import com.valbetor.jraf.db.PlatformDao;
import com.valbetor.jraf.db.SessionDao;
import com.valbetor.jraf.demo.entity.Book;
import com.valbetor.jraf.services.Actor;
import com.valbetor.jraf.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 示例子系统demo的交易类: 框架的使用者按此方式继承Actor, 每个无参方法即一个Action.
 * 交易配置: operation/demo/book.xml(图书)、operation/demo/dao.xml(MyBatis、Hibernate、JDBC的数据访问).
 */
public class BookActor extends Actor {

	/** 图书数量(MyBatis命名SQL demo.book.countBooks) */
	public Document count() {
		try {
			// String.valueOf turns a null query result into the text "null", not an empty element.
			Object count = commonDao.queryOneByNamedSql("demo.book.countBooks", null);
			addResponseData(getRequest(), new Element("count").setText(String.valueOf(count)));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按作者分页查询图书(MyBatis命名SQL, 结果为Data/Record和PageInfo) */
	public Document namedQuery() {
		try {
			// The page size and number come from the request's page info, and the result element
			// is added to the response as it stands.
			req.getRsp().addContent(commonDao.queryByNamedSqlWithPage("demo.book.byAuthor", req.getReqPageInfo(), req.getReqDataMap()));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按作者分页查询图书列表(MyBatis命名SQL), 再转为带分页信息的Data */
	public Document namedList() {
		try {
			// The list holds the rows of the requested page only.
			List<?> books = commonDao.queryByNamedSqlForListWithPage("demo.book.byAuthor", req.getReqPageInfo(), req.getReqDataMap());
			// The record count, page size and page number are read from commonDao after the paged
			// query above has run, so these two lines must stay in this order.
			req.getRsp().addContent(commonDao.createDataObjectElementWithPage(books, commonDao.getRecordCount(), commonDao.getPageSize(), commonDao.getPageNo()));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 新增图书(MyBatis命名SQL), 主键取自seq_block */
	public Document namedAdd() {
		try {
			// The request map is copied into a new HashMap, so putting bookid does not touch the
			// map req handed out.
			Map<String, Object> book = new HashMap<String, Object>(req.getReqDataMap());
			// The key is drawn from sequence demo_book before the transaction starts and is stored
			// under bookid, which the named SQL and the response both read.
			book.put("bookid", DBOprProxy.getNextSequenceNumber("demo_book"));
			commonDao.beginTransaction();
			commonDao.insertByNamedSql("demo.book.insert", book);
			commonDao.commitTransaction();
			req.addRspData("bookid", String.valueOf(book.get("bookid")));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 修改某作者全部图书的价格(MyBatis命名SQL) */
	public Document namedPrice() {
		try {
			// The row count returned by the update is sent back as text, for example "3" when
			// three of the author's books were repriced.
			req.addRspData("rows", String.valueOf(commonDao.updateByNamedSql("demo.book.updatePrice", req.getReqDataMap())));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 删除某作者的全部图书(MyBatis命名SQL) */
	public Document namedRemove() {
		try {
			req.addRspData("rows", String.valueOf(commonDao.deleteByNamedSql("demo.book.deleteByAuthor", req.getReqDataMap())));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 调用存储过程demo_books_by_author查询某作者的图书 */
	public Document namedProc() {
		try {
			Map<String, Object> params = new HashMap<String, Object>(req.getReqDataMap());
			// The procedure's result list is put into params under the key "books" as Book
			// objects, which is why the next line reads it from the same map.
			commonDao.executeSpecialStoredProcedureNamedSql("demo.book.procByAuthor", params, "books", Book.class);
			req.getRsp().addContent(commonDao.createDataObjectElement((List<?>) params.get("books")));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 新增图书(Hibernate), 主键由HBNIDGenerator生成 */
	public Document hbnAdd() {
		try {
			Book book = new Book();
			// Fields are filled from the request Data element; bookid is left for the generator.
			XmlUtil.setDatasFromXml(book, req.getReqData());
			commonDao.beginTransaction();
			commonDao.save(book);
			commonDao.commitTransaction();
			// After save the entity carries its generated bookid, so the response shows the new
			// key.
			req.getRsp().addContent(commonDao.createDataObjectElement(book));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 修改图书(Hibernate), 未提交的字段置空 */
	public Document hbnEdit() {
		try {
			Book book = new Book();
			XmlUtil.setDatasFromXml(book, req.getReqData());
			commonDao.beginTransaction();
			commonDao.update(book);
			commonDao.commitTransaction();
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 图书明细(Hibernate) */
	public Document hbnDetail() {
		try {
			// findBook throws when the id is unknown, so no empty record is ever returned.
			req.getRsp().addContent(commonDao.createDataObjectElement(findBook()));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 删除图书(Hibernate) */
	public Document hbnRemove() {
		try {
			// The book is loaded first, so deleting an unknown id fails with code -2 instead of
			// reaching delete.
			Book book = findBook();
			commonDao.beginTransaction();
			commonDao.delete(book);
			commonDao.commitTransaction();
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按作者分页查询图书(HQL) */
	public Document hbnHql() {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// The author is bound as the named parameter :author rather than being joined into the
			// HQL text.
			params.put("author", req.getReqDataStr("author"));
			req.getRsp().addContent(commonDao.queryByHqlWithPage("from Book where author = :author", params, req.getReqPageInfo()));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按作者分页查询图书(Criteria), 按主键排序 */
	public Document hbnCriteria() {
		try {
			// The Criteria comes from the current session and is sorted by bookid ascending, so
			// the pages follow a fixed order.
			req.getRsp().addContent(commonDao.queryByCriteriaWithPageForOrder(commonDao.getSession().createCriteria(Book.class)
					.add(Restrictions.eq("author", req.getReqDataStr("author"))), req.getReqPageInfo(), Order.asc("bookid")));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 批量新增某作者的图书(JDBC批处理), 全部成功才提交 */
	public Document jdbcBatch() {
		try {
			// The batch runs on rootSession's PlatformDao and its own transaction, not on
			// commonDao.
			PlatformDao pdao = rootSession.getPdao();
			pdao.beginTransaction();
			pdao.setSql("insert into demo_book (bookid, title, author) values (?, ?, ?)");
			for (String title : req.getReqDataTexts("title")) {
				// Each title adds one row with a fresh sequence number and the same author, so
				// three titles give three rows.
				pdao.addBatch(new ArrayList<Object>(Arrays.asList(DBOprProxy.getNextSequenceNumber("demo_book"), title, req.getReqDataStr("author"))));
			}
			// The length of executeBatch's array is the number of statements batched, for example
			// 3. An exception here skips the commit below.
			req.addRspData("rows", String.valueOf(pdao.executeBatch().length));
			pdao.commitTransaction();
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按作者分页查询图书(JDBC, 结果含Metadata和PageInfo) */
	public Document jdbcQuery() {
		try {
			SessionDao sdao = new SessionDao(rootSession);
			sdao.setSql("select bookid, title, price from demo_book where author = ? order by bookid");
			// The bind values follow the order of the ? marks; here there is only the author.
			sdao.setBindValues(new ArrayList<Object>(Arrays.asList(req.getReqDataStr("author"))));
			// Paging uses req's page size and page number, and the result element is added to the
			// response.
			req.getRsp().addContent(sdao.executeQuerySql(req.getPageSize(), req.getPageNo()));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按表定义(table/demo.xml)新增一条图书记录 */
	public Document recordAdd() {
		try {
			// The value returned by insertOneRecord is sent back as bookid.
			req.addRspData("bookid", String.valueOf(rootSession.getPdao().insertOneRecord(tableRecord())));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 按表定义修改一条图书记录, 只改提交的字段 */
	public Document recordEdit() {
		try {
			// The record goes to updateOneRecord exactly as tableRecord built it from the request.
			rootSession.getPdao().updateOneRecord(tableRecord());
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/**
	 * Loads the book by the bookid request field and throws BimisException code -2 when no row
	 * matches.
	 */
	private Book findBook() throws Exception {
		Book book = (Book) commonDao.findById(Book.class, req.getReqDataLong("bookid"));
		if (book == null) {
			throw new BimisException("-2", "图书不存在！");
		}
		return book;
	}

	/**
	 * JDOM's clone gives a detached copy, so setting the table name demo_book and sysName does not
	 * change the request Data element.
	 */
	private Element tableRecord() throws Exception {
		Element record = (Element) req.getReqData().clone();
		return record.setAttribute("name", "demo_book").setAttribute("sysName", req.getSysName());
	}

	/** 某作者的图书, 以JSON应答(JsonProcesserServlet送出Response/Data/jsonDataStr) */
	public Document json() {
		try {
			// The whole list is sent, with no paging.
			req.addRspJsonData(commonDao.queryByNamedSqlForList("demo.book.byAuthor", req.getReqDataMap()));
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 上传的文件已由HttpProcesser存入文件库(BimisFile), 应答各文件在库中的信息 */
	public Document upload() {
		try {
			// Only child elements that carry a fileid attribute are answered. A non-numeric fileid
			// makes Long.parseLong throw, and that exception goes to catchException.
			for (Object field : req.getReqData().getChildren()) {
				String fileid = ((Element) field).getAttributeValue("fileid");
				if (fileid != null)
					addResponseData(getRequest(), com.valbetor.jraf.services.BimisFile.getInfo(rootSession, Long.parseLong(fileid)).toXml());
			}
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** 把文件库中的文件取到临时目录, 由DownloadProcesserServlet按Response/Data/filepath、filename送出 */
	public Document download() {
		try {
			com.valbetor.jraf.services.BimisFile file = com.valbetor.jraf.services.BimisFile.getInfo(rootSession, req.getReqDataLong("fileid"));
			if (file == null) {
				throw new BimisException("-2", "文件不存在！");
			}
			// The target is temp path/id.ext, for example id 42 with ext pdf gives ".../42.pdf".
			String path = com.valbetor.jraf.conf.BimisConf.getTempPath() + "/" + file.getId() + "." + file.getFileExt();
			file.saveToDisk(path, true);
			file.close();
			// The response carries the temp path and the file's stored name, so the download keeps
			// its name.
			req.addRspFilePathName(path, file.getName());
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}

	/** PdfServlet已把请求中的PDF存入临时目录, 应答其文件名; 没有收到PDF时失败 */
	public Document savePdfTemp() {
		try {
			// isFile is false for a missing name and for a directory, and both cases raise code
			// -2.
			java.io.File pdf = new java.io.File(com.valbetor.jraf.conf.BimisConf.getTempPath(), req.getReqDataStr("pdfFileName"));
			if (!pdf.isFile()) {
				throw new BimisException("-2", "没有收到PDF文件！");
			}
			// getName sends back only the last part of the path.
			req.addRspData("pdfFileName", pdf.getName());
		} catch (Exception ex) {
			catchException(ex);
		}
		return getRequest();
	}
}
