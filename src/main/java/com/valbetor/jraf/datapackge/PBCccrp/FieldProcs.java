/*
 * Offers getSysDate, which returns null on every call.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import java.util.Date;

public class FieldProcs {

  public FieldProcs() {
  }

  public Date getSysDate(){
    return null ;
  }

}
