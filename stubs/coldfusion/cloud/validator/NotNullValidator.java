// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

public enum NotNullValidator implements Validator {
  INSTANCE;

  @Override
  public void validate(Object value) {
    if (value == null) {
      throw new FieldValidationFailedException("A required field is missing.");
    }
  }
}
