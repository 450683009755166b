// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.util;

import java.util.Map;

public enum ValidatorFiller {
  INSTANCE;

  /**
   * Each field's value (null when the struct lacks the key) goes through the field's validators;
   * only a key the struct holds reaches the consumer, so a missing key keeps the field's default.
   */
  public <T> void fillObject(T target, Map<String, Object> struct, ConsumerMap<T> consumerMap) {
    consumerMap.forEach((field, consumerValidator) -> {
      Object value = struct.get(field);
      consumerValidator.getValidators().forEach(validator -> validator.validate(value));
      if (struct.containsKey(field)) {
        consumerValidator.getConsumer().accept(target, value);
      }
    });
  }
}
