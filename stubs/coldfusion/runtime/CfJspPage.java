// Stand-in for the host server's class of the same name (see README).
package coldfusion.runtime;

public abstract class CfJspPage {

  /** No method of that name takes the arguments given. */
  public static class UnsupportedBaseTypeException extends RuntimeException {
    public UnsupportedBaseTypeException(String methodName, Object target) {
      super("The method " + methodName + " of " + target.getClass().getSimpleName()
          + " was not found, or does not take the arguments given.");
    }
  }
}
