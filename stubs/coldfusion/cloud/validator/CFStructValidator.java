// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

import java.util.Map;

public enum CFStructValidator implements Validator {
  INSTANCE;

  @Override
  public void validate(Object value) {
    if (value != null && !(value instanceof Map)) {
      throw new FieldValidationFailedException("The value " + value + " is not a struct.");
    }
  }
}
