/*
 * Publishes one Milvus client provider to the OSGi framework and to the vector store service.
 * start hands it to FelixUtil under the name "milvus" and, when the service lookup returns an
 * instance, registers it for the MILVUS provider type. stop unregisters the provider type first
 * and then stops the bundle registration.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class BundleActivator implements org.osgi.framework.BundleActivator {
  /**
   * Registration returned by startBundle in start and handed back to FelixUtil.stopBundle in stop,
   * so start must run before stop.
   */
  private ServiceRegistration<?> serviceReg;

  @Override
  public void start(BundleContext context) {
    VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(false);
    MilvusVectorStoreClientProvider milvusVectorStoreClientProvider = new MilvusVectorStoreClientProvider();
    this.serviceReg = FelixUtil.startBundle(context, "milvus", MilvusVectorStoreClientProvider.class.getName(),
        milvusVectorStoreClientProvider, null);
    // A null service lookup still leaves the provider published to OSGi, but nothing is registered
    // under the MILVUS provider type.
    if (vectorStoreService != null) {
      vectorStoreService.registerServiceProvider(VectorStoreProvider.MILVUS, milvusVectorStoreClientProvider);
    }
  }

  @Override
  public void stop(BundleContext context) {
    VectorStoreService vectorStoreService = ServiceFactory.getVectorStoreService(true);
    if (vectorStoreService != null) {
      vectorStoreService.unregisterServiceProvider(VectorStoreProvider.MILVUS);
    }
    FelixUtil.stopBundle("milvus", context, this.serviceReg);
  }
}
