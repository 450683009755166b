// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class EnumValidator implements Validator {
  private final Set<String> allowedValues;
  private final String fieldName;

  @Override
  public void validate(Object value) {
    if (value != null && !allowedValues.contains(value.toString())) {
      throw new FieldValidationFailedException(
          "The field " + fieldName + " must be one of " + allowedValues + ", not " + value + ".");
    }
  }
}
