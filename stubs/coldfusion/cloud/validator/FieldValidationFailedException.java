// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

public class FieldValidationFailedException extends RuntimeException {
  public FieldValidationFailedException(String message) {
    super(message);
  }
}
