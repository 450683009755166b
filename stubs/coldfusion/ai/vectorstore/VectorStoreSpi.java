// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public interface VectorStoreSpi {
  VectorStoreClient getServiceClient(VectorStoreConfiguration configuration);

  VectorStoreConfiguration getConfiguration(Struct configStruct);
}
