/*
 * Carries a reason text and a negative numeric code. getMessage returns the reason, and the
 * one-argument constructor sets the code to NDE_IDUC_FAILURE (-1).
 */
package com.velvedex.omnibus.niduc;

public class NIducException extends java.lang.Exception
{
  /**
   * Codes read back through getNRC. Callers can tell a disconnect, a timeout or an I/O failure
   * apart by the value.
   */
  public static final int NDE_IDUC_FAILURE             = -1;
  public static final int NDE_IDUC_OS_DISCONNECT       = -2;
  public static final int NDE_IDUC_READ_FAILURE        = -3;
  public static final int NDE_IDUC_WRITE_FAILURE       = -4;
  public static final int NDE_IDUC_IOEXCEPTION_FAILURE = -5;
  public static final int NDE_IDUC_OS_TIMEOUT          = -6;
  public static final int NDE_IDUC_UNSUPPORTED         = -7;

  private String reason;
  private int nrc;

  public NIducException (String reason)
  {
    this.reason = reason;
    this.nrc = NDE_IDUC_FAILURE;
  }

  public NIducException (String reason, int nrc)
  {
    this.reason = reason;
    this.nrc = nrc;
  }

  public String getReason ()
  {
    return (reason);
  }

  public int getNRC ()
  {
    return (nrc);
  }

  public String getMessage ()
  {
    return (reason);
  }
}
