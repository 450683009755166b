// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CFPositiveLongValidator implements Validator {
  private final String fieldName;

  @Override
  public void validate(Object value) {
    try {
      if (value == null || FieldTypecastUtil.INSTANCE.getLongProperty(value) > 0) {
        return;
      }
    } catch (RuntimeException e) {
      // not a whole number: rejected below
    }
    throw new FieldValidationFailedException(
        "The field " + fieldName + " must be a positive whole number, not " + value + ".");
  }
}
