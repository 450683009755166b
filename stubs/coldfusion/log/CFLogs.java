// Stand-in for the host server's class of the same name (see README).
package coldfusion.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CFLogs {
  public static final Logger SERVER_LOG = LoggerFactory.getLogger("server");

  private CFLogs() {
  }
}
