// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CFPositiveIntegerValidator implements Validator {
  private final String fieldName;

  @Override
  public void validate(Object value) {
    try {
      if (value == null || FieldTypecastUtil.INSTANCE.getIntegerProperty(value) > 0) {
        return;
      }
    } catch (RuntimeException e) {
      // not a whole number: rejected below
    }
    throw new FieldValidationFailedException(
        "The field " + fieldName + " must be a positive integer, not " + value + ".");
  }
}
