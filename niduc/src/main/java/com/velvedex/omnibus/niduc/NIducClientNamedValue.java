/*
 * Holds one named value: a name, a numeric type code and a value object. dataTypeDecode turns a
 * single-character type code into one of the numeric NDE_TYPE_ codes. setValue(String) then parses
 * text into a boxed object whose class is chosen by the stored type. Because of this, setType must
 * run before setValue(String), or the text is kept unparsed.
 */
package com.velvedex.omnibus.niduc;

import java.io.Serializable;

public class NIducClientNamedValue implements Serializable
{
  /**
   * Character type codes, each mapped by dataTypeDecode to the numeric code of the same kind
   * below.
   */
  public static final int NDE_TYPE_SHORT_CHVAL        = 'T';
  public static final int NDE_TYPE_INTEGER_CHVAL      = 'I';
  public static final int NDE_TYPE_INTEGER64_CHVAL    = 'L';
  public static final int NDE_TYPE_UNSIGNED_CHVAL     = 'D';
  public static final int NDE_TYPE_UNSIGNED64_CHVAL   = 'K';
  public static final int NDE_TYPE_BOOLEAN_CHVAL      = 'B';
  public static final int NDE_TYPE_STRING_CHVAL       = 'S';
  public static final int NDE_TYPE_REAL_CHVAL         = 'R';
  public static final int NDE_TYPE_UTC_CHVAL          = 'U';
  public static final int NDE_TYPE_BINARY_CHVAL       = 'Y';

  /**
   * Numeric type codes kept in the type field. INVALID (0) is set by the no-argument constructor
   * and returned for any unknown character.
   */
  public static final int NDE_TYPE_INVALID            = 0;
  public static final int NDE_TYPE_SHORT              = 1;
  public static final int NDE_TYPE_INTEGER            = 2;
  public static final int NDE_TYPE_UNSIGNED           = 3;
  public static final int NDE_TYPE_BOOLEAN            = 4;
  public static final int NDE_TYPE_REAL               = 5;
  public static final int NDE_TYPE_UTC                = 6;
  public static final int NDE_TYPE_STRING             = 7;
  public static final int NDE_TYPE_BINARY             = 8;
  public static final int NDE_TYPE_INTEGER64          = 9;
  public static final int NDE_TYPE_UNSIGNED64         = 10;

  private String name;
  private int type;
  /**
   * Its class depends on type only when filled through setValue(String); the other setter and the
   * constructor store any object as given.
   */
  private Object value;

  public NIducClientNamedValue ()
  {
    // Verbose initialisation...
    name = null;
    type = NDE_TYPE_INVALID;
    value = null;
  }

  public NIducClientNamedValue (String name, int type, Object value)
  {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName ()
  {
    return (name);
  }

  public int getType ()
  {
    return (type);
  }

  public Object getValue ()
  {
    return (value);
  }

  public void setName (String name)
  {
    this.name = name;
  }

  public void setType (int type)
  {
    this.type = type;
  }

  public void setValue (Object value)
  {
    this.value = value;
  }

  /**
   * Parses by the current type. For example, with type INTEGER, "42" becomes Integer 42. Numeric
   * text that does not parse throws NumberFormatException. For BOOLEAN, any text other than "true"
   * (case ignored) gives false.
   */
  public void setValue (String value)
  {
    switch (type)
    {
      case NDE_TYPE_SHORT:
        this.value = new Short(value);
        break;

      case NDE_TYPE_INTEGER:
      // UTC values are held as Integer, the same as INTEGER.
      case NDE_TYPE_UTC:
        this.value = new Integer(value);
        break;

      case NDE_TYPE_BOOLEAN:
        this.value = new Boolean(value);
        break;

      case NDE_TYPE_REAL:
        this.value = new Double(value);
        break;

      // All three kinds are held as Long, so text outside the long range throws
      // NumberFormatException.
      case NDE_TYPE_UNSIGNED:
      case NDE_TYPE_INTEGER64:
      case NDE_TYPE_UNSIGNED64:
        this.value = new Long(value);
        break;

      case NDE_TYPE_STRING:
        this.value = value;
        break;

      // BINARY values, like any unknown type, keep the text itself.
      case NDE_TYPE_BINARY:
        this.value = value;
        break;

      default:
        this.value = value;
        break;
    }
  }

  public String toString ()
  {
    // A null name or value prints as "null".
    return (name + "=" + value);
  }

  /**
   * Maps a character code to its numeric type. For example, 'L' gives INTEGER64 (9), and an
   * unlisted character such as 'x' gives INVALID (0).
   */
  public static int dataTypeDecode (char typeChar)
  {
    int rc = NDE_TYPE_INVALID;

    switch (typeChar)
    {
      case NDE_TYPE_SHORT_CHVAL:
        rc = NDE_TYPE_SHORT;
        break;

      case NDE_TYPE_INTEGER_CHVAL:
        rc = NDE_TYPE_INTEGER;
        break;

      case NDE_TYPE_UNSIGNED_CHVAL:
        rc = NDE_TYPE_UNSIGNED;
        break;

      case NDE_TYPE_BOOLEAN_CHVAL:
        rc = NDE_TYPE_BOOLEAN;
        break;

      case NDE_TYPE_REAL_CHVAL:
        rc = NDE_TYPE_REAL;
        break;

      case NDE_TYPE_UTC_CHVAL:
        rc = NDE_TYPE_UTC;
        break;

      case NDE_TYPE_STRING_CHVAL:
        rc = NDE_TYPE_STRING;
        break;

      case NDE_TYPE_BINARY_CHVAL:
        rc = NDE_TYPE_BINARY;
        break;

      case NDE_TYPE_INTEGER64_CHVAL:
        rc = NDE_TYPE_INTEGER64;
        break;

      case NDE_TYPE_UNSIGNED64_CHVAL:
        rc = NDE_TYPE_UNSIGNED64;
        break;

      default:
        rc = NDE_TYPE_INVALID;
        break;
    }

    return (rc);
  }
}
