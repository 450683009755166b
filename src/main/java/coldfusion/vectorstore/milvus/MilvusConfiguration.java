/*
 * Builds a LangChain4j embedding store backed by Milvus from connection, retry and collection
 * settings, after checking any existing collection against the configured dimension, metric type
 * and index type. getEmbeddingStore builds retry and connect parameters, obtains a service client
 * from createServiceClient, runs validateExistingCollection (dimension first, then index), and
 * wraps the client with createEmbeddingStore. The client is kept in milvusClient so the package's
 * vector store client can later drop the collection with it. API key and password are set to null
 * at the end of every getEmbeddingStore call, whether it succeeds or fails, so a later call runs
 * without them unless they are set again.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;
import coldfusion.vectorstore.common.exception.ClientInitializationException;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.internal.Utils;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.milvus.MilvusEmbeddingStore;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.KeyValuePair;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RetryParam;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.index.DescribeIndexParam;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Configuration for Milvus vector store.
 *
 * <p>This configuration uses LangChain4j's MilvusEmbeddingStore under the hood.</p>
 *
 * @see MilvusVectorStoreClient
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class MilvusConfiguration extends VectorStoreConfiguration {

    /**
     * Key under which a vector field's type parameters hold its dimension; validateDimension reads
     * it.
     */
    private static final String MILVUS_DIM_PARAM = "dim";
    private static final String MILVUS_METRIC_TYPE_PARAM = "metric_type";
    private static final String MILVUS_INDEX_TYPE_PARAM = "index_type";
    /**
     * Container kind passed to DimensionMismatchException alongside the collection name.
     */
    private static final String MILVUS_CONTAINER = "collection";
    private String collectionName;
    private String databaseName;
    private int dimension;
    /**
     * Metric and index names are upper-cased and parsed with MetricType.valueOf and
     * IndexType.valueOf, so case does not matter, but a name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private String metricType = "COSINE";
    private String indexType = "HNSW";
    private String url;
    /**
     * Left out of equals and hashCode and cleared by getEmbeddingStore once the connection attempt
     * ends.
     */
    @EqualsAndHashCode.Exclude
    private String apiKey;
    private String username;
    @EqualsAndHashCode.Exclude
    private String password;

    private ConnectionSettings connectionSettings = new ConnectionSettings();
    private RetrySettings retrySettings = new RetrySettings();

    /**
     * Null until getEmbeddingStore runs; doDeleteCollection in MilvusVectorStoreClient reads it
     * through this package-level getter.
     */
    @Getter(AccessLevel.PACKAGE)
    private transient MilvusServiceClient milvusClient;

    public EmbeddingStore<TextSegment> getEmbeddingStore() {
        // Built outside the try block and applied to the client through withRetry below.
        RetryParam retryParam = RetryParam.newBuilder()
                .withMaxRetryTimes(getRetrySettings().getMaxRetries())
                .withRetryOnRateLimit(getRetrySettings().isRetryOnRateLimit())
                .withInitialBackOffMs(getRetrySettings().getInitialBackoff())
                .withMaxBackOffMs(getRetrySettings().getMaxBackoff())
                .withBackOffMultiplier(getRetrySettings().getBackOffMultiplier())
                .build();

        try {
            // A null username or password becomes an empty string through Utils.getOrDefault;
            // every connection duration is read as milliseconds.
            ConnectParam connectParam = ConnectParam.newBuilder()
                    .withUri(getUrl())
                    .withToken(getApiKey())
                    .withAuthorization(Utils.getOrDefault(getUsername(), ""), Utils.getOrDefault(getPassword(), ""))
                    .withDatabaseName(getDatabaseName())
                    .withKeepAliveTime(getConnectionSettings().getKeepAliveTime(), TimeUnit.MILLISECONDS)
                    .withKeepAliveTimeout(getConnectionSettings().getKeepAliveTimeout(), TimeUnit.MILLISECONDS)
                    .withIdleTimeout(getConnectionSettings().getIdleTimeout(), TimeUnit.MILLISECONDS)
                    .withConnectTimeout(getConnectionSettings().getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .keepAliveWithoutCalls(getConnectionSettings().isKeepAlive())
                    .withRpcDeadline(getConnectionSettings().getDeadline(), TimeUnit.MILLISECONDS)
                    .build();

            // The field is assigned before validation, so it stays set even when
            // validateExistingCollection throws.
            milvusClient = (MilvusServiceClient)
                    createServiceClient(connectParam).withRetry(retryParam)
                    .withTimeout(getConnectionSettings().getCallTimeout(), TimeUnit.MILLISECONDS);
            // Validation runs before the store is built, so a mismatch surfaces as an exception
            // and no store is returned.
            validateExistingCollection(milvusClient);
            return createEmbeddingStore(milvusClient);
        } catch (DimensionMismatchException | FieldValidationFailedException e) {

            // Rethrown unchanged so the generic handler below cannot wrap these validation errors
            // into VectorStoreException or ClientInitializationException.
            throw e;
        } catch (Exception e) {
            // Uses the same classification as the client's runtime errors; for example, a gRPC
            // UNAVAILABLE status becomes SERVER_UNAVAILABLE, whose message and detail keys are
            // then resolved with the collection identifier.
            ServiceErrorResult result = MilvusVectorStoreClient.classify(e);
            if (result.isClassified()) {
                // Results that carry server text use it as message and detail directly; the others
                // resolve resource-bundle keys below.
                if (result.hasDirectMessage()) {
                    throw new VectorStoreException(result.getMessage(), result.getDetail(), e);
                }

                // Falls back to "default" when no collection name is set.
                String collection = getCollectionIdentifier();
                throw new VectorStoreException(
                        RB.getString(BaseVectorStoreClient.class,
                                result.getMessageKey(), collection),
                        RB.getString(BaseVectorStoreClient.class,
                                result.getDetailKey(), collection),
                        e);
            }

            // Errors that cannot be classified are wrapped with the provider name in lower case,
            // "milvus".
            throw new ClientInitializationException(VectorStoreProvider.MILVUS.name().toLowerCase(), e);
        } finally {
            // Runs on success and on every exception path alike.
            setApiKey(null);
            setPassword(null);
        }

    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different client.
     */
    MilvusServiceClient createServiceClient(ConnectParam connectParam) {
        return new MilvusServiceClient(connectParam);
    }

    EmbeddingStore<TextSegment> createEmbeddingStore(MilvusServiceClient client) {
        // The vector field name "embedding" is the same name validateDimension and validateIndex
        // look for; metric and index names are upper-cased first, so "cosine" parses as COSINE.
        return MilvusEmbeddingStore.builder()
                .milvusClient(client)
                .collectionName(getCollectionName())
                .dimension(getDimension())
                .indexType(IndexType.valueOf(getIndexType().toUpperCase()))
                .metricType(MetricType.valueOf(getMetricType().toUpperCase()))
                .vectorFieldName("embedding")
                .consistencyLevel(ConsistencyLevelEnum.STRONG)
                .build();

    }

    /**
     * Validates that an existing collection's dimension and index match the configured values.
     *
     * @param client the Milvus client
     * @throws DimensionMismatchException if dimension mismatch is detected
     * @throws FieldValidationFailedException if metric type or index type mismatch is detected
     */
    private void validateExistingCollection(MilvusServiceClient client) {
        // Targets the configured collection in the configured database.
        DescribeCollectionParam describeParam = DescribeCollectionParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withDatabaseName(getDatabaseName())
                .build();

        R<DescribeCollectionResponse> collectionResponse = client.describeCollection(describeParam);
        if (collectionResponse.getStatus() != R.Status.Success.getCode()) {
            // Nothing to validate when the collection cannot be described
            return;
        }

        // Dimension is checked before the index, so a dimension mismatch is reported even when the
        // metric or index type also differs.
        validateDimension(collectionResponse.getData().getSchema());
        validateIndex(client);

    }

    void validateDimension(CollectionSchema schema) {
        // Only the first field named "embedding" with type FloatVector is used; if there is none,
        // or it has no dimension parameter, nothing is checked. Example: an existing dimension of
        // 1536 with 768 configured throws DimensionMismatchException("collection", name, 1536,
        // 768).
        schema.getFieldsList().stream()
                .filter(field -> "embedding".equals(field.getName()) && field.getDataType() == DataType.FloatVector)
                .findFirst()
                .flatMap(field -> extractFieldParam(field, MILVUS_DIM_PARAM))
                .ifPresent(existingDimension -> {
                    if (existingDimension != getDimension()) {
                        throw new DimensionMismatchException(
                                MILVUS_CONTAINER, getCollectionName(), existingDimension, getDimension());
                    }
                });
    }

    void validateIndex(MilvusServiceClient client) {
        // Asks only for the index on the "embedding" field.
        DescribeIndexParam indexParam = DescribeIndexParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withDatabaseName(getDatabaseName())
                .withFieldName("embedding")
                .build();

        R<DescribeIndexResponse> indexResponse = client.describeIndex(indexParam);
        if (indexResponse.getStatus() != R.Status.Success.getCode()) {
            // No index information available; nothing to validate
            return;
        }

        // Only the first index description is examined, and metric type is checked before index
        // type. Comparisons ignore case, so an existing "cosine" matches a configured "COSINE",
        // while an existing "L2" against "COSINE" throws METRIC_TYPE_MISMATCH. A missing parameter
        // skips its check.
        indexResponse.getData().getIndexDescriptionsList().stream()
                .findFirst()
                .ifPresent(indexDesc -> {
                    extractIndexParam(indexDesc, MILVUS_METRIC_TYPE_PARAM)
                            .filter(existing -> !existing.equalsIgnoreCase(getMetricType()))
                            .ifPresent(existing -> {
                                throw new FieldValidationFailedException(
                                        RB.getString(MilvusConfiguration.class, "METRIC_TYPE_MISMATCH",
                                                getCollectionName(), existing, getMetricType()));
                            });

                    extractIndexParam(indexDesc, MILVUS_INDEX_TYPE_PARAM)
                            .filter(existing -> !existing.equalsIgnoreCase(getIndexType()))
                            .ifPresent(existing -> {
                                throw new FieldValidationFailedException(
                                        RB.getString(MilvusConfiguration.class, "INDEX_TYPE_MISMATCH",
                                                getCollectionName(), existing, getIndexType()));
                            });
                });
    }

    /**
     * The first parameter with the key is parsed with Integer.parseInt; a non-numeric value throws
     * NumberFormatException, which getEmbeddingStore handles in its generic catch.
     */
    Optional<Integer> extractFieldParam(FieldSchema field, String key) {
        return field.getTypeParamsList().stream()
                .filter(param -> key.equals(param.getKey()))
                .findFirst()
                .map(param -> Integer.parseInt(param.getValue()));
    }

    /**
     * Returns the first matching value as raw text; comparison is left to the caller.
     */
    Optional<String> extractIndexParam(IndexDescription indexDesc, String key) {
        return indexDesc.getParamsList().stream()
                .filter(param -> key.equals(param.getKey()))
                .findFirst()
                .map(KeyValuePair::getValue);
    }

    /**
     * Returns the collection identifier.
     *
     * @return the collection name or "default" if not set
     */
    public String getCollectionIdentifier() {
        return collectionName != null ? collectionName : "default";
    }

    /**
     * Returns the metric type as a user-friendly string (Cosine, Dot, Euclidean).
     *
     * @return metric type string
     */
    public String getMetricTypeAsString() {
        // A null metric is reported as Cosine without parsing.
        if (metricType == null) {
            return "Cosine";
        }
        // IP maps to Dot and L2 to Euclidean; every other constant, COSINE included, maps to
        // Cosine. A name that is not a MetricType constant makes valueOf throw
        // IllegalArgumentException.
        return switch (MetricType.valueOf(metricType.toUpperCase())) {
            case IP ->
                "Dot";
            case L2 ->
                "Euclidean";
            default ->
                "Cosine";
        };
    }

}
