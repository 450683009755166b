// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public abstract class VectorStoreConfiguration {
  private EmbeddingModel embeddingModel;

  public abstract String getCollectionIdentifier();

  public abstract int getDimension();

  public abstract String getMetricTypeAsString();
}
