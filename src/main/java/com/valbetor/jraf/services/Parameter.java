/*
 * Holds one parameter row: three key parts, a display name, a numeric amount, a date and five free
 * string fields. ParamMgr fills it from database rows or XML and caches it under getHashKey. The
 * key requires the three key parts and the name to be non-null.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.BimisException;

import java.util.Date;

public class Parameter
{
	private String subscd;
	private String paratp;
	private String paracd;
	private String parana;
	private double paraam;
	private Date paradt;
	private String parach;
	private String parbch;
	private String parcch;
	private String pardch;
	private String parech;

	/**
	 * 
	 * @param subsysCode
	 * @param parameterType
	 * @param parameterCode
	 * @param parameterName
	 */
	public Parameter(String subsysCode, String parameterType,
			String parameterCode, String parameterName)
	{
		this(subsysCode, parameterType, parameterCode, parameterName, 0d, null,
				null, null, null, null, null);
	}

	/**
	 * 
	 * @param subsysCode
	 * @param parameterType
	 * @param parameterCode
	 * @param parameterName
	 * @param vAmount
	 * @param vDate
	 * @param vStringa
	 * @param vStringb
	 * @param vStringc
	 * @param vStringd
	 * @param vStringe
	 */
	public Parameter(String subsysCode, String parameterType,
			String parameterCode, String parameterName, double vAmount,
			Date vDate, String vStringa, String vStringb, String vStringc,
			String vStringd, String vStringe)
	{
		this.subscd = subsysCode;
		this.paratp = parameterType;
		this.paracd = parameterCode;
		this.parana = parameterName;
		this.paraam = vAmount;
		this.paradt = vDate;
		this.parach = vStringa;
		this.parbch = vStringb;
		this.parcch = vStringc;
		this.pardch = vStringd;
		this.parech = vStringe;
	}

	public String getPardch()
	{
		return pardch;
	}

	public void setPardch(String newPardch)
	{
		pardch = newPardch;
	}

	public String getSubscd()
	{
		return subscd;
	}

	public void setSubscd(String newSubscd)
	{
		subscd = newSubscd;
	}

	public String getParatp()
	{
		return paratp;
	}

	public void setParatp(String newParatp)
	{
		paratp = newParatp;
	}

	public String getParacd()
	{
		return paracd;
	}

	public void setParacd(String newParacd)
	{
		paracd = newParacd;
	}

	public String getParana()
	{
		return parana;
	}

	public void setParana(String newParana)
	{
		parana = newParana;
	}

	public double getParaam()
	{
		return paraam;
	}

	public void setParaam(double newParaam)
	{
		paraam = newParaam;
	}

	public Date getParadt()
	{
		return paradt;
	}

	public void setParadt(Date newParadt)
	{
		paradt = newParadt;
	}

	public String getParach()
	{
		return parach;
	}

	public void setParach(String newParach)
	{
		parach = newParach;
	}

	public String getParbch()
	{
		return parbch;
	}

	public void setParbch(String newParbch)
	{
		parbch = newParbch;
	}

	public String getParcch()
	{
		return parcch;
	}

	public void setParcch(String newParcch)
	{
		parcch = newParcch;
	}

	public String getParech()
	{
		return parech;
	}

	public void setParech(String newParech)
	{
		parech = newParech;
	}

	/**
	 * Requires the subsystem, type, code and name to be non-null. It throws a BimisException with
	 * code "0000" when any of them is missing, and empty strings are accepted.
	 */
	private void validCheck() throws BimisException
	{
		try
		{
			if (this.subscd == null || this.paratp == null
					|| this.paracd == null || this.parana == null)
			{
				throw new BimisException("0000", "参数设置错，不能为空！");
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("Parameter.validCheck()");
				throw (BimisException) ex;
			}
			throw new BimisException("Parameter.validCheck()", ex);
		}
	}

	/**
	 * Runs validCheck before delegating to ParamMgr.getHashKey, so a null name makes key building
	 * fail even though the name is not part of the key. As a result, addParameter and delParameter
	 * both reject such objects, delParameter only after its delete has run.
	 */
	public String getHashKey() throws BimisException
	{
		try
		{
			validCheck();
			return ParamMgr.getHashKey(getSubscd(), getParatp(), getParacd());
		}
		catch (Exception ex)
		{
			if (ex instanceof BimisException)
			{
				((BimisException) ex).addPath("Parameter.getHashKey()");
				throw (BimisException) ex;
			}
			throw new BimisException("Parameter.getHashKey()", ex);
		}

	}

}
