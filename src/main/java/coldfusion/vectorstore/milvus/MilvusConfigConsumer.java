/*
 * Singleton that adds Milvus keys to the shared vector store config consumer, mapping each key to
 * a setter on MilvusConfiguration plus the validators that check its value. Allowed metric and
 * index names are collected from the Milvus client enums into case-insensitive sets for the
 * EnumValidators. Nested connectionSettings and retrySettings structs are filled into fresh
 * objects through ValidatorFiller, using each class's own consumer map, and are then stored on the
 * config.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.consumer.VectorStoreConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.embedding.common.EmbeddingModelFactory;

import io.milvus.param.IndexType;
import io.milvus.param.MetricType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class MilvusConfigConsumer extends VectorStoreConfigConsumer<MilvusConfiguration> {
  /**
   * volatile is needed for the double-checked locking in getInstance, so a thread that reads a
   * non-null instance also sees all of its consumers already registered by the constructor.
   */
  private static volatile MilvusConfigConsumer instance = null;
  private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

  private MilvusConfigConsumer() {
    initializeMilvusSpecificConsumers();
  }

  /**
   * The outer check skips locking once the instance exists; the inner check, under the class lock,
   * stops two threads that both saw null from building two instances.
   */
  public static MilvusConfigConsumer getInstance() {
    if (instance == null) {
      synchronized (MilvusConfigConsumer.class) {
        if (instance == null) {
          instance = new MilvusConfigConsumer();
        }
      }
    }
    return instance;
  }

  private void initializeMilvusSpecificConsumers() {
    // CASE_INSENSITIVE_ORDER makes membership ignore letter case, so "cosine" matches COSINE, and
    // names that differ only in case collapse to one entry.
    Set<String> indexTypeValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    Set<String> metricTypeValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (IndexType indexType : IndexType.values()) {
      indexTypeValues.add(indexType.name());
    }
    for (MetricType metricType : MetricType.values()) {
      metricTypeValues.add(metricType.name());
    }

    put("embeddingModel", new ConsumerValidator<>((config, value) -> {
      // The struct is turned into a model by the shared factory.
      EmbeddingModel embeddingModel = EmbeddingModelFactory.getInstance().get(value);
      config.setEmbeddingModel(embeddingModel);
    }, Collections.singletonList(CFStructValidator.INSTANCE)));

    put("collectionName", new ConsumerValidator<>((config, value) -> config.setCollectionName(
        typeCaster.getStringProperty(value)), Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    put("databaseName", new ConsumerValidator<>((config, value) -> config.setDatabaseName(
        typeCaster.getStringProperty(value)), Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    // dimension is checked for null before positivity, so it must be supplied and above zero.
    put("dimension", new ConsumerValidator<>((config, value) -> config.setDimension(
        typeCaster.getIntegerProperty(value)), Arrays.asList(NotNullValidator.INSTANCE,
        new CFPositiveIntegerValidator("dimension"))));

    // A null metric defaults to COSINE's enum name; any other value is stored as given, keeping
    // the caller's letter case.
    put("metricType", new ConsumerValidator<>((config, value) -> config.setMetricType(
        value == null ? MetricType.COSINE.name() : typeCaster.getStringProperty(value)),
        Collections.singletonList(new EnumValidator(metricTypeValues, "metricType"))));

    // A null index type defaults to the name that IndexType reports for HNSW.
    put("indexType", new ConsumerValidator<>((config, value) -> config.setIndexType(
        value == null ? IndexType.HNSW.getName() : typeCaster.getStringProperty(value)),
        Collections.singletonList(new EnumValidator(indexTypeValues, "indexType"))));

    // The URL must be non-empty and use one of the schemes in the set passed to UrlValidator, http
    // or https.
    put("url", new ConsumerValidator<>((config, value) -> config.setUrl(
        typeCaster.getStringProperty(value)), Arrays.asList(NonEmptyStringValidator.INSTANCE,
        new UrlValidator("url", Set.of("http", "https")))));

    put("apiKey", new ConsumerValidator<>((config, value) -> config.setApiKey(
        typeCaster.getStringProperty(value)), Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    put("username", new ConsumerValidator<>((config, value) -> config.setUsername(
        typeCaster.getStringProperty(value)), Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    put("password", new ConsumerValidator<>((config, value) -> config.setPassword(
        typeCaster.getStringProperty(value)), Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

    // A new ConnectionSettings is created on each call, starting from its field defaults, so
    // values from an earlier config never carry over before the struct entries are applied.
    put("connectionSettings", new ConsumerValidator<>((config, value) -> {
      ConnectionSettings connectionSettings = new ConnectionSettings();
      ValidatorFiller.INSTANCE.fillObject(connectionSettings, typeCaster.getMapProperty(value),
          ConnectionSettings.getConsumerMap());
      config.setConnectionSettings(connectionSettings);
    }, Collections.singletonList(CFStructValidator.INSTANCE)));

    // Same pattern as connectionSettings, but RetrySettings is filled through its own consumer
    // map.
    put("retrySettings", new ConsumerValidator<>((config, value) -> {
      RetrySettings retrySettings = new RetrySettings();
      ValidatorFiller.INSTANCE.fillObject(retrySettings, typeCaster.getMapProperty(value),
          RetrySettings.getConsumerMap());
      config.setRetrySettings(retrySettings);
    }, Collections.singletonList(CFStructValidator.INSTANCE)));
  }
}
