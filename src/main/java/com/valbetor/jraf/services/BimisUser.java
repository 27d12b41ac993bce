/*
 * Represents a user whose lookups and password checks go to a separate "check" user store, while
 * writes are fanned out to every enabled, sync-flagged store whose user class implements
 * SyncAbleUser. Instance methods copy this object's fields into a check-store User, let it load or
 * verify, then copy the results back. The static lookups reuse the current root JrafSession, or
 * open one and close it in finally only when they opened it. It also converts between email
 * address lists and user names using the mail server name from MailConf, and keeps free-form
 * attributes per instance.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.MailConf;
import com.valbetor.jraf.conf.bimis.UserConf;
import com.valbetor.jraf.conf.bimis.UsersConf;
import com.valbetor.jraf.util.Log;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * <p>User operation</p>
 */
public class BimisUser extends User implements Serializable {
	private static final long serialVersionUID = -6586882567445981595L;
	
	/**
	 * Shared by all instances; only update and chkActionPerm write to it.
	 */
	static private Log log = new Log(BimisUser.class.getName());
	
	/**
	 * Serialized with the user, so every stored value must itself be Serializable for
	 * serialization to succeed; HashMap accepts null names and values.
	 */
	private Map <String, Object> attributes = new HashMap<String, Object>();
	
