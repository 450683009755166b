// Stand-in for the host server's class of the same name (see README). Only the in-process
// all-MiniLM-L6-v2 model is offered: the embedding services the host reaches can't be had here.
package coldfusion.embedding.common;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.FieldValidationFailedException;

import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

public final class EmbeddingModelFactory {
  private static final EmbeddingModelFactory INSTANCE = new EmbeddingModelFactory();

  public static EmbeddingModelFactory getInstance() {
    return INSTANCE;
  }

  public EmbeddingModel get(Object config) {
    FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
    String provider = typeCaster.getStringProperty(typeCaster.getMapProperty(config).get("provider"));
    if (!"local".equalsIgnoreCase(provider)) {
      throw new FieldValidationFailedException("The embedding model provider " + provider + " is not available.");
    }
    return new EmbeddingModel(new AllMiniLmL6V2EmbeddingModel());
  }
}
