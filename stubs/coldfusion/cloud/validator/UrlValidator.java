// Stand-in for the host server's class of the same name (see README).
package coldfusion.cloud.validator;

import java.net.URI;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UrlValidator implements Validator {
  private final String fieldName;
  private final Set<String> schemes;

  @Override
  public void validate(Object value) {
    if (value == null) {
      return;
    }
    try {
      URI uri = new URI(value.toString());
      if (uri.getScheme() != null && schemes.contains(uri.getScheme().toLowerCase()) && uri.getHost() != null) {
        return;
      }
    } catch (Exception e) {
      // not a URL: rejected below
    }
    throw new FieldValidationFailedException(
        "The field " + fieldName + " must be a URL with one of the schemes " + schemes + ", not " + value + ".");
  }
}
