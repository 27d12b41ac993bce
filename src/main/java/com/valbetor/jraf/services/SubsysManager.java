package com.valbetor.jraf.services;

import com.valbetor.jraf.conf.bimis.SubsysConf;
import com.valbetor.jraf.mailclient.Helper;
import com.valbetor.jraf.security.UserAuthenticator;
import com.valbetor.jraf.util.Log;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs a user into a subsystem by posting credentials to the subsystem's logon URL, then streams
 * its response body to the client.
 */
public abstract class SubsysManager
{
	/**
	 * Log object for this class.
	 */
	private static Log log = new Log(SubsysManager.class.getName());

	/**
	 * Configuration
	 */
	private SubsysConf conf = null;

	private static String desKey = "changeme";

	/**
	 * @param conf
	 */
	public SubsysManager(SubsysConf conf)
	{
		this.conf = conf;
	}

	/**
	 * get user field name
	 * 
	 * @return
	 */
	abstract public String getUserFieldName();

	/**
	 * get user password field name
	 * 
	 * @return
	 */
	abstract public String getPasswordFieldName();

	/**
	 * Build url
	 * 
	 * @param ua
	 * @return
	 */
	protected String buildUrl(UserAuthenticator ua)
	{
		String returl = null;
		try
		{
			// Base URL and logon path are joined with no separator added. On failure the error is
			// logged and null is returned.
			returl = conf.getBaseUrl() + conf.getLogonUrl();
		}
		catch (Exception e)
		{
			log.logError(e);
		}
		return returl;
	}

	/**
	 * Build parameters
	 * 
	 * @param ua
	 * @param forward
	 * @return
	 */
	protected String buildParam(UserAuthenticator ua, String forward)
	{
		String returl = null;
		try
		{
			// userid and password are URL-encoded as UTF-8, while forward goes through
			// Helper.escape instead. On failure, whatever was built so far is returned, or null if
			// the first step failed.
			returl = "userid=" + URLEncoder.encode(getSubsysUserID(ua), "UTF-8");
			returl += "&userpwd=" + URLEncoder.encode(getSubsysUserPWD(ua), "UTF-8");
			if (forward != null)
			{
				returl += "&forward=" + Helper.escape(forward);
			}
		}
		catch (Exception e)
		{
			log.logError(e);
		}
		return returl;
	}

	/**
	 * Open home page in background.
	 * 
	 * @param ua
	 * @param rsp
	 */
	protected void openHomePage(UserAuthenticator ua, HttpServletResponse rsp)
	{
		openPage(ua, rsp, null);
	}
	
	protected void openPage(UserAuthenticator ua, HttpServletResponse rsp, String forward)
	{
		String urlstr = buildUrl(ua);
		String params = buildParam(ua, forward);
		openUrl(rsp, urlstr, params);
	}

	/**
	 * Get user id assigned to user authenticator
	 * 
	 * @param ua
	 * @return
	 */
	abstract public String getSubsysUserID(UserAuthenticator ua);

	/**
	 * Get user password assigned to user authenticator
	 * 
	 * @param ua
	 * @return
	 */
	abstract public String getSubsysUserPWD(UserAuthenticator ua);

	/**
	 * Get user certificate assigned to user authenticator
	 * 
	 * @param ua
	 * @return
	 */
	abstract public String getSubsysUserCert(UserAuthenticator ua);

	/**
	 * Open a URL connection and return the result to client
	 * 
	 * @param rsp
	 * @param urlstr
	 * @param params
	 */
	protected void openUrl(HttpServletResponse rsp, String urlstr, String params)
	{
		try
		{
			log.logError("urlstr=" + urlstr);
			URL url = new URL(urlstr);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();

			// The form content type matches the "a=b&c=d" body from buildParam. The body must be
			// written and closed before the response is read.
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			uc.setDoOutput(true);
			uc.setRequestMethod("POST");
			PrintStream out = new PrintStream(uc.getOutputStream());
			out.print(params);
			out.close();

			DataInputStream in = new DataInputStream(uc.getInputStream());
			ServletOutputStream oo = rsp.getOutputStream();
			byte[] inbyte = new byte[1000];
			int count;
			// Copies the response body in 1000-byte chunks until end of stream. Errors are only
			// logged, so the client may get a partial or empty body.
			while ((count = in.read(inbyte)) > 0)
			{
				oo.write(inbyte, 0, count);
			}
			oo.flush();
			oo.close();
		}
		catch (Exception e)
		{
			log.logError(e);
		}
	}

	public SubsysConf getConf()
	{
		return conf;
	}

	public void setConf(SubsysConf conf)
	{
		this.conf = conf;
	}

	public static String getDesKey(UserAuthenticator ua)
	{
		return desKey;
	}
}
