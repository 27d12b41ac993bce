/*
 * Keeps a process-wide cache of parameter rows from the pcmc_knp_para table and supports reading,
 * adding, deleting, listing and XML import/export of those rows. Each row is a Parameter. Rows are
 * cached in a static Hashtable under the key subscd_paratp_paracd. The first lookup while the
 * cache is null bulk-loads every row, and later misses fall back to a single-row query whose
 * result is cached. Add and delete write to the database first and then update the cache. Export
 * clears the cache so that it reads current rows, and import replays each XML element as a delete
 * followed by an insert.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.SqlTypes;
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

public class ParamMgr
{
	/**
	 * Shared cache from hash key to Parameter. A null value means nothing is loaded yet and
	 * triggers a bulk load, while an empty table is treated as loaded, so misses then go row by
	 * row.
	 */
	private static Hashtable _params = null;
	private static final String SQL_LOADALLPARAMFROMDB = "select * "
			+ "from pcmc_knp_para";
	/**
	 * The WHERE clause rebuilds the same underscore-joined key on the database side, so a cache
	 * key can be bound directly as the single parameter.
	 */
	private static final String SQL_LoadParamFromDB = "select * from "
			+ "pcmc_knp_para where subscd+'_'+paratp+'_'+paracd=?";
	private static final String SQL_LoadParamFromDBBySubsys = "select subscd,paratp,paracd from "
			+ "pcmc_knp_para where subscd=?";
	private static final String SQL_LoadParamFromDBByType = "select subscd,paratp,paracd from "
			+ "pcmc_knp_para where subscd=? and paratp=?";
	private static final String SQL_DELPARAMFROMDB = "delete from "
			+ "pcmc_knp_para where subscd=? and paratp=? and paracd=?";
	private static final String SQL_ADDPARAMTODB = "insert into "
			+ "pcmc_knp_para(subscd, paratp, paracd, parana, paraam, paradt, "
			+ "parach, parbch, parcch, pardch, parech) "
			+ "values(?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Field selectors accepted by getValueOfParam; each names the Parameter field to return as
	 * text.
	 */
	public static final String FG_PARAAM = "paraam";
	public static final String FG_PARADT = "paradt";
	public static final String FG_PARANA = "parana";
	public static final String FG_PARACH = "parach";
	public static final String FG_PARBCH = "parbch";
	public static final String FG_PARCCH = "parcch";
	public static final String FG_PARDCH = "pardch";
	public static final String FG_PARECH = "parech";

	private ParamMgr()
	{

	}

	/**
	 * Replaces the cache with an empty table instead of null. Later getParameter calls therefore
	 * skip the bulk load and fetch each missing key with its own query.
	 */
	public void init() throws BimisException
	{
		try
		{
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
	 * Rebuilds the whole cache from every table row. Any earlier table is replaced, so entries
	 * cached since the last load are dropped unless they are still in the database.
	 */
	private static void loadFromDb() throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null, false);
		try
		{
			ps = conn.prepareStatement(SQL_LOADALLPARAMFROMDB);
			rs = ps.executeQuery();
			if (rs == null)
			{
				_params = null;
				rs.close();
				ps.close();
				return;
			}
			// A fresh table is filled and assigned here; rows whose keys collide keep the last one
			// read.
			_params = new Hashtable();
			Parameter para;
			while (rs.next())
			{
				para = setValFromRs(rs);
				_params.put(para.getHashKey(), para);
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
	}

	/**
	 * @param para
	 */
	public static void addParameter(Parameter para) throws BimisException
	{
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null, false);
		try
		{
			ps = conn.prepareStatement(SQL_ADDPARAMTODB);
			SqlTypes.setObject(ps, 1, para.getSubscd(), Types.VARCHAR);
			SqlTypes.setObject(ps, 2, para.getParatp(), Types.VARCHAR);
			SqlTypes.setObject(ps, 3, para.getParacd(), Types.VARCHAR);
			SqlTypes.setObject(ps, 4, para.getParana(), Types.VARCHAR);
			// The amount is boxed and the date is converted to a Timestamp so that SqlTypes can
			// bind them with the matching SQL types.
			SqlTypes.setObject(ps, 5, new Double(para.getParaam()),Types.DOUBLE);
			SqlTypes.setObject(ps, 6, DatetimeUtil.changeToTimestamp(para.getParadt()), Types.TIMESTAMP);
			SqlTypes.setObject(ps, 7, para.getParach(), Types.VARCHAR);
			SqlTypes.setObject(ps, 8, para.getParbch(), Types.VARCHAR);
			SqlTypes.setObject(ps, 9, para.getParcch(), Types.VARCHAR);
			SqlTypes.setObject(ps, 10, para.getPardch(), Types.VARCHAR);
			SqlTypes.setObject(ps, 11, para.getParech(), Types.VARCHAR);
			ps.executeUpdate();
			ps.close();
			if (null == _params)
			{
				// Creating the table here marks the cache as loaded, so later lookups fetch misses
				// one row at a time instead of bulk-loading.
				_params = new Hashtable();
			}
			_params.put(para.getHashKey(), para);
			return;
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
	}

	/**
	 * @param para
	 * @throws BimisException
	 */
	public static void delParameter(Parameter para) throws BimisException
	{
		PreparedStatement ps = null;
		try
		{
			Connection conn = ConnectionDispenser.getConnection(null, false);
			ps = conn.prepareStatement(SQL_DELPARAMFROMDB);
			ps.setString(1, para.getSubscd());
			ps.setString(2, para.getParatp());
			ps.setString(3, para.getParacd());
			ps.executeUpdate();
			ps.close();
			if (null != _params)
			{
				_params.remove(para.getHashKey());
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
	}

	/**
	 * @param subscd
	 * @param paratp
	 * @param paracd
	 * @return Parameter<br>
	 */
	public static Parameter getParameter(String subscd, String paratp,
			String paracd) throws BimisException
	{
		return getParameter(getHashKey(subscd, paratp, paracd));
	}
	/**
	 * @param  valufg eg. FG_PARAAM ; FG_PARACH ; 
	 * @return String 
	 * @throws BimisException
	 */
	public static String getValueOfParam(String subscd, String paratp,
			String paracd,String valufg) throws BimisException
	{
		String str="";
		try
		{
			Parameter pam =	getParameter(subscd,paratp,paracd);
			if(pam==null || valufg==null || valufg.equals(""))
				return "";
			if(valufg.equals(FG_PARAAM)){
				str = String.valueOf( pam.getParaam() );
			}else if(valufg.equals(FG_PARADT)){
				str = String.valueOf( pam.getParadt() );
			}else if(valufg.equals(FG_PARANA)){
				str = pam.getParana() ;
			}else if(valufg.equals(FG_PARACH)){
				str = pam.getParach();
			}else if(valufg.equals(FG_PARBCH)){
				str = pam.getParbch();
			}else if(valufg.equals(FG_PARCCH)){
				str = pam.getParcch();
			}else if(valufg.equals(FG_PARDCH)){
				str = pam.getPardch();
			}else if(valufg.equals(FG_PARECH)){
				str = pam.getParech();
			}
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
		
		return str;
	}
	
	
	
	/**
	 * @param key
	 * @return Parameter<br>
	 */
	public static Parameter getParameter(String key) throws BimisException
	{
		try
		{

			if (_params == null)
			{
				loadFromDb();
			}
			// The cache can still be null after loading if the query produced no result set.
			if (_params == null)
			{
				return null;
			}
			Parameter param = (Parameter) _params.get(key);
			if (null != param)
			{
				return param;
			}

			ResultSet rs = null;
			PreparedStatement ps = null;
			Connection conn = ConnectionDispenser.getConnection(null, false);
			ps = conn.prepareStatement(SQL_LoadParamFromDB);
			ps.setString(1, key);
			rs = ps.executeQuery();
			if (rs != null && rs.next())
			{
				param = setValFromRs(rs);
				_params.put(key, param);
				return param;
			}
			ps.close();
			return null;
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
	 * @param subscd
	 * @return java.util.Enumeration<br>
	 */
	public static Enumeration getParametersBySubsys(String subscd)
			throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null, false);
		try
		{
			Vector params = new Vector();
			ps = conn.prepareStatement(SQL_LoadParamFromDBBySubsys);
			ps.setString(1, subscd);
			rs = ps.executeQuery();
			if (null == rs)
			{
				rs.close();
				ps.close();
				return params.elements();
			}
			while (rs.next())
			{
				String subsyscd = rs.getString(1);
				String parameterType = rs.getString(2);
				String parameterCode = rs.getString(3);
				String key = getHashKey(subsyscd, parameterType, parameterCode);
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
				((BimisException) ex)
						.addPath("ParamMgr.getParametersBySubsys()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getParametersBySubsys()", ex);
		}

	}

	/**
	 * @param subscd
	 * @param paratp
	 * @return java.util.Enumeration<br>
	 */
	public static Enumeration getParametersByType(String subscd, String paratp)
			throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null, false);
		try
		{
			Vector params = new Vector();
			ps = conn.prepareStatement(SQL_LoadParamFromDBByType);
			ps.setString(1, subscd);
			ps.setString(2, paratp);
			rs = ps.executeQuery();
			if (null == rs)
			{
				rs.close();
				ps.close();
				return params.elements();
			}
			while (rs.next())
			{
				String subsyscd = rs.getString(1);
				String parameterType = rs.getString(2);
				String parameterCode = rs.getString(3);
				String key = getHashKey(subsyscd, parameterType, parameterCode);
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
	}

	/**
	 * The query runs as given, with no bound parameters. Its first three columns must be the
	 * subsystem code, type and code, in that order, because each row is turned into a key by
	 * position.
	 */
	public static Enumeration getParametersBySQL(String sql) throws BimisException
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null, false);
		try
		{
			Vector params = new Vector();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (null == rs)
			{
				rs.close();
				ps.close();
				return params.elements();
			}
			while (rs.next())
			{
				String subsyscd = rs.getString(1);
				String parameterType = rs.getString(2);
				String parameterCode = rs.getString(3);
				String key = getHashKey(subsyscd, parameterType, parameterCode);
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

	}

	/**
	 * @param rs
	 * @return Parameter<br>
	 */
	private static Parameter setValFromRs(ResultSet rs) throws BimisException
	{
		try
		{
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
			Parameter para = new Parameter(subscd, paratp, paracd, parana,
					paraam, paradt, parach, parbch, parcch, pardch, parech);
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
	 * @param subscd
	 * @param paratp
	 * @param paracd
	 * @return String<br>
	 */
	public static String getHashKey(String subscd, String paratp, String paracd)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(subscd).append("_").append(paratp).append("_")
				.append(paracd);
		return buf.toString();
	}

	/**
	 * @param subsysCode
	 * @param type
	 * @return String<br>
	 */
	public static String getHTMLOptionByType(String subsysCode, String type)
			throws BimisException
	{
		return getHTMLOptionByType(subsysCode, type, null, false);
	}

	/**
	 * Builds HTML option tags for every parameter of one type, with the code as the value and the
	 * name as the text. Entries whose code is blank after trimming are skipped unless showSubj is
	 * true. For code "1", name "Male" and selectedCode "1", the output is: <option value="1"
	 * selected>Male</option>.
	 */
	public static String getHTMLOptionByType(String subsysCode, String type,
			String selectedCode, boolean showSubj) throws BimisException
	{
		try
		{
			Enumeration keys = getParametersByType(subsysCode, type);
			StringBuffer opt = new StringBuffer();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				Parameter para = getParameter(key);
				if (para == null)
				{
					continue;
				}
				if (!showSubj && para.getParacd().trim().length() == 0)
				{
					continue;
				}
				opt.append("<option value=\"").append(para.getParacd())
						.append("\" ");
				if (selectedCode != null && selectedCode.equals(para.getParacd()))
				{
					opt.append(" selected");
				}
				opt.append(">").append(para.getParana()).append("</option>\n");
			}
			return opt.toString();
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex)
						.addPath("ParamMgr.getHTMLOptionByType()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.getHTMLOptionByType()", ex);
		}

	}

	/**
	 * 
	 * @param path
	 *            xml path
	 * @throws BimisException
	 */

	public static void loadFromFile(String path) throws BimisException
	{
		try
		{
			Document doc = null;
			doc = JDomUtil.getDocumentByFile(path);
			Element root = doc.getRootElement();
			List nodes = root.getChildren();
			for (int i = 0; i < nodes.size(); i++)
			{
				Content cont = (Content) nodes.get(i);
				if (Element.class.isAssignableFrom(cont.getClass()))
				{
					Element ele = (Element) cont;
					String subsysCode = ele.getName();
					String paramType = ele.getAttributeValue("type");
					String paramCode = ele.getAttributeValue("code");
					String paramName = ele.getAttributeValue("name");
					// A missing or non-numeric amount leaves 0, which matches how saveToXmlFile
					// omits zero amounts.
					double paramAmount = 0;
					try
					{
						paramAmount = Double.parseDouble(ele
								.getAttributeValue("amount"));
					}
					catch (Exception ex)
					{
						// not an amount parameter
					}
					Date paramDate = DatetimeUtil.changeToDate(ele
							.getAttributeValue("date"), "yyyyMMdd HH:mm:ss");
					String parachara = ele.getAttributeValue("parach");
					String paracharb = ele.getAttributeValue("parbch");
					String paracharc = ele.getAttributeValue("parcch");
					String parachard = ele.getAttributeValue("pardch");
					String parachare = ele.getAttributeValue("parech");
					Parameter para = new Parameter(subsysCode,
							paramType,
							paramCode,
							paramName,
							paramAmount,
							paramDate,
							parachara,
							paracharb,
							paracharc,
							parachard,
							parachare);
					// Deleting first and then inserting acts as an upsert: an existing row with
					// the same key is replaced, and a new row is simply inserted.
					delParameter(para);
					addParameter(para);
				}
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.loadFromFile()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.loadFromFile()", ex);
		}

	}

	/**
	 * Writes one element per parameter under a "parameters" root. A blank subsysCode exports every
	 * subsystem. Zero amounts, null dates and null or empty strings are left out, so importing the
	 * file again yields 0 and null for them.
	 */
	public static void saveToXmlFile(String subsysCode, String path)
			throws BimisException
	{
		try
		{
			// drop the cache so parameters are read fresh from the database
			_params = null;
			Document doc = new Document();
			Element root = new Element("parameters");
			doc.addContent(root);
			// A subsystem code that is empty after trimming selects every row through the
			// unfiltered query.
			Enumeration params = null;
			if(subsysCode.trim().length()==0)
				params = getParametersBySQL("select subscd,paratp,paracd from pcmc_knp_para");
			else 
				params = getParametersBySubsys(subsysCode);
			
			Parameter param = null;
			while (params.hasMoreElements())
			{
				String key = (String) params.nextElement();
				param = getParameter(key);
				if(param!=null)
				{
					Element pe = new Element(param.getSubscd());
					pe.setAttribute("type", param.getParatp());
					pe.setAttribute("code", param.getParacd());
					pe.setAttribute("name", param.getParana());
					if (param.getParaam() != 0)
						pe.setAttribute("amount", String.valueOf(param
								.getParaam()));
					if (param.getParadt() != null)
						pe.setAttribute("date", DatetimeUtil.formatDate(param
								.getParadt(), "yyyyMMdd HH:mm:ss"));
					if (param.getParach() != null && param.getParach().length() > 0)
						pe.setAttribute("parach", param.getParach());
					if (param.getParbch() != null && param.getParbch().length() > 0)
						pe.setAttribute("parbch", param.getParbch());
					if (param.getParcch() != null && param.getParcch().length() > 0)
						pe.setAttribute("parcch", param.getParcch());
					if (param.getPardch() != null && param.getPardch().length() > 0)
						pe.setAttribute("pardch", param.getPardch());
					if (param.getParech() != null && param.getParech().length() > 0)
						pe.setAttribute("parech", param.getParech());
					root.addContent(pe);
				}
			}
			File file = new File(path);
			if (!file.exists())
			{
				file.createNewFile();
			}
			// The XML is serialized and then encoded with the same gb2312 charset, so the bytes
			// match the encoding the XML declares. The stream opens with append false, so an
			// existing file is overwritten.
			String docStr = JDomUtil.toXML(doc, "gb2312", true);
			FileOutputStream fo = new FileOutputStream(file, false);
			fo.write(docStr.getBytes("gb2312"));
			fo.flush();
			fo.close();

		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("ParamMgr.saveToXmlFile()");
				throw (BimisException) ex;
			}
			throw new BimisException("ParamMgr.saveToXmlFile()", ex);
		}
	}

}
