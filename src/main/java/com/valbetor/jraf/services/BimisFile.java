/*
 * Keeps uploaded file records in the oams_fileinfo table, and keeps file content either in that
 * table's filedata column or as a file on disk, chosen by configuration that init() reads once
 * into static fields. Content is first staged in a temporary file ("data") by one of the
 * setFileData overloads. addFile then inserts the metadata row, and only after that writes the
 * content, because the database path updates the existing row. The usedtm column works as a
 * reference count: addFile on a record that already has an id raises it, and remove lowers it,
 * deleting the stored file and the row only at the last reference. Each instance either borrows a
 * "bimis" sub-session or opens its own, and hasOpenSession decides whether closeSession really
 * closes it.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.BimisConf;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;
import com.valbetor.jraf.util.RandomGUID;
import com.valbetor.jraf.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class BimisFile implements XmlAble {

	/**
	 * Storage directory from the Repository "destination" attribute; when it is empty,
	 * getStorePath replaces it with the web path plus "/uploadFile", and it stays that way for the
	 * life of the JVM.
	 */
	private static String destination = null; // 文件存储的路径
	/**
	 * Becomes true only after both configuration elements are read; if reading throws, it stays
	 * false and the next call to init() tries again.
	 */
	private static boolean isInit = false; // 是否已经初始化
	private static Log log = new Log(BimisFile.class.getName());
	/**
	 * Only the exact value "FILE" selects disk storage; null or any other value, including "file",
	 * selects the database.
	 */
	private static String storeType = null; // 存储类型

	/**
	 * Synchronized on the class so two calls in this JVM cannot compute the same max(fileid)+1. A
	 * non-zero id means the record already exists, so only its reference count and metadata are
	 * rewritten and no content is stored.
	 */
	public static synchronized void addFile(BimisFile file) throws BimisException {
		JrafSession mysession = file.getSession();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			Connection conn = mysession.getConnection();
			// 1. 新增文件信息
			StringBuffer sql = new StringBuffer();

			// 已存在的文件只增加引用次数
			if (file.getId() != 0) {
				// For example, a record used by 2 owners now counts 3, and updateInfo persists
				// that.
				file.addUsedTime(1);
				updateInfo(file);

				return;
			}
			// 计算新id
			sql.append("select max(fileid) from oams_fileinfo");
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			rs.next();
			// On an empty table max() yields SQL NULL; wasNull maps it to 0, so the first id is 1.
			// With an existing maximum of 41, the new id is 42.
			long maxid = rs.getLong(1);
			if (rs.wasNull())
				maxid = 0;
			maxid++;
			file.setId(maxid);
			rs.close();
			ps.close();

			// A new row starts with one reference unless the caller already set a count.
			if (file.getUsedTime() == 0)
				file.setUsedTime(1);
			// 存储文件信息
			sql = new StringBuffer();
			// Column uploaddt takes the created date here, which getCreatedDate defaults to now,
			// while updateInfo later writes the modify date into the same column. corpcode comes
			// from the currently authenticated user.
			sql
					.append(
							"insert into oams_fileinfo(fileid, frealname, fdiskname, filesize, fileext, uploaddt, userid, remark,usedtm,corpcode) ")
					.append(" values(?,?,?,?,?,?,?,?,?,?)");
			ps = conn.prepareStatement(sql.toString());
			ps.setLong(1, file.getId());
			ps.setString(2, file.getName());
			ps.setString(3, file.getStoreFileName());
			ps.setLong(4, file.getSize());
			ps.setString(5, file.getType());
			ps.setDate(6, DatetimeUtil.changeToDBDate(file.getCreatedDate()));
			ps.setLong(7, file.getUserID());
			ps.setString(8, file.getRemak());
			ps.setInt(9, file.getUsedTime());
			ps.setString(10, UserAuthenticator.currentAuthenticator().getUser()
					.getCorpcode());

			ps.execute();

			// Must follow the insert: in database mode the content is written by an UPDATE on this
			// fileid, which needs the row to exist.
			file.updateFileData();

		} catch (Exception ex) {
			// Any failure rolls back the whole session transaction, so earlier work in the same
			// transaction is undone as well.
			mysession.rollbackTransaction();
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.addFile()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.addFile()", ex);
		} finally {
			DBConnection.releaseConnection(null, ps, rs);
		}

	}

	/**
	 * 获取文件扩展名
	 * 
	 * @param filename
	 *            - 文件名
	 * @return - 扩展名（不含点）
	 */
	public static String getFileExt(String filename) {
		String name = filename;
		String ext = null;
		int dotIndex = 0;

		if (name == null)
			return null;

		// A dot at index 0 is not treated as an extension separator: ".profile" gives "",
		// "report.tar.gz" gives "gz", and "a." gives "".
		if (name.lastIndexOf('.') > 0) {
			dotIndex = name.lastIndexOf('.') + 1;
			ext = name.substring(dotIndex);
			return ext;
		} else
			return "";
	}

	/**
	 * 取文件的基本信息
	 * 
	 * @param rootSession -
	 *            root级会话
	 * @param fileID -
	 *            文件编号
	 * @return - 文件信息
	 * @exception BimisException -
	 *                发生错误时
	 */
	public static BimisFile getInfo(JrafSession rootSession, long fileID)
			throws BimisException {
		BimisFile bf = null;
		try {

			// The object takes the "bimis" sub-session of the given session, so later updates or
			// removals run in that transaction.
			bf = new BimisFile(rootSession);
			PreparedStatement ps = null;
			ResultSet rs = null;
			Connection conn = bf.getSession().getConnection();
			StringBuffer sql = new StringBuffer();
			sql
					.append(
							"select fileid, frealname, fdiskname, filesize, fileext, uploaddt, userid, remark, usedtm ")
					.append(" from oams_fileinfo ").append(" where fileid=")
					.append(fileID);
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			// An unknown id yields null rather than an exception; callers such as removeFile rely
			// on this.
			if (!rs.next()) {
				rs.close();
				ps.close();
				return null;
			}

			bf.setId(fileID);
			bf.setName(rs.getString(2));
			bf.setStoreFileName(rs.getString(3));
			bf.setSize(rs.getLong(4));
			bf.setType(rs.getString(5));
			// uploaddt is loaded as the modify date; setModifyDate also fills the created date
			// when it is still empty. corpcode is not read back.
			bf.setModifyDate(rs.getTimestamp(6));
			bf.setUserID(rs.getLong(7));
			bf.setRemak(rs.getString(8));
			bf.setUsedTime(rs.getInt(9));

			rs.close();
			ps.close();

			return bf;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.getInfo()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getInfo()", ex);
		}
	}

	/**
	 * 取文件的基本信息
	 * 
	 * @param fileID -
	 *            文件id
	 * @return BimisFile
	 * @throws BimisException
	 */
	public static BimisFile getInfo(long fileID) throws BimisException {
		boolean isNewSession = false;
		JrafSession rootsession = JrafSession.getCurrentRootSession();
		try {

			// Reuses the thread's current root session when there is one. Otherwise a session is
			// opened only for this lookup, and the finally block rolls it back and closes it.
			if (rootsession == null) {
				isNewSession = true;
				rootsession = JrafSessionFactory.getInstance("bimis")
						.openSession();
			}
			return getInfo(rootsession, fileID);
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getInfo()", ex);
		} finally {
			if (isNewSession && rootsession != null)
				rootsession.rollbackTransactionAndClose();
		}

	}

	/**
	 * 移除一个文件
	 * 
	 * @param rootSession -
	 *            root级会话
	 * @param fileID -
	 *            文件id
	 * @throws BimisException
	 */
	public static void removeFile(JrafSession rootSession, long fileID)
			throws BimisException {
		// A missing record is a silent no-op. close() afterwards releases the temporary file, the
		// stream and any session the object opened itself.
		BimisFile bf = getInfo(rootSession, fileID);
		if (bf == null)
			return;
		bf.remove();
		bf.close();
		bf = null;
	}

	/**
	 * 移除一个文件
	 */
	public void remove() throws BimisException {
		// A count of 1 or less means this is the last reference: the disk file, if present, and
		// then the row are deleted. A count of 3 instead drops to 2, and the row is rewritten with
		// that value.
		if (getUsedTime() <= 1) {
			removeFileDataInFile(this);
			removeFileDataInDb(this);
		} else {
			addUsedTime(-1);
			updateInfo(this);
		}

		// The staged content is discarded in both branches.
		clearDataTmpFile();
	}

	/**
	 * 移除一个文件
	 * 
	 * @param fileID -
	 *            文件的编号
	 */
	public static void removeFile(long fileID) throws BimisException {
		boolean isNewSession = false;
		JrafSession rootsession = JrafSession.getCurrentRootSession();
		try {

			// Same session handling as getInfo(long): a session opened here is closed by
			// rollbackTransactionAndClose in the finally block.
			if (rootsession == null) {
				isNewSession = true;
				rootsession = JrafSessionFactory.getInstance("bimis")
						.openSession();
			}
			removeFile(rootsession, fileID);
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getInfo()", ex);
		} finally {
			if (isNewSession && rootsession != null)
				rootsession.rollbackTransactionAndClose();
		}

	}

	public static void updateFileData(BimisFile file) throws BimisException {
		try {
			// Picks the storage backend per call from the configuration.
			if (isStoreInDb())
				file.updateFileDataInDB();
			else
				file.updateFileDataInFile();
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.updateFileData()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.updateFileData()", ex);
		} finally {
			// After this call, an object that opened its own session has a null session, so
			// further database calls on it need a new object.
			if (file != null && file.hasOpenSession)
				file.closeSession();
		}
	}

	/**
	 * 更新一个文件
	 * 
	 * @param file -
	 *            文件的信息
	 * @exception BimisException -
	 *                发生错误时
	 */
	public static void updateInfo(BimisFile file) throws BimisException {
		try {

			PreparedStatement ps = null;
			Connection conn = file.getSession().getConnection();
			StringBuffer sql = new StringBuffer();

			// Rewrites every metadata column except corpcode and leaves filedata untouched. The id
			// is appended to the SQL text instead of being bound as a parameter.
			sql.append("update oams_fileinfo set ")
					.append(
							"frealname=?, fdiskname=?, filesize=?, fileext=?, uploaddt=?, userid=?, remark=?, usedtm=? ")
					.append(" where fileid=").append(file.getId());
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, file.getName());
			ps.setString(2, file.getStoreFileName());
			ps.setLong(3, file.getSize());
			ps.setString(4, file.getType());
			// getModifyDate falls back to the created date field, which can still be null if
			// neither date was set.
			ps.setDate(5, DatetimeUtil.changeToDBDate(file.getModifyDate()));
			ps.setLong(6, file.getUserID());
			ps.setString(7, file.getRemak());
			ps.setInt(8, file.getUsedTime());
			ps.execute();
			ps.close();
			return;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.updateInfo()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.updateInfo()", ex);
		}

	}

	public static final long copyStream(
			InputStream source, OutputStream dest,

			int bufferSize, boolean flush) throws BimisException {
		// A bufferSize of 0 still works through the single-byte fallback, one byte per loop, while
		// a negative size throws NegativeArraySizeException before the try block. Neither stream
		// is closed here.
		byte[] buffer = new byte[bufferSize];
		int bytes;
		long total = 0L;
		try {
			while ((bytes = source.read(buffer)) != -1) {
				// 读到0字节时改为逐字节读取
				if (bytes == 0) {
					bytes = source.read();
					if (bytes < 0)
						break;
					dest.write(bytes);
					if (flush)
						dest.flush();
					++total;
					continue;
				}
				dest.write(buffer, 0, bytes);
				if (flush)
					dest.flush();
				// The returned total counts every byte written, from both the bulk and the
				// single-byte paths.
				total += bytes;
			}
		} catch (IOException e) {
			throw new BimisException("-1",
					"IOException caught while copying.", e);
		}
		return total;
	}

	/**
	 * 创建一个临时文件,以构造出bimisFile的inputstream或是读取
	 */
	private static File createTmpData() {
		File newdata = null;
		try {

			File temp = new File(getStorePath());
			if (!temp.exists()) {
				temp.mkdirs();
			}
			// Creates a uniquely named file with prefix "bimis" and the default ".tmp" suffix in
			// the storage directory.
			newdata = File.createTempFile("bimis", null, temp);
		} catch (IOException e) {
			// On failure the method returns null, which then reaches the callers' writes.
			log.logError(e);
		}
		if (newdata != null)
			newdata.deleteOnExit();
		return newdata;
	}

	/*
	 * 返回文件存储路径
	 */
	private static String getStorePath() {
		// The default is computed before init() so it is ready when the configured destination is
		// empty.
		String uploadFile = FileUtil.getWebPath() + "/uploadFile";
		init();
		if (StringUtil.isNullOrEmpty(destination)) {
			destination = uploadFile;
			// 系统缺省的上传目录，如果不存在则自动建立
			Path uploadFilePath = Paths.get(uploadFile);
			if (!Files.exists(uploadFilePath))
				try {
					// createDirectory makes only the last level, so it fails if the web path
					// itself does not exist; the failure is logged and the path is still returned.
					Files.createDirectory(uploadFilePath);
				} catch (IOException e) {
					log.logError(String.format("创建上传目录失败:%s", destination));
				}
		}
		return destination;

	}

	private static void init() {
		try {
			if (isInit)
				return;
			isInit = false;
			Element ele = null;
			// BimisConf path of the element whose "type" and "destination" attributes choose the
			// backend and directory.
			ele = BimisConf.getElement("/config/FileService/Repository");
			storeType = ele.getAttributeValue("type");
			destination = ele.getAttributeValue("destination");

			ele = BimisConf.getElement("/config/FileService/maxsize");
			isInit = true;
		} catch (Exception ex) {
			log.logError(ex);
		}

	}

	// 文件是否存储在数据库
	private static boolean isStoreInDb() {
		init();
		if (storeType != null && storeType.equals("FILE"))
			return false;
		else
			return true;
	}

	/**
	 * Deletes the whole metadata row, not only the content column.
	 */
	private static void removeFileDataInDb(BimisFile bf) throws BimisException {
		PreparedStatement ps = null;
		try {

			Connection conn = bf.getSession().getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("delete from oams_fileinfo where fileid=").append(
					bf.getId());
			ps = conn.prepareStatement(sql.toString());
			ps.execute();

		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.removeFile()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.removeFile()", ex);
		} finally {
			DBConnection.releaseConnection(null, ps, null);
		}

	}

	private static void removeFileDataInFile(BimisFile bf) throws BimisException {
		try {
			File file = new File(bf.getStoreFileName());
			// A stored file that is already gone is not an error; a file that exists but cannot be
			// deleted fails with code "1111".
			if (!file.exists())
				return;
			if (!file.delete())
				throw new BimisException("1111", "不能删除存储文件:"
						+ bf.getStoreFileName());

		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.removeFileDataInFile()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.removeFileDataInFile()", ex);
		}

	}

	/**
	 * Buffer size for every stream copy in the instance methods.
	 */
	private int buffersize = 1024;
	private Date createdDate = null;
	/**
	 * 文件数据
	 */
	private File data = null;

	/**
	 * Start index passed to the String constructor in getFileDataAsString; it stays 0 because
	 * nothing in the class assigns it.
	 */
	private int dataOffset = 0;

	/**
	 * True only when openSession had to open a session of its own, which closeSession must then
	 * close.
	 */
	private boolean hasOpenSession = false;

	/**
	 * 编号
	 */
	private long id = 0;
	/**
	 * 数据库连接
	 */
	private JrafSession oaSession = null;

	private Date modifyDate = null;
	/**
	 * 原始文件名称
	 */
	private String name = null;
	/**
	 * 备注
	 */
	private String remark = null;
	/**
	 * 文件大小
	 */
	private long size = 0;
	/**
	 * 存储文件名称
	 */
	private String storeName = null;
	/**
	 * 文件类型
	 */
	private String type = null;
	/**
	 * 引用次数
	 */
	private int usedTime = 0;

	/**
	 * 用户编号
	 */
	private long userID = 0;

	/**
	 * The last stream handed out by getFileDataAsStream; every call replaces it, and close()
	 * closes whichever one is current.
	 */
	private FileInputStream _inputst = null;

	public BimisFile() {
		super();
		// Borrows the current root session's sub-session, or opens a new one and marks it for
		// closing.
		openSession();
	}

	public BimisFile(JrafSession jrafsession) {
		super();
		// hasOpenSession stays false, so closeSession only drops this reference and leaves the
		// caller's session open.
		oaSession = jrafsession.getSubSession("bimis");

	}

	/**
	 * 关闭
	 */
	public void close() {
		if (_inputst != null) {
			try {
				// The stream is closed before clearDataTmpFile deletes the file it reads from.
				_inputst.close();
			} catch (IOException e) {
				log.logError(e);
			}
			_inputst = null;
		}
		clearDataTmpFile();
		closeSession();
	}

	public String getContentType() {
		return null;
	}

	public Date getCreatedDate() {
		// The first call fixes the date, so later calls return the same instant.
		if (createdDate == null)
			createdDate = DatetimeUtil.getNow();
		return createdDate;
	}

	public InputStream getFileDataAsStream() throws BimisException {
		// Content is loaded from storage only for a stored record (non-zero id); a new object with
		// no content set yields null.
		if (data == null && id != 0)
			loadFileData();
		if (data == null)
			return null;

		try {
			_inputst = new FileInputStream(data);
			return _inputst;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getFileDataAsStream()", ex);
		}
	}

	public String getFileExt() {
		return getFileExt(getName());
	}

	/**
	 * 图文件编号
	 * 
	 * @return 文件编号
	 */
	public long getId() {
		return id;
	}

	/**
	 * 获取最新编辑日期
	 * 
	 * @return 最新编辑日期
	 */
	public Date getModifyDate() {
		if (modifyDate == null)
			modifyDate = createdDate;
		return modifyDate;
	}

	/**
	 * 获取文件名称
	 * 
	 * @return 文件名称
	 */
	public String getName() {
		if (name == null)
			name = "";
		return name;
	}

	/**
	 * 文件备注
	 * 
	 * @return 文件备注
	 */
	public String getRemak() {
		if (remark == null)
			remark = "";
		return remark;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return 文件大小
	 */
	public long getSize() throws BimisException {
		try {
			// A size of 0 means unknown: the content is opened and available() is used, which for
			// a local file is its remaining length.
			if (size != 0)
				return size;

			InputStream fin = getFileDataAsStream();
			if (fin != null) {
				size = fin.available();
				fin.close();
			}
			return size;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.getSize()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getSize()", ex);
		}
	}

	/**
	 * 获取文件类型，未设置时取扩展名
	 * 
	 * @return 文件类型
	 */
	public String getType() {
		// The type is derived from the name's extension once and cached; setType(null) forces it
		// to be derived again.
		if (type == null) {
			if (name == null)
				type = "";
			else
				type = getFileExt();
		}
		return type;
	}

	/**
	 * 被使用次数
	 * 
	 * @return 被使用次数
	 */
	public int getUsedTime() {
		return usedTime;
	}

	/**
	 * 取得创建文件的用户编号
	 * 
	 * @return 用户编号，未设置时为1
	 */
	public long getUserID() {
		// An unset user id of 0 is replaced by 1 and stored.
		if (userID == 0)
			userID = 1;
		return userID;
	}

	public void saveToDisk(String filename, boolean overlay)
			throws BimisException {
		try {

			// If loading finds nothing, data is still null and the copy fails; the exception is
			// wrapped.
			if (data == null)
				loadFileData();
			// The boolean goes into the commons-io copyFile(File, File, boolean) preserveFileDate
			// parameter; an existing target is overwritten either way.
			FileUtils.copyFile(data, new File(filename), overlay);

		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.saveToDisk()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.saveToDisk()", ex);
		}
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * 设置文件数据
	 * 
	 * @param fileData -
	 *            文件数据
	 */
	public void setFileData(byte[] fileData) {
		// Reuses an existing temporary file and truncates it, because the stream opens with append
		// false. Errors are only logged, so callers get no exception.
		if (data == null)
			data = createTmpData();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(data, false);
			fos.write(fileData);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			log.logError(e);
		}

	}

	/**
	 * 设置文件数据
	 */
	public void setFileData(File file) throws BimisException {
		// A null file fails with code "0000"; otherwise its content replaces the temporary file's
		// content.
		if (file == null)
			throw new BimisException("0000", "文件为空");
		if (data == null)
			data = createTmpData();
		try {
			FileUtils.copyFile(file, data);
		} catch (IOException ex) {
			throw new BimisException("BimisFile.setFileData()", ex);
		}
	}

	/**
	 * 设置数据流
	 * 
	 * @throws BimisException
	 */
	public void setFileData(InputStream fis) throws BimisException {
		try {
			if (fis == null)
				return;

			// Every call creates a fresh temporary file and points data at it; a null stream
			// leaves the current data unchanged. The caller still owns and must close fis.
			data = createTmpData();
			FileOutputStream fos = new FileOutputStream(data);

			copyStream(fis, fos, buffersize, true);
			fos.close();

		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.setFileData()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.setFileData()", ex);
		}
	}

	/**
	 * 设置文件数据
	 */
	public void setFileData(String fileData, String charset)
			throws BimisException {
		try {
			if (fileData == null)
				return;
			// Without a charset the platform default encoding is used; an unknown charset raises
			// UnsupportedEncodingException, which is wrapped.
			if (charset != null) {

				setFileData(fileData.getBytes(charset));
			} else {

				setFileData(fileData.getBytes());
			}
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.setFileData()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.setFileData()", ex);
		}

	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
		// Setting a modify date also seeds a missing created date, so both date getters agree for
		// records loaded by getInfo.
		if (createdDate == null)
			createdDate = modifyDate;
	}

	/**
	 * 设置文件名称
	 * 
	 * @param name -
	 *            文件名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 设置备注信息
	 * 
	 * @param remak -
	 *            备注信息
	 */
	public void setRemak(String remak) {
		this.remark = remak;
	}

	/**
	 * 设置文件大小
	 * 
	 * @param size -
	 *            文件大小
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * 设置文件类型
	 * 
	 * @param type -
	 *            文件类型
	 */
	public void setType(String type) {
		this.type = type;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	/**
	 * 输出文件数据
	 * 
	 * @param os -
	 *            文件数据流
	 * @exception BimisException -
	 *                发生错误时
	 */
	public void writeFileDataToStream(OutputStream os) throws BimisException {
		try {

			InputStream fin = getFileDataAsStream();
			if (fin == null)
				return;

			copyStream(fin, os, buffersize, true);
			fin.close();
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.getFileDataAsStream()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getFileDataAsStream()", ex);
		}
	}

	/**
	 * 增加新的引用次数
	 */
	private void addUsedTime(int times) {
		// Negative values decrement; remove passes -1.
		setUsedTime(getUsedTime() + times);
	}

	private void clearDataTmpFile() {
		// Deletes the staged copy only, never the stored disk file, and resets data so the next
		// read loads from storage again.
		if (data != null && data.exists())
			data.delete();
		data = null;

	}

	/**
	 * 关闭会话
	 * 
	 */
	private void closeSession() {
		if (hasOpenSession && oaSession != null) {
			// Uncommitted work is rolled back before close. The reference is cleared in every
			// case, so a borrowed session is only forgotten, not closed.
			oaSession.rollbackIfExist();
			oaSession.close();
			log.logWarn(Thread.currentThread().getName()
					+ ":BimisFile closeSession!");
		}

		oaSession = null;
	}

	private int getDataOffset() {
		return 0;
	}

	/**
	 * 获取文件数据
	 * 
	 * @return byte[]
	 * @throws BimisException
	 */
	private byte[] getFileData() throws BimisException {
		InputStream fis = getFileDataAsStream();
		if (fis == null)
			return null;
		// Reads the whole content into memory in buffersize chunks without flushing.
		BufferedInputStream source = new BufferedInputStream(fis, buffersize);
		ByteArrayOutputStream dest = new ByteArrayOutputStream(buffersize);

		copyStream(source, dest, buffersize, false);

		byte[] buffer = dest.toByteArray();

		try {

			fis.close();
			dest.close();
		} catch (IOException e) {
			log.logError(e);
		}

		return buffer;
	}

	/**
	 * 获取文件数据
	 */
	private String getFileDataAsString(String charset) throws BimisException {
		try {
			String fileStr = null;

			InputStream fin = getFileDataAsStream();
			if (fin == null)
				return null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			copyStream(fin, baos, buffersize, true);
			// Decodes getSize() bytes starting at dataOffset; a stored size larger than the bytes
			// actually read makes the String constructor throw, and the exception is wrapped.
			if (charset == null)
				fileStr = new String(baos.toByteArray(), dataOffset,
						(int) getSize());
			else
				fileStr = new String(baos.toByteArray(), dataOffset,
						(int) getSize(), charset);
			return fileStr;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.getFileDataAsString()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.getFileDataAsString()", ex);
		}
	}

	private JrafSession getSession() {
		return oaSession;
	}

	private String getStoreFileName() {
		if (storeName == null)
			storeName = getStorePath() + "bimis" + new RandomGUID().toString();
		return storeName;
	}

	/**
	 * 加载文件
	 * 
	 * @exception BimisException -
	 *                发生错误时
	 */
	private void loadFileData() throws BimisException {

		// Same backend choice as updateFileData, so content is read from where it was written.
		if (isStoreInDb())
			loadFileDataFromDB();
		else
			loadFileDataFromFile();
	}

	private void loadFileDataFromDB() throws BimisException {
		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			Connection conn = getSession().getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("select filedata from oams_fileinfo where fileid=")
					.append(getId());
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			// No row leaves data null, so getFileDataAsStream then returns null.
			if (!rs.next()) {
				rs.close();
				ps.close();
				return;
			}
			InputStream is = null;
			is = rs.getBinaryStream(1);

			// The blob stream is copied into a temporary file before the result set is closed,
			// because the stream is only readable while the result set is open.
			setFileData(is);
			rs.close();
			ps.close();

			return;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.loadFileDataFromDB()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.loadFileDataFromDB()", ex);
		}
	}

	private void loadFileDataFromFile() throws BimisException {
		try {

			File file = new File(getStoreFileName());
			// A missing or unreadable stored file is treated like no content: data stays null.
			if (!file.exists())
				return;
			if (!file.canRead())
				return;

			setFileData(file);
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.loadFileDataFromFile()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.loadFileDataFromFile()", ex);
		}
	}

	/**
	 * 打开会话
	 */
	private JrafSession openSession() {
		// Prefers the thread's current root session; it opens a separate session, and marks it for
		// closing, only when no sub-session was obtained.
		if (JrafSession.getCurrentRootSession() != null)
			oaSession = JrafSession.getCurrentRootSession().getSubSession(
					"bimis");
		if (oaSession == null) {
			oaSession = JrafSessionFactory.getInstance("bimis").openSession();
			hasOpenSession = true;
			log.logError(Thread.currentThread().getName()
					+ ":BimisFile open along Session!");

		}

		return oaSession;
	}

	private void setDataOffset(int dataOffset) {
	}

	/**
	 * 设置文件编号
	 */
	private void setId(long newID) {
		id = newID;
	}

	private void setStoreFileName(String newName) {
		storeName = newName;
	}

	private void setUsedTime(int usedTime) {
		this.usedTime = usedTime;
	}

	/**
	 * 保存文件数据
	 * 
	 * @exception BimisException -
	 *                发生错误时
	 */
	private void updateFileData() throws BimisException {
		if (isStoreInDb())
			updateFileDataInDB();
		else
			updateFileDataInFile();
	}

	private void updateFileDataInDB() throws BimisException {
		try {

			PreparedStatement ps = null;
			Connection conn = getSession().getConnection();
			StringBuffer sql = new StringBuffer();
			sql.append("update oams_fileinfo set ").append("filedata=? ")
					.append(" where fileid=").append(getId());
			ps = conn.prepareStatement(sql.toString());

			// Content is required here: with no staged or stored data the stream is null and the
			// available() call throws, which is wrapped. available() is used as the blob length.
			InputStream is = getFileDataAsStream();

			ps.setBinaryStream(1, is, is.available());

			ps.execute();
			ps.close();
			is.close();
			// The temporary copy is removed once the blob is written, so a later read reloads it
			// from the database.
			clearDataTmpFile();
			return;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisFile.updateFileDataInDB()");
				throw (BimisException) ex;
			} else
				throw new BimisException("BimisFile.updateFileDataInDB()", ex);
		}
	}

	private void updateFileDataInFile() throws BimisException {
		// Copies the staged temporary file to the generated storage name.
		saveToDisk(getStoreFileName(), true);
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs close() when the object is garbage-collected, releasing the temporary file and any
		// self-opened session.
		close();
		super.finalize();
	}

	/**
	 * 转换成xml
	 * 
	 * @return 返回这个文件系统的xml形式，只包含文件的基本信息
	 * @exception BimisException
	 *                转换为xml发生错误时
	 */
	@Override
	public Element toXml() throws BimisException {
		// Same record as toXmlList: only metadata, never content.
		return toXmlList();
	}

	/**
	 * 转变为xml文档(只有基本的属性列表)
	 * 
	 * @return xml文档
	 * @exception BimisException -
	 *                发生错误时
	 */
	@Override
	public Element toXmlList() throws BimisException {
		// getSize may open and read the content when the size is still 0. Because getName,
		// getRemak and getType return "" instead of null, and getCreatedDate fills in a date that
		// getModifyDate then falls back to, only contentType is ever left out, since
		// getContentType always returns null.
		Element rs = new Element("Record");

		try {
			rs.addContent(new Element("fileid").setText(String.valueOf(getId())));
			rs
					.addContent(new Element("filesize").setText(String
							.valueOf(getSize())));
			rs.addContent(new Element("usedtm").setText(String
					.valueOf(getUsedTime())));
			rs.addContent(new Element("userid").setText(String
					.valueOf(getUserID())));
			if (getContentType() != null)
				rs.addContent(new Element("contentType")
						.setText(getContentType()));
			if (getCreatedDate() != null)
				rs.addContent(new Element("uploaddt").setText(DatetimeUtil
						.formatDate(getCreatedDate())));
			if (getFileExt() != null)
				rs.addContent(new Element("fileext").setText(getFileExt()));
			if (getModifyDate() != null)
				rs.addContent(new Element("modifyDate")
						.setText(DatetimeUtil.formatDate(getModifyDate())));
			if (getName() != null)
				rs.addContent(new Element("frealname").setText(getName()));
			if (getRemak() != null)
				rs.addContent(new Element("remark").setText(getRemak()));
			if (getType() != null)
				rs.addContent(new Element("type").setText(getType()));

			return rs;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				throw (BimisException) ex;
			} else
				throw new BimisException(getClass().getName(), ex);
		}

	}

}
