// Stand-in for the host server's class of the same name (see README).
package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** Publishes a bundle's service through the OSGi framework and withdraws it. */
public final class FelixUtil {
  private FelixUtil() {
  }

  public static ServiceRegistration<?> startBundle(BundleContext context, String name, String className,
      Object service, Dictionary<String, ?> properties) {
    return context.registerService(className, service, properties);
  }

  public static void stopBundle(String name, BundleContext context, ServiceRegistration<?> registration) {
    if (registration != null) {
      registration.unregister();
    }
  }
}
