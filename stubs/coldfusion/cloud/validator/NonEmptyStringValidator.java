// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

public enum NonEmptyStringValidator implements Validator {
  INSTANCE;

  @Override
  public void validate(Object value) {
    if (value != null && (!(value instanceof String) || ((String) value).isBlank())) {
      throw new FieldValidationFailedException("The value '" + value + "' is not a non-empty string.");
    }
  }
}
