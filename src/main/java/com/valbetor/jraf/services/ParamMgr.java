/*
 * Manages system parameters stored in the pcmc_knp_para table. Each parameter is identified by
 * subsystem code, type and code, and is scoped to the corporation code of the currently
 * authenticated user. Reads go through getParameter, which fills a static Hashtable from the
 * database on first use and falls back to a single-row query on a cache miss. addParameter and
 * delParameter write the table and then update the same cache. The enumeration methods always
 * query the database and return keys built by getHashKey, which callers resolve with getParameter,
 * while loadFromFile and saveToXmlFile move parameters between the table and an XML file whose
 * element names are subsystem codes.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.DatetimeUtil;
import com.valbetor.jraf.util.JDomUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 参数管理类，用于系统参数的创建、删除、读取。
 */
public class ParamMgr
{
	/**
	 * Cache shared by every corporation, keyed by cacheKey, that is corpcode + "@" +
	 * subscd_paratp_paracd. Null means not loaded, so the next getParameter call bulk-loads the
	 * current corporation's rows. A non-null table, even an empty one, suppresses that bulk load,
	 * and misses are then served one row at a time.
	 */
	private static Hashtable _params = null;

	/**
	 * Bulk load for the current corporation; every column is needed because setValFromRs reads the
	 * fields by name.
	 */
	private static final String SQL_LOADALLPARAMFROMDB = "select * from pcmc_knp_para where corpcode=?";
	/**
	 * Matches a row by comparing the concatenated codes with the key, so the key must have the
	 * subscd_paratp_paracd form that getHashKey produces; the + concatenation is evaluated by the
	 * database and depends on its SQL dialect.
	 */
	private static final String SQL_LoadParamFromDB =
		"select * from pcmc_knp_para where subscd+'_'+paratp+'_'+paracd=? and corpcode=?";
	/**
	 * Selects only the three code columns in this order, because the enumeration loops read
	 * columns 1 to 3 by position.
	 */
	private static final String SQL_LoadParamFromDBBySubsys = "select subscd,paratp,paracd from pcmc_knp_para where subscd=? and corpcode=?";
	private static final String SQL_LoadParamFromDBByType = "select subscd,paratp,paracd from pcmc_knp_para where subscd=? and paratp=? and corpcode=?";
	private static final String SQL_DELPARAMFROMDB = "delete from pcmc_knp_para where subscd=? and paratp=? and paracd=? and corpcode=?";
	/**
	 * Placeholder order must match the indexes 1 to 12 bound in addParameter, with corpcode last.
	 */
	private static final String SQL_ADDPARAMTODB =
		"insert into"
			+ " pcmc_knp_para(subscd, paratp, paracd, parana,"
			+ " paraam, paradt, parach, parbch, parcch, pardch, parech,corpcode)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Field flags accepted by getValueOfParam; each equals the name of the column it selects.
	 */
	public static final String FG_PARAAM = "paraam";
	public static final String FG_PARADT = "paradt";
	public static final String FG_PARANA = "parana";
	public static final String FG_PARACH = "parach";
	public static final String FG_PARBCH = "parbch";
	public static final String FG_PARCCH = "parcch";
	public static final String FG_PARDCH = "pardch";
	public static final String FG_PARECH = "parech";
	/*
		参数缓存在内存哈希表中，首次读取参数时从数据库参数表中全部读入
	*/

	/**
	 * ParamMgr 类的新实例。
	 */
	private ParamMgr()
	{
		super();
	}
	
	/**
	 * 初始化内存参数哈希表（置为空表）。
	 * @exception BimisException
	 */
	public void init() throws BimisException
	{
		try
		{
			// Replaces the cache with an empty table. This drops every corporation's entries, and
			// because the table is no longer null it stops getParameter from bulk-loading, so
			// later lookups go to the database key by key.
			_params = new Hashtable();
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.init()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.init()", ex);
		}
	}
	
	/**
	 * Rebuilds the cache from every row of the current corporation. The new table replaces the old
	 * one, so entries cached for other corporations are discarded and come back only through
	 * single-row lookups or a later bulk load.
	 */
	private static void loadFromDb() throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Parameter para;
		Connection conn =
			ConnectionDispenser.getConnection(null, false);