	/**
	 * Returns null when UserFactory supplies no check user. Otherwise it copies this user's
	 * current fields (code, corpcode, id) into that user so the check store can use them as lookup
	 * keys. A BimisException keeps its identity with this method added to its path, and any other
	 * exception is wrapped.
	 */
	private User getCheckUser() throws BimisException{
		try {
			User checkUser = UserFactory.getChkUser();
			if(checkUser == null)
				return null;
			checkUser.copyInfo(this);
			return checkUser;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getCheckUser()");
				throw (BimisException) ex;
			}
			throw new BimisException("BimisUser.getCheckUser()", ex);
		}
	}
	
	public Object getAttribute(String name){
		return attributes.get(name);
	}
	
	public void setAttribute(String name, Object value){
		attributes.put(name, value);
	}
	
	/**
	 * Returns the live key view, so removing a name from it also removes that attribute.
	 */
	public Set<String>  getAttributeNames(){
		return attributes.keySet();
	}
	
	@Override
	public void setPlainPassword(String newPlainPassword) throws BimisException {
		// Only held in memory on this object; nothing is persisted or hashed here.
		this.plainPassword = newPlainPassword;
	}
	
	@Override
	public boolean verifyPassword(String inputPWD) {
		try{
			User chkUser = this.getCheckUser();
			if(chkUser == null)
				return false;
			chkUser.loadInfo();
			boolean valid = chkUser.verifyPassword(inputPWD);
			if(valid)
				this.setPlainPassword(inputPWD);
			return valid;
		}catch(BimisException ex){
			return false;
	    }
	}
	
	/**
	 * 使用校验用户库进行密码校验
	 */
	public  static BimisUser getAndVerifyPassword(String userCode, String inputPWD, String corpcode)  throws BimisException{
		// The order of checks fixes the error code: 0000 when no check store is set, 0001 when not
		// found, 0002 when the disable flag is "1", 9999 for a wrong password. A locked user with
		// the correct password therefore still gets 0002.
		boolean isNewSession = false;
		JrafSession session = null;
		try {
			// A caller's existing root session is reused; a session is opened only when none
			// exists, and isNewSession records who must close it.
			session = JrafSession.getCurrentRootSession();
			if (session == null) {
				isNewSession = true;
				session = JrafSessionFactory.getInstance().openSession();
			}
			
			BimisUser bu = new BimisUser();  
			bu.setUserCode(userCode);
			bu.setCorpcode(corpcode);
			User chkUser = bu.getCheckUser();
			if(chkUser == null)
				throw new BimisException("0000","用户服务设置错，请联系系统管理员!");
			if (!chkUser.loadInfo())
				throw new BimisException("0001","用户不存在");		
			if("1".equals(chkUser.getDisable()))
				throw new BimisException("0002","用户已经被锁定，请联系管理员解锁!");
			if (!chkUser.verifyPassword(inputPWD))
				throw new BimisException("9999","密码错误!");
			
			// Copying back makes the returned object carry the data loaded from the check store,
			// not just the code and corpcode set above.
			bu.copyInfo(chkUser);
			bu.setPlainPassword(inputPWD);
			return bu;
		}  catch (BimisException ex) {
			throw (BimisException) ex;
		}  finally {
			// Closes only a session this call opened, leaving a caller's root session open.
			if (isNewSession && session != null) {
				session.close();
			}
		}
	}
		
	@Override
	public String getPlainPassword() throws BimisException {
		return this.plainPassword;
	}

	public String getMailAddress() throws BimisException{
		try{
			// Built from the user code, not the user name. For example, code "abc" and server name
			// "host" give "abc@host".
			return this.getUserCode() +"@"+ MailConf.getInstance().getServername();
		}catch(Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getMailAddress()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "取用户email地址出错!","BimisUser.getMailAddress()>", ex);
		}
	}
	
	/*
	 * 取用户信息
	 */
	public static BimisUser getInfo(int userID)  throws BimisException{
		try {
			// Boxes the int and delegates to the Long overload, which does the session handling.
			return getInfo(new Long(userID));
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getInfo()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "取用户信息出错!","BimisUser.getInfo()>", ex);
		}
	}
	
	/**
	 * 取用户信息
	 */
	public  static BimisUser getInfo(Long userID)  throws BimisException{
		boolean isNewSession = false;
		JrafSession session = null;
		
		try {
			session = JrafSession.getCurrentRootSession();
			if (session == null) {
				isNewSession = true;
				session = JrafSessionFactory.getInstance().openSession();
			}
						
			BimisUser bu = new BimisUser();
			// Narrows to int for the user id. A null userID throws NullPointerException inside the
			// try, and it is wrapped as error 0000.
			bu.setUserID(userID.intValue());
			// Lookup goes through the overridden loadInfo, so data comes from the check store. A
			// missing user yields null instead of an exception.
			if (!bu.loadInfo())
				return null;
			return bu;
		}  catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getInfo()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "取用户信息出错!","BimisUser.getInfo()>", ex);
		}  finally {
			if (isNewSession && session != null) {
				session.close();
			}
		}
	}
		
	public static BimisUser getInfoforCode(String userCode)  throws BimisException{
		boolean isNewSession = false;
		JrafSession session = null;
		
		try {
			session = JrafSession.getCurrentRootSession();
			if (session == null) {
				isNewSession = true;
				session = JrafSessionFactory.getInstance().openSession();
			}
						
			BimisUser user = new BimisUser();
			user.setUserCode(userCode);
			if (!user.loadInfo())
				return null;
			return user;
		}  catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getInfoforCode()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "取用户信息出错!","BimisUser.getInfoforCode()>", ex);
		}  finally {
			if (isNewSession && session != null) {
				session.close();
			}
		}
	}
	
	/**
	 * Same as the single-argument form, but the corpcode is also copied into the check user as a
	 * lookup key.
	 */
	public static BimisUser getInfoforCode(String userCode,String corpcode)  throws BimisException{
		boolean isNewSession = false;
		JrafSession session = null;
		
		try {
			session = JrafSession.getCurrentRootSession();
			if (session == null) {
				isNewSession = true;
				session = JrafSessionFactory.getInstance().openSession();
			}
						
			BimisUser user = new BimisUser();
			user.setUserCode(userCode);
			user.setCorpcode(corpcode);
			if (!user.loadInfo())
				return null;
			return user;
		}  catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getInfoforCode()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "取用户信息出错!","BimisUser.getInfoforCode()>", ex);
		}  finally {
			if (isNewSession && session != null) {
				session.close();
			}
		}
	}
	/**
	 * 根据用户名取用户
	 */
	public static BimisUser getInfoforName(String username)  throws BimisException{
		boolean isNewSession = false;
		JrafSession rootsession = null;
		
		try {
			rootsession = JrafSession.getCurrentRootSession();
			if (rootsession == null) {
				isNewSession = true;
				rootsession = JrafSessionFactory.getInstance().openSession();
			}
						
			BimisUser user = new BimisUser();
			user.setUserName(username);
			if (!user.loadInfo())
				return null;
			return user;
		}  catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.getInfoforName()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "取用户信息出错!","BimisUser.getInfoforName()>", ex);
		}  finally {
			if (isNewSession && rootsession != null) {
				rootsession.close();
			}
		}
	}
	
	/*
	 * 同步更新用户信息到其他用户库
	 */
	public  static boolean update(BimisUser user) throws BimisException{
		try {
			// The local store is written first and must have a SyncAbleUser class; otherwise the
			// cast throws ClassCastException, which is wrapped as 0000.
			String lcalName = UsersConf.getInstance().getLocal();
			User usr = UserFactory.getLocalUser();
			usr.copyInfo(user);
			SyncAbleUser syncUsr = (SyncAbleUser) usr;
			syncUsr.update();
			// Writes the id the local store reports back into the caller's object, so each later
			// store receives the same id through copyInfo.
			user.setUserID(usr.getUserID());
			Enumeration users = UsersConf.getInstance().getAllUserConf();
			while ( users.hasMoreElements())
			{
				UserConf conf = (UserConf)users.nextElement();
				// Stores that are disabled or not marked for sync are skipped, and so is the local
				// store, which was already updated. If a later store throws, the stores written
				// before it stay changed.
				if(!conf.isEnable() || !conf.isSync())
					continue;
				if(conf.getName().equals(lcalName))
					continue;
				log.logDebug("(SyncAbleUser) user.loadUser[" + conf.getName() + "]");
				usr = UserFactory.getUser(conf.getName());
				// A store whose user class is not SyncAbleUser is skipped silently rather than
				// failing.
				if( ! SyncAbleUser.class.isAssignableFrom(usr.getClass()))
					continue;
				usr.copyInfo(user);
				syncUsr =(SyncAbleUser) usr;
				syncUsr.update();
			}
			return true;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimiUser.update()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "修改用户信息出错!","BimiUser.update()", ex);
		}
	}
	
	/*
	 * 同步增加用户信息到其他用户库
	 */
	public static boolean add(BimisUser user) throws BimisException{
		try{
			String lcalName = UsersConf.getInstance().getLocal();
			User usr = UserFactory.getLocalUser();
			usr.copyInfo(user);
			SyncAbleUser syncUsr = (SyncAbleUser) usr;
			syncUsr.add();
			// After add, the local store's id is propagated the same way as in update, so every
			// store gets that id.
			user.setUserID(usr.getUserID());
			Enumeration users = UsersConf.getInstance().getAllUserConf();
			while ( users.hasMoreElements())
			{
				UserConf conf = (UserConf)users.nextElement();
				if(!conf.isEnable() || !conf.isSync())
					continue;
				if(conf.getName().equals(lcalName))
					continue;
				usr = UserFactory.getUser(conf.getName());
				if( ! SyncAbleUser.class.isAssignableFrom(usr.getClass()))
					continue;
				usr.copyInfo(user);
				syncUsr =(SyncAbleUser) usr;
				syncUsr.add();
			}
		return true;
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.add()");
				throw (BimisException) ex;
			}
			throw new BimisException("PBimisUser.add()", ex);
		}
	}
	
	/*
	 * 从所有同步用户库中删除用户信息
	 */
	public static void delete(int userID) throws BimisException{
		// The full record is loaded first so each store's delete receives all fields, not just the
		// id.
		BimisUser bu = BimisUser.getInfo(userID);
		if(bu == null)
			throw new BimisException("0001", "要删除的用户不存在");
		delete(bu);
	}
	
	public static void delete(BimisUser bu) throws BimisException {
		try{	
			Enumeration users = UsersConf.getInstance().getAllUserConf();
			while ( users.hasMoreElements())
			{
				// Unlike add and update, the local store is not skipped here, so it is deleted
				// like any other enabled sync store.
				UserConf conf = (UserConf)users.nextElement();
				if(!conf.isEnable() || !conf.isSync())
					continue;
				
				User usr = UserFactory.getUser(conf.getName());
				if( ! SyncAbleUser.class.isAssignableFrom(usr.getClass()))
					continue;
				usr.copyInfo(bu);
				SyncAbleUser syncUsr =(SyncAbleUser) usr;
				syncUsr.delete();
			}
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimisUser.delete()");
				throw (BimisException) ex;
			}
			throw new BimisException("PBimisUser.delete()", ex);
		}
	}
	
	/**
	 * 将email地址列表转换为用户名列表
	 * 
	 * @param addresslist
	 *            email地址列表
	 * @return 用户名列表
	 * @throws BimisException
	 */
	public static String convertAddresstoUsersName(String addresslist)
			throws BimisException {
		// Invalid addresses and addresses on other servers are kept as written. An address on the
		// configured mail server is replaced by the user's name when its local part matches a user
		// code. For example, "abc@host, x@other" gives "Name,x@other".
		StringBuffer namelist = new StringBuffer();
		try {
			InternetAddress[] ads = InternetAddress
					.parse(addresslist, true);
			for (int i = 0; i < ads.length; i++) {
				// 检查地址是否非法
				try {
					ads[i].validate();
				} catch (AddressException ex) {
					namelist = namelist.append(ads[i].toString())
							.append(",");
					continue;
				}
				// 检查是否在系统中
				String tmp = ads[i].getAddress();
				// Splits on "@": sar[0] is the local part, used as the user code, and sar[1] is
				// the domain compared with the server name.
				String[] sar = tmp.split("@");
				String srv = sar[1];
				if (!srv.equals(MailConf
						.getInstance().getServername())) {
					namelist = namelist.append(ads[i].toString())
							.append(",");
				} else {
					BimisUser user = BimisUser.getInfoforCode(sar[0]);
					if (user == null)
						namelist = namelist.append(ads[i]
								.toString()).append(",");
					else
						namelist = namelist.append(user.getUserName())
								.append(",");
				}
			}
			// Removes the trailing comma that every appended entry leaves.
			if (namelist.length() > 1)
				namelist.deleteCharAt(namelist.length() - 1);
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex)
						.addPath("Helper.getUserNameForAddress()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "根据email地址取用户名出错!",
					"Helper.getUserNameForAddress()", ex);
		}
		return namelist.toString();
	}
	
	/**
	 * 将用户名列表转换为email地址列表
	 * 
	 * @param addresslist
	 *            用户名列表
	 * @return email地址列表
	 * @throws BimisException
	 */
	public static String convertUsersNametoAddress(String addresslist)
			throws BimisException
	{
		StringBuffer namelist = new StringBuffer();
		String tmpName="";
		try {
			// Null or blank input returns null, not an empty string.
			if(addresslist == null ||"".equals(addresslist.trim()))
				return null;
			InternetAddress[] ads = InternetAddress
					.parse(addresslist, true);
			for (int i = 0; i < ads.length; i++)
			{
				// 检查地址是否合法
				try
				{
					ads[i].validate();
				} // 地址非法
				catch (AddressException ex)
				{	
					// An entry that fails validation is treated as a user name. From text
					// containing "/cert", everything from the first "/" is dropped, so "abc/cert"
					// looks up "abc".
					tmpName=ads[i].toString();
					String getName=tmpName;
					if(getName.indexOf("/cert")!=-1){
						getName = getName.substring(0,getName.indexOf("/"));
					}
					BimisUser user = BimisUser.getInfoforName(getName);
					// Error 1000 rejects the whole list when one name matches no user; no partial
					// result is returned.
					if(user ==null)
						throw new BimisException("1000", "邮件地址非法:"+ads[i].toString(),"BimisUser.convertUsersNametoAddress()");
					else{
						// Produces "\"Name\" <code@server>," using getMailAddress, so the address
						// comes from the user code.
						namelist = namelist.append("\"")
								.append(user.getUserName())
								.append("\"").append(" <").append(
										user.getMailAddress()).append(">,");
						continue;
					}
				} // 地址合法
				// Valid addresses are passed through unchanged.
				namelist = namelist.append(ads[i].toString()).append(",");
			}
			if (namelist.length() > 1)
				namelist.deleteCharAt(namelist.length() - 1);

		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex)
						.addPath("BimisUser.convertUsersNametoAddress()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "根据用户名取email地址出错!",
					"BimisUser.convertUsersNametoAddress()",ex);
		}
		return namelist.toString();
	}
	
	/**
	 * 检查用户是否有该资源的操作权限
	 * @param sysName 系统名
	 * @param oprID 操作码
	 * @param action 操作动作
	 * @return true 有权限; false 无权限
	 */
	public boolean chkActionPerm(String sysName, String oprID, String action) {
		try {
			// Uses reflection to find isAutherAction(int, String, String, String) declared
			// directly on the local user's class; getDeclaredMethod does not see inherited
			// methods. It is invoked with a null target, so it must be static and return a
			// Boolean.
			User localuser = UserFactory.getLocalUser();
			Class[] types={int.class ,String.class,String.class,String.class};
			Object[] args ={new Integer(this.userID),sysName,oprID,action};
			Method methd =localuser.getClass().getDeclaredMethod("isAutherAction",types);
			Boolean ret =(Boolean)   methd.invoke(null,args);
			return (ret).booleanValue();
		} 
		catch(BimisException e){

		}
		catch (Exception e) {
			// A BimisException is dropped silently, while other failures are logged. Both paths
			// fall through to deny permission.
			log.logError(e);
		}
		return false;
	}
	
	/*
	 * 同步更新该用户信息到所有的SyncAbleUser用户库
	 */
	public void sync() throws BimisException{
		try{
			// Pushes this user to every enabled sync store except the check store. The local store
			// is included unless it is also the check store.
			String chkName = UsersConf.getInstance().getCheck();
			Enumeration users = UsersConf.getInstance().getAllUserConf();
			while ( users.hasMoreElements())
			{
				UserConf conf = (UserConf)users.nextElement();
				if(!conf.isEnable() || !conf.isSync())
					continue;
				if(conf.getName().equals(chkName))
					continue;
				User usr = UserFactory.getUser(conf.getName());
				if( ! SyncAbleUser.class.isAssignableFrom(usr.getClass()))
					continue;
				usr.copyInfo(this);
				SyncAbleUser syncUsr =(SyncAbleUser) usr;
				syncUsr.update();
			}
		} catch (Exception ex) {
			if (ex instanceof BimisException) {
				((BimisException) ex).addPath("BimiUser.sync()");
				throw (BimisException) ex;
			}
			throw new BimisException("0000", "同步用户信息出错!","BimiUser.sync()", ex);
		}
	}
	
	@Override
	public Set listAll() throws BimisException{
		// Lists through the check store, so the result reflects that store only.
		return this.getCheckUser().listAll();
	}
	
	@Override
	public boolean loadInfo() throws BimisException{		
		boolean ret = false;
		User chkUser = this.getCheckUser();
		chkUser.copyInfo(this);
		ret = chkUser.loadInfo();
		this.copyInfo(chkUser);
		return ret;
	}
	
	@Override
	 public boolean equals(Object obj) {
	  if (obj == null)
	   return false;
	  if (this == obj) //same instance
	   return true;
	  
	  if (getClass() == obj.getClass()) {
	   BimisUser that = (BimisUser) obj;
	   if ((getUserID() == that.getUserID()))
	    return true;
	  }
	  return false;
	 }

	 @Override
	 public int hashCode() {
	  return getUserID();
	 }
}
