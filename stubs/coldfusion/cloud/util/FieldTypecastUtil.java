// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.util;

import coldfusion.runtime.Struct;

import java.math.BigDecimal;
import java.util.Map;

/** Turns the host's loose values (numbers as strings, yes/no booleans) into Java types. */
public enum FieldTypecastUtil {
  INSTANCE;

  public long getLongProperty(Object value) {
    return new BigDecimal(value.toString().trim()).longValueExact();
  }

  public int getIntegerProperty(Object value) {
    return new BigDecimal(value.toString().trim()).intValueExact();
  }

  public boolean getBooleanProperty(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    String text = value.toString().trim();
    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
      return true;
    }
    if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) {
      return false;
    }
    // Any other value must be a number: zero is false.
    return new BigDecimal(text).signum() != 0;
  }

  public String getStringProperty(Object value) {
    return value == null ? null : value.toString();
  }

  /** A struct of the map's entries; null gives an empty struct. */
  public Map<String, Object> getMapProperty(Object value) {
    Struct struct = new Struct();
    if (value != null) {
      ((Map<?, ?>) value).forEach((key, entry) -> struct.put(key.toString(), entry));
    }
    return struct;
  }
}