		try
		{
			ps = conn.prepareStatement(SQL_LOADALLPARAMFROMDB);
			ps.setString(1,UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
			rs = ps.executeQuery();
			// A null result set leaves the cache null, which getParameter then reports as not
			// found.
			if (rs == null)
			{
				_params = null;
				return;
			}
			_params = new Hashtable();
			while (rs.next())
			{
				para = (Parameter) setValFromRs(rs);
				// Each row is stored under the corporation-prefixed key; for example, corpcode C1
				// with codes SYS, T1, 01 gives "C1@SYS_T1_01".
				_params.put(cacheKey(para.getHashKey()), para);
			}

			rs.close();
			ps.close();
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.loadFromDb()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.loadFromDb()", ex);
		}
		finally
		{
			// Runs on both the normal and the exception path, so the statement and result set are
			// released even when the query throws.
			DBConnection.releaseConnection(null, ps, rs);
		}
	}

	/**
	* 追加参数
	* 向pcmc_knp_para表中增加一条记录。
	* @param para 将要插入的参数对象
	* @exception BimisException
	*/
	public static void addParameter(Parameter para) throws BimisException
	{
		PreparedStatement ps = null;
		Connection conn =
			ConnectionDispenser.getConnection(null, false);
		try
		{
			ps = conn.prepareStatement(SQL_ADDPARAMTODB);
			// Binds the twelve placeholders in SQL_ADDPARAMTODB order through SqlTypes.setObject,
			// giving an explicit SQL type for each value. The amount is boxed as a Double and the
			// date is converted to a Timestamp by DatetimeUtil.
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 1,para.getSubscd(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 2,para.getParatp(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 3,para.getParacd(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 4,para.getParana(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 5,new Double(para.getParaam()), Types.DOUBLE);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 6,DatetimeUtil.changeToTimestamp(para.getParadt()), Types.TIMESTAMP);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 7,para.getParach(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 8,para.getParbch(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 9,para.getParcch(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 10,para.getPardch(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 11,para.getParech(), Types.VARCHAR);
			com.valbetor.jraf.db.SqlTypes.setObject(ps, 12,UserAuthenticator.currentAuthenticator().getUser().getCorpcode(), Types.VARCHAR);
			ps.executeUpdate();
			ps.close();
			// The cache is touched only after the insert succeeds. Creating the table here when it
			// was null means a later getParameter will not bulk-load and will instead fetch other
			// parameters row by row.
			if (null == _params)
			{
				_params = new Hashtable();
			}
			// put replaces any entry with the same key, so the cache holds the very object passed
			// in rather than a row read back from the table.
			_params.put(cacheKey(para.getHashKey()), para);

		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.addParameter()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.addParameter()", ex);
		}
		finally
		{
			DBConnection.releaseConnection(null, ps, null);
		}

	}

	/**
	 * 删除参数
	 * <li>删除 pcmc_knp_para 指定的参数记录及相应的 cache
	 * @param para 将要删除的参数对象
	 * @exception BimisException
	 */
	public static void delParameter(Parameter para) throws BimisException
	{
		PreparedStatement ps = null;
		try
		{
			Connection conn =
				ConnectionDispenser.getConnection(null, false);
			ps = conn.prepareStatement(SQL_DELPARAMFROMDB);
			// Deletes by the three codes plus the current corporation; a delete that matches no
			// rows is not treated as an error.
			ps.setString(1,para.getSubscd());
			ps.setString(2,para.getParatp());
			ps.setString(3,para.getParacd());
			ps.setString(4,UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
			ps.executeUpdate();
			ps.close();
			if (null != _params)
			{
				// The cache entry goes only after the delete has run. A null cache needs nothing
				// removed, since the next read reloads from the table.
				_params.remove(cacheKey(para.getHashKey()));
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.delParameter()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.delParameter()", ex);
		}
		finally
		{
			DBConnection.releaseConnection(null, ps, null);
		}
	}

	/**
	* 提取特定参数的某个字段值
	* @param subscd 子系统代码
	* @param paratp 参数类型
	* @param paracd 参数代码
	* @param valufg 字段标志:[PARANA,PARAAM,PARADT]
	* @return 该参数的该字段值
	* @exception BimisException
	*/
	public static String getValueOfParam(String subscd, String paratp, String paracd, String valufg)
		throws BimisException
	{
		String value = "";
		try
		{
			//获得参数
			Parameter pam = getParameter(subscd, paratp, paracd);
			// A missing parameter and a null or empty flag both yield the empty string; an unknown
			// flag falls through every branch and also returns "".
			if (pam == null || valufg == null || valufg.equals(""))
			{
				return "";
			}
			if (valufg.equals(FG_PARAAM))
			{
				// Numeric and date fields are turned into text with String.valueOf, while the text
				// fields are returned through their getters unchanged.
				value = String.valueOf(pam.getParaam());
			}
			else if (valufg.equals(FG_PARADT))
			{
				value = String.valueOf(pam.getParadt());
			}
			else if (valufg.equals(FG_PARANA))
			{
				value = pam.getParana();
			}
			else if (valufg.equals(FG_PARACH))
			{
				value = pam.getParach();
			}
			else if (valufg.equals(FG_PARBCH))
			{
				value = pam.getParbch();
			}
			else if (valufg.equals(FG_PARCCH))
			{
				value = pam.getParcch();
			}
			else if (valufg.equals(FG_PARDCH))
			{
				value = pam.getPardch();
			}
			else if (valufg.equals(FG_PARECH))
			{
				value = pam.getParech();
			}
			return value;
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.getParameter()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getParameter()", ex);
		}
	}

	/**
	* 取参数。
	* <li>根据 subscd,paratp,paracd 取得相应的参数。
	* <li>不存在返回 NULL
	* @param subscd 子系统代码
	* @param paratp 参数类型
	* @param paracd 参数代码
	* @return 参数对象Parameter
	* @exception BimisException
	*/
	public static Parameter getParameter(String subscd, String paratp, String paracd) throws BimisException
	{
		// Builds the subscd_paratp_paracd key and delegates to the key-based lookup.
		return getParameter(getHashKey(subscd,paratp,paracd));
		
	}

	/**
	* 取参数。
	* <li>根据 hashkey 取得相应的参数。
	* <li>不存在返回 NULL
	* @param key参数key
	* @return 参数对象Parameter
	* @exception BimisException
	*/
	public static Parameter getParameter(String key) throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Parameter param;
		try
		{
			// First use after startup, or after saveToXmlFile clears the cache, loads the current
			// corporation's whole table.
			if (_params == null)
			{
				loadFromDb();
			}

			// Still null only when loadFromDb received no result set.
			if (_params == null)
			{
				return null;
			}

			// The lookup uses the corporation-prefixed key, so one corporation never sees another
			// corporation's cached entry under the same codes.
			param = (Parameter) _params.get(cacheKey(key));
			if (null != param)
			{
				return param;
			}

			// Cache miss, so the single row is queried directly. A row found here is cached, but a
			// key with no row is not, so repeated misses query the database each time.
			Connection conn =
				ConnectionDispenser.getConnection(null, false);
			ps = conn.prepareStatement(SQL_LoadParamFromDB);
			ps.setString(1,key);
			ps.setString(2,UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
			rs = ps.executeQuery();
			if ((rs == null) || (!rs.next()))
			{
				return null;
			}

			param = (Parameter) setValFromRs(rs);
			_params.put(cacheKey(key), param);
			return param;
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.getParameter()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getParameter()", ex);
		}
		finally
		{
			DBConnection.releaseConnection(null, ps, rs);
		}

	}

	/**
	* 按所属子系统遍历参数
	* <li>
	* @param subscd 子系统代码
	* @return 满足条件的key串，如果没有，返回空的Enumeration<br>
	* @exception BimisException
	*/
	public static Enumeration getParametersBySubsys(String subscd) throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		String subsyscd, parameterType, parameterCode;
		String key;
		Connection conn =
			ConnectionDispenser.getConnection(null, false);
		try
		{
			// Collects keys, not Parameter objects, straight from the database without consulting
			// the cache. When nothing matches, the empty Vector yields an empty Enumeration.
			Vector params = new Vector();
			ps = conn.prepareStatement(SQL_LoadParamFromDBBySubsys);
			ps.setString(1,subscd);
			ps.setString(2,UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
			rs = ps.executeQuery();
			if (null == rs)
			{
				return params.elements();
			}
			while (rs.next())
			{
				subsyscd = (String) rs.getString(1);
				parameterType = (String) rs.getString(2);
				parameterCode = (String) rs.getString(3);
				// Keys are rebuilt from the row's codes so they match what getParameter(String)
				// expects.
				key = getHashKey(subsyscd, parameterType, parameterCode);
				params.addElement(key);
			}

			rs.close();
			ps.close();
			return params.elements();
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.getParametersBySubsys()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getParametersBySubsys()", ex);
		}
		finally
		{
			DBConnection.releaseConnection(null, ps, rs);
		}
	}

	/**
	* 按参数类别遍历参数
	* <li>
	* @param subscd 子系统代码
	* @param paratp 参数类别
	* @return 满足条件的key串，如果没有，返回空的Enumeration<br>
	* @exception BimisException
	*/
	public static Enumeration getParametersByType(String subscd, String paratp) throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		String subsyscd, parameterType, parameterCode;
		String key;
		Connection conn =
			ConnectionDispenser.getConnection(null, false);
		try
		{
			// Same flow as getParametersBySubsys, with the type added as a second filter.
			Vector params = new Vector();
			ps = conn.prepareStatement(SQL_LoadParamFromDBByType);
			ps.setString(1,subscd);
			ps.setString(2,paratp);
			ps.setString(3,UserAuthenticator.currentAuthenticator().getUser().getCorpcode());
			rs = ps.executeQuery();
			if (null == rs)
			{
				return params.elements();
			}
			while (rs.next())
			{
				subsyscd = (String) rs.getString(1);
				parameterType = (String) rs.getString(2);
				parameterCode = (String) rs.getString(3);
				key = getHashKey(subsyscd, parameterType, parameterCode);
				params.addElement(key);
			}

			rs.close();
			ps.close();
			return params.elements();
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.getParametersByType()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getParametersByType()", ex);
		}
		finally
		{
			DBConnection.releaseConnection(null, ps, rs);
		}
	}
	
	/**
	* 按SQL条件遍历参数
	* <li>
	* @param sql 查询条件
	* @return 满足条件的key串，如果没有，返回空的Enumeration<br>
	* @exception BimisException
	*/
	public static Enumeration getParametersBySQL(String sql) throws BimisException
	{
		// The caller's statement runs with no bound arguments, so it must contain no placeholders
		// and must return subscd, paratp and paracd as its first three columns.
		return getParametersBySQL(sql, new String[0]);
	}

	/**
	 * Binds args to placeholders 1 to n in array order; the caller must supply exactly as many
	 * values as the statement has placeholders.
	 */
	private static Enumeration getParametersBySQL(String sql, String[] args) throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		String subsyscd, parameterType, parameterCode;
		String key;
		Connection conn =
			ConnectionDispenser.getConnection(null, false);
		try
		{
			Vector params = new Vector();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
			{
				ps.setString(i + 1, args[i]);
			}
			rs = ps.executeQuery();
			if (null == rs)
			{
				return params.elements();
			}
			while (rs.next())
			{
				subsyscd = (String) rs.getString(1);
				parameterType = (String) rs.getString(2);
				parameterCode = (String) rs.getString(3);
				key = getHashKey(subsyscd, parameterType, parameterCode);
				params.addElement(key);
			}

			rs.close();
			ps.close();
			return params.elements();
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.getParametersBySQL()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getParametersBySQL()", ex);
		}
		finally
		{
			DBConnection.releaseConnection(null, ps, rs);
		}
	}

	/**
	* 内部方法：从 ResultSet 获得相应的参数对象 Parameter。
	* @param rs 包含参数信息的结果集
	* @return 参数对象
	* @exception BimisException
	*/
	private static Parameter setValFromRs(ResultSet rs) throws BimisException
	{
		try
		{
			// Reads columns by name, so the result set must contain all eleven of them, which the
			// select * queries provide. SQL NULL becomes 0 for paraam through getDouble and null
			// for paradt through getTimestamp.
			String subscd = rs.getString("subscd");
			String paratp = rs.getString("paratp");
			String paracd = rs.getString("paracd");
			String parana = rs.getString("parana");
			double paraam = rs.getDouble("paraam");
			Date paradt = rs.getTimestamp("paradt");
			String parach = rs.getString("parach");
			String parbch = rs.getString("parbch");
			String parcch = rs.getString("parcch");
			String pardch = rs.getString("pardch");
			String parech = rs.getString("parech");
			Parameter para =
				new Parameter(
					subscd,
					paratp,
					paracd,
					parana,
					paraam,
					paradt,
					parach,
					parbch,
					parcch,
					pardch,
					parech);
			return para;
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.setValFromRs()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.setValFromRs()", ex);
		}
	}

	/**
	* 形成哈希串的key
	* @param subscd 子系统代码
	* @param paratp 参数类型
	* @param paracd 参数代码
	* @return 哈希串的key
	*/
	public static String getHashKey(String subscd, String paratp, String paracd)
	{
		// Joins the three codes with underscores; for example, ("SYS","T1","01") gives
		// "SYS_T1_01". A null part is appended as the text "null".
		StringBuffer buf = new StringBuffer();
		buf.append(subscd).append("_").append(paratp).append("_").append(paracd);
		return buf.toString();
	}

	/**
	 * Prefixes the key with the current user's corporation code and "@" so the single static table
	 * can hold entries for several corporations. An authenticated user must exist at call time.
	 */
	private static String cacheKey(String key) throws Exception
	{
		return UserAuthenticator.currentAuthenticator().getUser().getCorpcode() + "@" + key;
	}

	/**
	 * 输出相关参数类的选择框
	 * @param subsysCode 子系统
	 * @param type 参数类别
	 * @return 下拉选项框的内容
	 * @throws BimisException
	 */
	public static String getHTMLOptionByType(String subsysCode, String type) throws BimisException{
		// Shortcut with no preselected option, in which blank codes are skipped.
		return getHTMLOptionByType(subsysCode,type,null,false);
	}
	/**
	 * 
	 * @param subsysCode 子系统
	 * @param type 参数类别
	 * @param selectedCode 缺省关键字
	 * @return 下拉选项框的内容
	 * @throws BimisException
	 */
	public static String getHTMLOptionByType(String subsysCode, String type,String selectedCode,boolean showSubj)
		throws BimisException	{
		try{
			// Keys come from the database, and each is resolved through getParameter, so the
			// values may come from the cache.
			Enumeration keys = ParamMgr.getParametersByType(subsysCode, type);
			Parameter para;
			StringBuffer opt = new StringBuffer();
			while (keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				para = ParamMgr.getParameter(key);
				// Skips keys that no longer resolve and, unless showSubj is true, parameters whose
				// code is blank after trimming.
				if (para == null || (!showSubj&&para.getParacd().trim().length()==0))
					continue;
				// For example, code 01 named Cash with selectedCode 01 produces <option value="01"
				// selected>Cash</option> followed by a newline.
				opt.append("<option value=\"")
				.append(para.getParacd()).append("\" ");
				if (selectedCode!=null&&selectedCode.equals(para.getParacd()))
					opt.append(" selected");
				opt.append(">").append(para.getParana()).append("</option>\n");
			}
			return opt.toString();
		}catch(Exception ex){
			if (ex instanceof BimisException){
				((BimisException)ex).addPath("ParamMgr.getHTMLOptionByType()");
				throw (BimisException)ex;
			}
			throw new BimisException("ParamMgr.getHTMLOptionByType()", ex);			
		}
	}	
	/**
	 * 从文件中导入参数设置
	 * @param path XML文件路径
	 * @throws BimisException
	 */
	public static void loadFromFile(String path) throws BimisException{
		try{
			Document doc = JDomUtil.getDocumentByFile(path);
			Element root =doc.getRootElement();
			// Each child element of the root is one parameter. Its element name is the subsystem
			// code and its attributes hold the other fields, which is the layout saveToXmlFile
			// writes.
			List nodes = root.getChildren();
			Content cont;
			for (int i=0;i<nodes.size();i++) {
				cont = (Content)nodes.get(i);
				// Anything in the list that is not an Element is skipped.
				if (!Element.class.isAssignableFrom(cont.getClass()))
					continue;
				Element ele = (Element)cont;
				String subsysCode = ele.getName();
				String paramType = ele.getAttributeValue("type");
				String paramCode = ele.getAttributeValue("code");
				String paramName = ele.getAttributeValue("name");
				double paramAmount = 0;
				try{
					// A missing or unparsable amount leaves 0, which matches saveToXmlFile
					// omitting the attribute when the amount is 0.
					paramAmount = Double.parseDouble(ele.getAttributeValue("amount"));
				}catch(Exception e){}
				// Date text is parsed with the same pattern that saveToXmlFile formats with.
				Date paramDate = DatetimeUtil.changeToDate(ele.getAttributeValue("date"),"yyyyMMdd HH:mm:ss");
				String paraCh = ele.getAttributeValue("parach");
				String paraBch = ele.getAttributeValue("parbch");
				String paraCch = ele.getAttributeValue("parcch");
				String paraDch = ele.getAttributeValue("pardch");
				String paraEch = ele.getAttributeValue("parech");
				Parameter para = new Parameter(subsysCode,paramType,paramCode,
						paramName,paramAmount,paramDate,
						paraCh,paraBch,paraCch,paraDch,paraEch) ;
				// Deleting first turns the insert into a replace, so importing the same file twice
				// leaves one row per code triple, and the cache holds the imported object.
				ParamMgr.delParameter(para);
				ParamMgr.addParameter(para);
			}
		}catch(Exception ex){
			if (ex instanceof BimisException){
				((BimisException)ex).addPath("ParamMgr.loadFromFile()");
				throw (BimisException)ex;
			}
			throw new BimisException("ParamMgr.loadFromFile()", ex);			
		}		
	}
	
	/**
	 * 将特定子系统的全部参数保存为xml文件
	 * @param subsysCode 特定子系统代码
	 * @param path 保存文件路径
	 * @throws BimisException
	 */
	public static void saveToXmlFile(String subsysCode, String path) throws BimisException{
		try{
			//将参数清除了，以便下一次调用参数时重新将参数从数据库导入以实现参数刷新
			_params = null;
			Document doc = new Document();
			Element root = new Element("parameters");
			doc.addContent(root);
			Enumeration params = null;
			// A blank subsystem code exports every parameter of the current corporation; otherwise
			// only that subsystem is exported. A null code throws and is wrapped in
			// BimisException.
			if (subsysCode.trim().length()==0){
				params=ParamMgr.getParametersBySQL("select subscd,paratp,paracd from pcmc_knp_para where corpcode=?",
				new String[] { UserAuthenticator.currentAuthenticator().getUser().getCorpcode() });
			}
			else{
				params=ParamMgr.getParametersBySubsys(subsysCode);
			}
			while(params.hasMoreElements()){
				String key = (String)params.nextElement();
				// The first lookup reloads the cleared cache, so the exported values reflect the
				// table rather than previously cached objects.
				Parameter param = getParameter(key);
				if (param!=null) {
					// The subsystem code becomes the element name, so it must be a legal XML name
					// or JDOM rejects it.
					Element pe = new Element(param.getSubscd());
					pe.setAttribute("type",param.getParatp());
					pe.setAttribute("code",param.getParacd());
					pe.setAttribute("name",param.getParana());
					// Zero amounts, null dates and null or empty text fields are left out.
					// loadFromFile reads a missing amount back as 0 and a missing text attribute
					// as null.
					if (param.getParaam()!=0)
						pe.setAttribute("amount",String.valueOf(param.getParaam()));
					if (param.getParadt()!=null)
						pe.setAttribute("date",DatetimeUtil.formatDate(param.getParadt(),"yyyyMMdd HH:mm:ss"));
					if (param.getParach()!=null&&param.getParach().length()>0)
						pe.setAttribute("parach",param.getParach());
					if (param.getParbch()!=null&&param.getParbch().length()>0)
						pe.setAttribute("parbch",param.getParbch());
					if (param.getParcch()!=null&&param.getParcch().length()>0)
						pe.setAttribute("parcch",param.getParcch());
					if (param.getPardch()!=null&&param.getPardch().length()>0)
						pe.setAttribute("pardch",param.getPardch());
					if (param.getParech()!=null&&param.getParech().length()>0)
						pe.setAttribute("parech",param.getParech());
					root.addContent(pe);
				}
			}
			// An existing file is overwritten, because the stream is opened with append set to
			// false.
			File file = new File(path);
			if (!file.exists())
				file.createNewFile();
			// The XML declaration and the written bytes both use gb2312, so the file's stated and
			// actual encodings agree.
			String docStr = JDomUtil.toXML(doc, "gb2312", true);
			FileOutputStream fo = new FileOutputStream(file, false);
			fo.write(docStr.getBytes("gb2312"));
			fo.flush();
			fo.close();
		}catch(Exception ex){
			if (ex instanceof BimisException){
				((BimisException)ex).addPath("ParamMgr.saveToXmlFile()");
				throw (BimisException)ex;
			}
			throw new BimisException("ParamMgr.saveToXmlFile()", ex);
		}
		
	}
}
