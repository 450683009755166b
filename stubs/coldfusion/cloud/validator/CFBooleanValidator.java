// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

public enum CFBooleanValidator implements Validator {
  INSTANCE;

  @Override
  public void validate(Object value) {
    try {
      if (value != null) {
        FieldTypecastUtil.INSTANCE.getBooleanProperty(value);
      }
    } catch (RuntimeException e) {
      throw new FieldValidationFailedException("The value " + value + " is not a boolean.");
    }
  }
}
