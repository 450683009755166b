// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ConsumerMap;

/** The consumer map of a provider's configuration struct. */
public class VectorStoreConfigConsumer<T extends VectorStoreConfiguration> extends ConsumerMap<T> {
}
