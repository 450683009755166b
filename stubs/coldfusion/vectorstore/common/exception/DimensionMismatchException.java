// Stand-in for the host server's class of the same name (see README).
package coldfusion.vectorstore.common.exception;

public class DimensionMismatchException extends RuntimeException {
  public DimensionMismatchException(String container, String name, int existingDimension, int configuredDimension) {
    super("The " + container + " " + name + " has dimension " + existingDimension + ", but the configuration gives "
        + configuredDimension + ".");
  }
}
