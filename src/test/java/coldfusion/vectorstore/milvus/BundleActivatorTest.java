/*
 * Checks that BundleActivator publishes a MilvusVectorStoreClientProvider when it starts and
 * withdraws it when it stops, inside a framework started by HostExample. The provider is expected
 * in two places: in the VectorStoreService held by ServiceFactory, under
 * VectorStoreProvider.MILVUS, and as a framework service registered under the provider's class
 * name. When no VectorStoreService is set, only the framework registration is checked.
 */
package coldfusion.vectorstore.milvus;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import standin.HostExample;

class BundleActivatorTest {
  /**
   * The name that the framework lookups use, which is the provider class's fully qualified name.
   */
  private static final String PROVIDER = MilvusVectorStoreClientProvider.class.getName();

  @Test
  void startRegistersTheProviderAndStopWithdrawsIt() throws Exception {
    Framework framework = HostExample.startFramework();
    BundleContext context = framework.getBundleContext();
    try {
      VectorStoreService service = new VectorStoreService();
      // The service is set before start so that the registration made by start can be checked in
      // this same service object.
      ServiceFactory.setVectorStoreService(service);
      BundleActivator activator = new BundleActivator();
      activator.start(context);
      assertInstanceOf(MilvusVectorStoreClientProvider.class, service.getServiceProvider(VectorStoreProvider.MILVUS));
      // assertSame proves that the store and the framework hand out one and the same provider
      // object, not two instances.
      assertSame(service.getServiceProvider(VectorStoreProvider.MILVUS),
          context.getService(context.getServiceReference(PROVIDER)));
      activator.stop(context);
      assertNull(service.getServiceProvider(VectorStoreProvider.MILVUS));
      // A null reference shows that the framework registration was withdrawn as well, not only the
      // store entry.
      assertNull(context.getServiceReference(PROVIDER));

      // Without a vector store service the provider is published through the framework alone.
      ServiceFactory.setVectorStoreService(null);
      // The same activator is started again after stop, so one instance must allow a restart.
      activator.start(context);
      assertNotNull(context.getServiceReference(PROVIDER));
      activator.stop(context);
      assertNull(context.getServiceReference(PROVIDER));
    } finally {
      // Stopping the framework in finally shuts it down even when an assertion fails.
      framework.stop();
    }
  }
}
