/*
 * Plugs Milvus into the vector store service interface. One method fills a new MilvusConfiguration
 * from a configuration struct, and the other builds a client from such a configuration.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public class MilvusVectorStoreClientProvider implements VectorStoreSpi {
    @Override
    public VectorStoreClient getServiceClient(VectorStoreConfiguration configuration) {
        return new MilvusVectorStoreClient(configuration);
    }

    @Override
    public VectorStoreConfiguration getConfiguration(Struct configStruct) {
        MilvusConfiguration config = new MilvusConfiguration();
        // The struct's values are applied to config through the Milvus consumer map.
        ValidatorFiller.INSTANCE.fillObject(config, configStruct, MilvusConfigConsumer.getInstance());
        return config;
    }
}
