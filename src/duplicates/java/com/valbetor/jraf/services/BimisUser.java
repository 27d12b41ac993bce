/*
 * Wraps a user record so that loading and password checks go through the check service user from
 * UserFactory, while writes are pushed to every configured user service. Instance methods copy
 * this object's fields into the check user, let it load or verify, and copy the results back.
 * Static lookups reuse the current root JrafSession, or open one and close it in finally. add and
 * update write to the local service first and take the user ID it assigns, then repeat the write
 * on each enabled, sync-flagged SyncAbleUser service other than the local one. Failures surface as
 * BimisException, with the method name added through addPath.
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
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Equality and hashing rest only on the user ID, so two instances with the same ID but different
 * codes or names compare equal.
 */
public class BimisUser extends User implements Serializable{
      private static final long serialVersionUID = -6586882567445981595L;
      private static Log log=new Log(BimisUser.class.getName());

      //取验证服务的用户对象,并复制本用户信息
      private User getCheckUser() throws BimisException {
            try {
                  // A null result means no check service is available; the callers here turn that
                  // into false, null or an error message.
                  User checkUser=UserFactory.getChkUser();
                  if(checkUser==null) return null;
                  // Copying this user's fields first gives the check user the key (code, ID or
                  // name) it needs to find the record when loadInfo runs.
                  checkUser.copyInfo(this);
                  return checkUser;
            } catch (Exception ex) {
                 // An existing BimisException only gets this method name appended to its path, so
                 // the call chain builds up on one exception; any other exception is wrapped once.
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("BimisUser.getCheckUser()");
                       throw ( (BimisException) ex);
                 }
                 throw new BimisException("BimisUser.getCheckUser()",ex);
            }
      }
      public void setPlainPassword(String newPlainPassword) throws BimisException {
           this.plainPassword = newPlainPassword  ;
      }

      /**
       * Any BimisException yields false, so "no check service", "load failed" and "wrong password"
       * cannot be told apart by the caller.
       */
      public boolean verifyPassword(String inputPWD){
            try{
                  User chkUser= getCheckUser();
                  if(chkUser==null) return false;
                  // The boolean from loadInfo is not consulted; the outcome rests only on
                  // chkUser.verifyPassword.
                  chkUser.loadInfo();//先加载用户信息
                  boolean valid=chkUser.verifyPassword(inputPWD);
                  // After a match the plaintext is kept in plainPassword so getPlainPassword can
                  // return it later.
                  if(valid){setPlainPassword(inputPWD);}
                  return valid;
            }catch (BimisException ex) {
                  return false;
            }
      }
      //判断密码验证用户
      public static BimisUser getAndVerifyPassword(
                  String userCode,
                  String inputPWD) throws
                  BimisException {
            // isNewSession records whether this call opened the session, so finally closes only a
            // session it opened and leaves a caller's root session open.
            boolean isNewSession =false;
            JrafSession session = null;
            try{
                  session =JrafSession.getCurrentRootSession();
                  if(session ==null){
                        isNewSession =true;
                        session =JrafSessionFactory.getInstance().openSession();
                  }
                  BimisUser bu=new BimisUser();
                  bu.setUserCode(userCode);
                  //先验证用户代码,密码
                  User chkUser= bu.getCheckUser();
                  // The three failures share code "0000" and differ only in message: service not
                  // configured, user not found, wrong password.
                  if(chkUser==null) throw new BimisException("0000","用户服务设置错，请联系系统管理员!");
                  if(!chkUser.loadInfo()){//载入用户信息
                        throw new BimisException("0000","用户不存在");
                  }
                  if(!chkUser.verifyPassword(inputPWD)){
                        throw new BimisException("0000","密码错!");
                  }
                  //密码验证成功 try get userinfo
                  bu.copyInfo(chkUser);
                  bu.setPlainPassword(inputPWD);
                  return bu;
            }catch(BimisException ex){
                  throw ex;
            }finally{
                  if(isNewSession && session !=null) session.close();
            }
      }

      public String getPlainPassword() throws BimisException {
          return this.plainPassword;
      }
      public String getMailAddress()throws BimisException{
            try{
                  // The address is the user code, "@", and the mail server name from MailConf. A
                  // missing MailConf or server name surfaces as a wrapped BimisException.
                  return this.getUserCode()+"@"+
                        MailConf.getInstance().getServername();
            }catch(Exception ex){
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("BimisUser.getMailAddress()");
                       throw ( (BimisException) ex);
                  }
                  throw new BimisException("0000","取用户email地址出错!","BimisUser.getMailAddress()>",ex);
            }
     }
      //根据用户ID取用户信息
      public static BimisUser getInfo(int userID)throws BimisException{
            try{
                  // The int is boxed and unboxed again in the Long overload, so both overloads
                  // share one lookup path and one session handling.
                  return getInfo(new Long(userID));
            }catch(Exception ex){
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("BimisUser.getInfo()");
                       throw ( (BimisException) ex);
                 }
                 throw new BimisException("0000","取用户信息出错!","BimisUser.getInfo()>",ex);
           }
      }
      //根据用户ID取用户信息
      public static BimisUser getInfo(Long userID)throws BimisException{
            boolean isNewSession =false;
            JrafSession session=null;
            try{
                  session =JrafSession.getCurrentRootSession();
                  if(session ==null){
                        isNewSession =true;
                        session =JrafSessionFactory.getInstance().openSession();
                  }
                  BimisUser bu=new BimisUser();
                  // A null userID throws NullPointerException here, which the catch below wraps as
                  // "0000".
                  bu.setUserID(userID.intValue());
                  // This is BimisUser.loadInfo, which goes through the check service; a record
                  // that is not found gives null rather than an exception.
                  if(!bu.loadInfo()){//载入用户信息
                        return null;
                  }
                  return bu;
            }catch(Exception ex){
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("BimisUser.getInfo()");
                       throw ( (BimisException) ex);
                  }
                 throw new BimisException("0000","取用户信息出错!","BimisUser.getInfo()>",ex);
            }finally{
                 if(isNewSession && session !=null) session.close();
            }
      }
      public static BimisUser getInfoforCode(String userCode) throws BimisException{
             boolean isNewSession =false;
             JrafSession session=null;
             try{
                   session =JrafSession.getCurrentRootSession();
                   if(session ==null){
                         isNewSession =true;
                         session =JrafSessionFactory.getInstance().openSession();
                   }
                   BimisUser user=new BimisUser();
                   // The user code is the only key set; loadInfo on the check service is expected
                   // to find the record by it.
                   user.setUserCode(userCode);
                   if(!user.loadInfo()){//载入用户信息
                         return null;
                   }
                   return user;
             }catch(Exception ex){
                  if(ex instanceof BimisException){
                        ( (BimisException) ex).addPath("BimisUser.getInfoforCode()");
                        throw ( (BimisException) ex);
                  }
                  throw new BimisException("0000",
                        "取用户信息出错!",
                        "BimisUser.getInfoforCode()>",
                        ex);
             }finally{
                  if(isNewSession && session !=null) session.close();
             }
      }
      public static BimisUser getInfoforName(String username)throws BimisException{
            boolean isNewSession =false;
            JrafSession rootsession=null;
            try{
                  rootsession=JrafSession.getCurrentRootSession();
                  if(rootsession==null){
                        isNewSession=true;
                        rootsession=JrafSessionFactory.getInstance().openSession();
                  }
                  BimisUser user=new BimisUser();
                  // The same lookup as getInfoforCode, keyed by user name instead;
                  // convertUsersNametoAddress relies on it to resolve bare names.
                  user.setUserName(username);
                  if(!user.loadInfo()){//载入用户信息
                        return null;
                  }
                  return user;
            }catch(Exception ex){
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("BimisUser.getInfoforName()");
                       throw ( (BimisException) ex);
                 }
                 throw new BimisException("0000","取用户信息出错!","BimisUser.getInfoforName()>",ex);
            }finally{
                 if(isNewSession && rootsession !=null) rootsession.close();
            }
     }

      //在所有enable,并且同步的服务上的update,user oject
      public static boolean update(BimisUser user) throws BimisException {
            try{
                  // The local service's name is kept so the loop below skips it, since it was
                  // already written above.
                  String lcalName=UsersConf.getInstance().getLocal();
                  User usr=UserFactory.getLocalUser();
                  usr.copyInfo(user);
                  // This cast is unchecked: a local user class that is not SyncAbleUser throws
                  // ClassCastException, which is wrapped as "0000".
                  SyncAbleUser syncUsr = (SyncAbleUser)usr;
                  syncUsr.update();
                  // The ID from the local service is copied back into the caller's object, so the
                  // copies sent to other services carry it.
                  user.setUserID(usr.getUserID());
                  //在所有服务器上update
                  Enumeration users = UsersConf.getInstance().getAllUserConf();
                  while (users.hasMoreElements()) {
                        UserConf conf = (UserConf) users.nextElement();
                        // A service is written only if it is enabled, marked sync and not the
                        // local one.
                        if(!conf.isEnable() ||!conf.isSync() ||conf.getName().equals(lcalName)) continue;
                        System.out.println("(SyncAbleUser) user.loadUser["+conf.getName()+"]");
                        usr=UserFactory.getUser(conf.getName());
                        // Services whose user class does not implement SyncAbleUser are skipped
                        // without error. Services written before a failure keep their changes;
                        // nothing is undone here.
                        if(SyncAbleUser.class.isAssignableFrom(usr.getClass())){
                              usr.copyInfo(user);
                              syncUsr=(SyncAbleUser)usr;
                              syncUsr.update();
                        }
                  }
                  // The result is always true; every failure comes out as an exception instead.
                  return true;
            }catch(Exception ex){
                  if(ex instanceof BimisException){
                        ( (BimisException) ex).addPath("BimiUser.update()");
                        throw ( (BimisException) ex);
                  }
                  throw new BimisException("0000","修改用户信息出错!","BimiUser.update()",ex);
           }
      }
      /**
       * Same sequence as update, using add: the local service creates the record and assigns the
       * ID, which then goes with the copies to the other sync services.
       */
      public static boolean add(BimisUser user) throws BimisException {
            try{
                  String lcalName=UsersConf.getInstance().getLocal();
                  User usr=UserFactory.getLocalUser();
                  usr.copyInfo(user);
                  SyncAbleUser syncUsr = (SyncAbleUser)usr;
                  syncUsr.add();
                  user.setUserID(usr.getUserID());
                  //在所有服务器上add
                  Enumeration users = UsersConf.getInstance().getAllUserConf();
                  while (users.hasMoreElements()) {
                        UserConf conf = (UserConf) users.nextElement();
                        if(!conf.isEnable() ||!conf.isSync() ||conf.getName().equals(lcalName)) continue;
                        usr=UserFactory.getUser(conf.getName());
                        if(SyncAbleUser.class.isAssignableFrom(usr.getClass())){
                              usr.copyInfo(user);
                              syncUsr=(SyncAbleUser)usr;
                              syncUsr.add();
                        }
                  }
                  return true;
            }catch(Exception ex){
                  if(ex instanceof BimisException){
                        ( (BimisException) ex).addPath("BimisUser.add()");
                        throw ( (BimisException) ex);
                  }
                  throw new BimisException("PBimisUser.add()",ex);
            }
     }


      public static void delete(int userID)throws BimisException{
            BimisUser bu = getInfo(userID);
            // Code "0001" marks a missing user, distinct from the "0000" used for other failures.
            if(bu==null) throw new BimisException("0001","要删除的用户不存在");
            delete(bu);
      }
      /**
       * Unlike add and update, this loop does not skip the local service, so the record is deleted
       * from every enabled, sync-flagged SyncAbleUser service, the local one included.
       */
      public static void delete(BimisUser bu)throws BimisException{
            try{
                  //在所有服务器上delete
                  Enumeration users = UsersConf.getInstance().getAllUserConf();
                  while (users.hasMoreElements()) {
                        UserConf conf = (UserConf) users.nextElement();
                        if(!conf.isEnable() ||!conf.isSync()) continue;
                        User usr=UserFactory.getUser(conf.getName());
                        if(SyncAbleUser.class.isAssignableFrom(usr.getClass())){
                              usr.copyInfo(bu);
                              SyncAbleUser syncUsr=(SyncAbleUser)usr;
                              syncUsr.delete();
                        }
                  }
            }catch(Exception ex){
                  if(ex instanceof BimisException){
                        ( (BimisException) ex).addPath("BimisUser.delete()");
                        throw ( (BimisException) ex);
                  }
                  throw new BimisException("PBimisUser.delete()",ex);
            }
     }
      //根据email地址转用户名;
      public static String convertAddresstoUsersName(String addresslist)throws BimisException{
           String tmp;
           StringBuffer namelist=new StringBuffer();
           try{
                 InternetAddress[] ads = InternetAddress.parse(addresslist, true);
                 for(int i=0;i<ads.length;i++){
                       try{
                             ads[i].validate();
                       }catch(AddressException ex){//非法地址
                             namelist=namelist.append(ads[i].toString()).append(",");
                             continue;
                       }
                       //本域内,判断
                       tmp=ads[i].getAddress();
                       String[] sar=tmp.split("@");
                       String srv=sar[1];
                       if(!srv.equals(MailConf.getInstance().getServername())) {//非本域地址,原样返回
                             namelist=namelist.append(ads[i].toString()).append(",");
                       }else{
                             BimisUser user=getInfoforCode(sar[0]);
                             // An address on the local domain with no matching user code stays as
                             // written rather than causing an error.
                             if(user==null) {//取用户失败,返回Email地址
                                   namelist=namelist.append(ads[i].toString()).append(",");
                             }else{
                                   namelist=namelist.append(user.getUserName()).append(",");
                             }
                       }
                 }
                 // Removes the trailing comma left by the loop; an empty list gives "".
                 if(namelist.length() >1) namelist.deleteCharAt(namelist.length()-1);
                 return namelist.toString();
           }catch(Exception ex){
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("Helper.getUserNameForAddress()");
                       throw ( (BimisException) ex);
                 }
                 throw new BimisException("0000","根据email地址取用户名出错!","Helper.getUserNameForAddress()",ex);
           }
      }


      //根据用户名转email地址;
      public static String convertUsersNametoAddress(String addresslist)throws BimisException{
           StringBuffer namelist=new StringBuffer();
           String      tmpName="";
           try{
                 if(addresslist==null||"".equals(addresslist.trim())) return null;
                 InternetAddress[] ads =InternetAddress.parse(addresslist,true);
                 for(int i=0;i<ads.length;i++){
                       try{
                             ads[i].validate();
                       }catch(AddressException ex){//非法地址,按用户名处理
                             tmpName=ads[i].toString();
                             // A name containing "/cert" is cut to the text before the first "/",
                             // so only the plain user name is looked up.
                             if(tmpName.indexOf("/cert")!=-1){
                                   tmpName=tmpName.substring(0,tmpName.indexOf("/"));
                             }
                             BimisUser user=getInfoforName(tmpName);
                             if(user==null) {
                                   // An unknown name aborts the whole conversion with code "1000"
                                   // instead of being kept, unlike convertAddresstoUsersName.
                                   throw new BimisException("1000","邮件地址非法:"+ads[i].toString(),"BimisUser.convertUsersNametoAddress()");
                             }
                             namelist=namelist.append("\"")
                                   .append(user.getUserName())
                                   .append("\"")
                                   .append(" <")
                                   .append(user.getMailAddress())
                                   .append(">,");
                             continue;
                       }
                       namelist=namelist.append(ads[i].toString()).append(",");
                 }
                 if(namelist.length() >1) namelist.deleteCharAt(namelist.length()-1);
                 return namelist.toString();
           }catch(Exception ex){
                 if(ex instanceof BimisException){
                       ( (BimisException) ex).addPath("BimisUser.convertUsersNametoAddress()");
                       throw ( (BimisException) ex);
                 }
                 throw new BimisException("0000","根据用户名取email地址出错!","BimisUser.convertUsersNametoAddress()",ex);
           }
     }

      /**
       * Looks up, by reflection on the local user's class, a method isAutherAction(int, String,
       * String, String) declared there and calls it with this user's ID. The call passes null as
       * the target, so it only works for a static method. Every failure gives false; only failures
       * other than BimisException are logged.
       */
      public boolean chkActionPerm(String sysName,String oprID,String action){
            try {
                  User localuser = UserFactory.getLocalUser();
                  Class[] types=new Class[]{int.class,String.class,String.class,String.class};
                  Object[] args=new Object[]{new Integer(this.userID),sysName,oprID,action};
                  Method methd =localuser.getClass().getDeclaredMethod("isAutherAction",types);
                  Boolean ret=(Boolean)methd.invoke(null,args);
                  return ret.booleanValue();
            }catch(BimisException ne){
                  return false;
            } catch (Exception ex) {
                  log.logError(ex);
                  return false;
            }
      }
      //将userinfo 同步化
      public void sync()throws BimisException{
            try{
                  //取出验证服务
                  String chkName=UsersConf.getInstance().getCheck();
                  //在所有服务器上update
                  Enumeration users = UsersConf.getInstance().getAllUserConf();
                  while (users.hasMoreElements()) {
                        UserConf conf = (UserConf) users.nextElement();
                        if(!conf.isEnable() ||!conf.isSync() ||conf.getName().equals(chkName)) continue;
                        User usr=UserFactory.getUser(conf.getName());
                        if(SyncAbleUser.class.isAssignableFrom(usr.getClass())){
                              usr.copyInfo(this);
                              SyncAbleUser syncUsr=(SyncAbleUser)usr;
                              syncUsr.update();
                        }
                  }
            }catch(Exception ex){
                  if(ex instanceof BimisException){
                        ( (BimisException) ex).addPath("BimiUser.sync()");
                        throw ( (BimisException) ex);
                  }
                  throw new BimisException("0000","同步用户信息出错!","BimiUser.sync()",ex);
           }
      }
      public Set listAll()throws BimisException{
            // If there is no check service, getCheckUser returns null and this call throws
            // NullPointerException.
            return getCheckUser().listAll();
      }
      /**
       * Copies fields both ways: the check user gets this user's keys, loads, and its loaded data
       * is copied back into this object. The boolean says whether the record was found.
       */
      public boolean loadInfo()throws BimisException{
            boolean ret =false;
            User chkUser=getCheckUser();
            chkUser.copyInfo(this);
            ret=chkUser.loadInfo();
            this.copyInfo(chkUser);
            return ret;
      }
      /// <summary>
      /// 重写 Equals方法
      /// </summary>
      public boolean equals(Object obj){
            if ( null == obj ) return false;
            if ( this == obj ) return true;
            if ( !( obj instanceof BimisUser ) ) return false;
            BimisUser that = (BimisUser) obj;
            //用主键验证是否相等
            if( this.getUserID() == that.getUserID() ) return true;
            return false;
      }

      /// <summary>
      /// 重写 GetHashCode 方法
      /// </summary>
      public int hashCode(){
            // Returns the user ID itself, in line with equals, which compares only IDs.
            return this.getUserID();
      }

}
