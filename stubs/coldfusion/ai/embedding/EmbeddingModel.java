// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.embedding;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The model that a vector store's texts and queries are embedded with. */
@Getter
@RequiredArgsConstructor
public class EmbeddingModel {
  private final dev.langchain4j.model.embedding.EmbeddingModel model;
}
