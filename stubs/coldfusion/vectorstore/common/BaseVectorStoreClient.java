// Stand-in for the host server's class of the same name (see README).
package coldfusion.vectorstore.common;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.comparison.IsEqualTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The jobs of a vector store client, run on the embedding store that the provider creates and the
 * configuration's embedding model.
 */
public abstract class BaseVectorStoreClient implements VectorStoreClient {
  private static final int DEFAULT_TOP_K = 5;
  private static final FieldTypecastUtil TYPE_CASTER = FieldTypecastUtil.INSTANCE;

  protected final Logger logger;
  protected final VectorStoreConfiguration configuration;
  private final EmbeddingStore<TextSegment> store;

  protected BaseVectorStoreClient(Logger logger, VectorStoreConfiguration configuration) {
    this.logger = logger;
    this.configuration = configuration;
    this.store = createClient(configuration);
  }

  protected abstract EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration);

  protected abstract void doDeleteCollection();

  protected abstract ServiceErrorResult classifyException(Exception ex);

  public VectorStoreConfiguration getConfiguration() {
    return configuration;
  }

  /** Stores {text, metadata?, id?} and returns its id. */
  public String add(Map<String, Object> entry) {
    return addAll(List.of(entry)).get(0);
  }

  public List<String> addAll(List<?> entries) {
    return call(() -> {
      List<String> ids = new ArrayList<>();
      List<TextSegment> segments = new ArrayList<>();
      for (Object entry : entries) {
        Map<String, Object> struct = TYPE_CASTER.getMapProperty(entry);
        Object id = struct.get("id");
        ids.add(id != null ? id.toString() : UUID.randomUUID().toString());
        segments.add(TextSegment.from(TYPE_CASTER.getStringProperty(struct.get("text")),
            Metadata.from(TYPE_CASTER.getMapProperty(struct.get("metadata")))));
      }
      List<Embedding> embeddings = model().embedAll(segments).content();
      store.addAll(ids, embeddings, segments);
      return ids;
    });
  }

  /** {text, topK?, filter?} to the nearest entries, best first, as {id, score, text, metadata}. */
  public List<Map<String, Object>> search(Map<String, Object> query) {
    return call(() -> {
      Map<String, Object> struct = TYPE_CASTER.getMapProperty(query);
      Object topK = struct.get("topK");
      EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
          .queryEmbedding(model().embed(TYPE_CASTER.getStringProperty(struct.get("text"))).content())
          .maxResults(topK == null ? DEFAULT_TOP_K : TYPE_CASTER.getIntegerProperty(topK))
          .filter(toFilter(struct.get("filter")))
          .build();
      List<Map<String, Object>> results = new ArrayList<>();
      for (EmbeddingMatch<TextSegment> match : store.search(request).matches()) {
        Struct result = new Struct();
        result.put("id", match.embeddingId());
        result.put("score", match.score());
        result.put("text", match.embedded() == null ? null : match.embedded().text());
        result.put("metadata", TYPE_CASTER.getMapProperty(
            match.embedded() == null ? null : match.embedded().metadata().toMap()));
        results.add(result);
      }
      return results;
    });
  }

  public void delete(String id) {
    call(() -> {
      store.remove(id);
      return null;
    });
  }

  /** Removes an array of ids or, given a struct, the entries whose metadata match all its values. */
  public void deleteAll(Object idsOrMetadata) {
    call(() -> {
      if (idsOrMetadata instanceof Map) {
        Filter filter = toFilter(idsOrMetadata);
        if (filter == null) {
          store.removeAll();
        } else {
          store.removeAll(filter);
        }
      } else {
        List<String> ids = new ArrayList<>();
        Cast._List(idsOrMetadata).forEach(id -> ids.add(Cast._String(id)));
        store.removeAll(ids);
      }
      return null;
    });
  }

  public void deleteCollection() {
    call(() -> {
      doDeleteCollection();
      return null;
    });
  }

  private EmbeddingModel model() {
    return configuration.getEmbeddingModel().getModel();
  }

  /** Metadata values that must all match, or null when there are none. */
  private static Filter toFilter(Object metadata) {
    Filter filter = null;
    for (Map.Entry<String, Object> entry : TYPE_CASTER.getMapProperty(metadata).entrySet()) {
      Filter equal = new IsEqualTo(entry.getKey(), entry.getValue());
      filter = filter == null ? equal : filter.and(equal);
    }
    return filter;
  }

  /** Runs a job; a failure the provider classifies becomes a VectorStoreException. */
  private <T> T call(Supplier<T> job) {
    try {
      return job.get();
    } catch (RuntimeException e) {
      ServiceErrorResult result = classifyException(e);
      if (!result.isClassified()) {
        throw e;
      }
      if (result.hasDirectMessage()) {
        throw new VectorStoreException(result.getMessage(), result.getDetail(), e);
      }
      String collection = configuration.getCollectionIdentifier();
      throw new VectorStoreException(RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
          RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection), e);
    }
  }
}
