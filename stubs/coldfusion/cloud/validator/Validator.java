// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

public interface Validator {
  /** Throws FieldValidationFailedException when the value is not allowed. */
  void validate(Object value);
}
