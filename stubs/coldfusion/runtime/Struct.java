// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

import java.util.TreeMap;

/** The host's struct: its keys are found whatever their case. */
public class Struct extends TreeMap<String, Object> {
  public Struct() {
    super(String.CASE_INSENSITIVE_ORDER);
  }
}
