/*
 * Checks how MilvusVectorStoreClientProvider.getConfiguration turns a host struct into a
 * MilvusConfiguration. Given values are cast from strings and yes/no words, nested settings
 * structs are merged with their defaults, and bad fields throw FieldValidationFailedException. The
 * struct helper builds test input from alternating keys and values, and MilvusJobsTest reuses it.
 */
package coldfusion.vectorstore.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Struct;

import java.util.List;

import org.junit.jupiter.api.Test;

class MilvusConfigurationTest {
  private final MilvusVectorStoreClientProvider provider = new MilvusVectorStoreClientProvider();

  /**
   * Arguments must alternate key then value. An odd count throws ArrayIndexOutOfBoundsException at
   * the last key, and a key that is not a String fails the cast.
   */
  static Struct struct(Object... keysAndValues) {
    Struct struct = new Struct();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return struct;
  }

  private MilvusConfiguration configure(Struct struct) {
    return (MilvusConfiguration) provider.getConfiguration(struct);
  }

  @Test
  void fillsGivenValuesAndKeepsDefaultsForTheRest() {
    // The upper-case COLLECTIONNAME still fills the collection name, because the host's structs
    // find a key whatever its case. Numbers arrive as strings ("384", "5000") and keepAlive
    // arrives as "no".
    MilvusConfiguration config = configure(struct("COLLECTIONNAME", "docs", "dimension", "384", "metricType", "l2",
        "url", "https://milvus.example:19530", "connectionSettings", struct("callTimeout", "5000", "keepAlive", "no"),
        "retrySettings", struct("maxRetries", 5, "retryOnRateLimit", null)));
    assertEquals("docs", config.getCollectionName());
    assertEquals(384, config.getDimension());
    // The lower-case "l2" is reported as Euclidean, so metric names are matched without regard to
    // case.
    assertEquals("Euclidean", config.getMetricTypeAsString());
    assertEquals(5000, config.getConnectionSettings().getCallTimeout());
    assertFalse(config.getConnectionSettings().isKeepAlive());
    // connectionTimeout was not given, so 20_000 shows a default kept beside the given callTimeout
    // in the same nested struct.
    assertEquals(20_000, config.getConnectionSettings().getConnectionTimeout());
    assertEquals(5, config.getRetrySettings().getMaxRetries());
    // retryOnRateLimit is present but null, and it still ends up true, so a null value leaves the
    // default in place.
    assertTrue(config.getRetrySettings().isRetryOnRateLimit());
    assertEquals(200, config.getRetrySettings().getInitialBackoff());

    MilvusConfiguration defaults = configure(struct("dimension", 8));
    assertEquals("COSINE", defaults.getMetricType());
    assertEquals("HNSW", defaults.getIndexType());
    // Comparing against freshly built settings checks that leaving out a settings struct keeps
    // every one of its fields at the default.
    assertEquals(new ConnectionSettings(), defaults.getConnectionSettings());
    assertEquals(new RetrySettings(), defaults.getRetrySettings());
  }

  @Test
  void rejectsBadFields() {
    // Each struct breaks one rule: a blank collection name, a URL scheme that is not allowed, a
    // missing dimension, an unknown metric, or a negative call timeout.
    for (Struct bad : List.of(struct("dimension", 8, "collectionName", ""),
        struct("dimension", 8, "url", "ftp://milvus.example"),
        struct("collectionName", "docs"),
        struct("dimension", 8, "metricType", "MANHATTAN"),
        struct("dimension", 8, "connectionSettings", struct("callTimeout", -1)))) {
      // bad.toString() becomes the failure message, which names the struct that was wrongly
      // accepted.
      assertThrows(FieldValidationFailedException.class, () -> configure(bad), bad.toString());
    }
  }
}
