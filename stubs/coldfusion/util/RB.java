// Stand-in for the host server's class of the same name (see README).
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Messages from the messages.properties bundle in a class's package. */
public final class RB {
  private RB() {
  }

  public static String getString(Class<?> owner, String key, Object... args) {
    ResourceBundle bundle = ResourceBundle.getBundle(owner.getPackageName() + ".messages", Locale.getDefault(),
        owner.getClassLoader());
    return MessageFormat.format(bundle.getString(key), args);
  }
}
