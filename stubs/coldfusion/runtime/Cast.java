// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The casts of a CFML method call's arguments. */
public final class Cast {
  private Cast() {
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> _Map(Object value) {
    return (Map<String, Object>) value;
  }

  public static List<?> _List(Object value) {
    return value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value;
  }

  public static String _String(Object value) {
    return value == null ? "" : value.toString();
  }
}
