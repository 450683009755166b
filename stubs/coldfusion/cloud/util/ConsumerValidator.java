// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConsumerValidator<T> {
  private final BiConsumer<T, Object> consumer;
  private final List<? extends Validator> validators;
}
