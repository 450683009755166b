/*
 * Runs each client job end to end. The tests share a MilvusServer, a framework with a started
 * BundleActivator, and a VectorStoreService set in ServiceFactory; all are set up once before the
 * tests and torn down once after them. Each test builds a config struct for a new collection, asks
 * the MILVUS provider from the service for a configuration and then a client, and calls the
 * client's methods by name through Invokable.invoke. Search results come back as lists of maps
 * holding id, text, metadata and score, and failures are checked by exception type and message.
 */
package coldfusion.vectorstore.milvus;

import static coldfusion.vectorstore.milvus.MilvusConfigurationTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;
import coldfusion.vectorstore.common.exception.ClientInitializationException;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import io.grpc.Server;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import standin.HostExample;
import standin.MilvusServer;

/** Each job as a CFML page runs it: through the started bundle's provider, against the Milvus stand-in. */
class MilvusJobsTest {
  /**
   * Started with port 0, so the system picks a free port, which config reads back with getPort.
   */
  private static Server milvus;
  private static Framework framework;
  private static BundleActivator activator;
  /**
   * Counter that gives every config its own collection name. It is incremented before use, so
   * names start at jobs_1, and it is never reset between tests.
   */
  private static int collections;

  @BeforeAll
  static void startHost() throws Exception {
    milvus = MilvusServer.start(0);
    framework = HostExample.startFramework();
    // This must come before activator.start so that the provider lands in this service, where
    // client looks it up.
    ServiceFactory.setVectorStoreService(new VectorStoreService());
    activator = new BundleActivator();
    activator.start(framework.getBundleContext());
  }

  @AfterAll
  static void stopHost() throws Exception {
    // Teardown runs in reverse order of setup: the provider is withdrawn before the framework
    // stops, and the server is shut down last.
    activator.stop(framework.getBundleContext());
    framework.stop();
    milvus.shutdownNow();
  }

  /** A configuration struct for a new collection on the given server. */
  private static Struct config(Server server) {
    // "local" is the only embedding provider that EmbeddingModelFactory accepts. It gives
    // all-MiniLM-L6-v2, whose vectors have 384 values, which matches the dimension here.
    return struct("url", "http://localhost:" + server.getPort(), "collectionName", "jobs_" + ++collections,
        "dimension", 384, "embeddingModel", struct("provider", "local"));
  }

  private static Invokable client(Struct config) {
    VectorStoreSpi provider = ServiceFactory.getVectorStoreService(false)
        .getServiceProvider(VectorStoreProvider.MILVUS);
    // Either step can throw: getConfiguration on a bad field, and getServiceClient on an
    // unreachable server or on a collection that disagrees with the config, as later tests show.
    return (Invokable) provider.getServiceClient(provider.getConfiguration(config));
  }

  private static Object call(Invokable client, String method, Object... args) throws Throwable {
    // Arguments travel as an Object[], and the page context is null because no page is running.
    return client.invoke(method, args, null);
  }

  /** A client of a new collection holding three entries. */
  private static Invokable clientWithDocuments() throws Throwable {
    Invokable client = client(config(milvus));
    // addAll is expected to return the given ids in input order.
    assertEquals(List.of("cat", "dog", "db"), call(client, "addAll", List.of(
        struct("id", "cat", "text", "The cat sleeps on the warm windowsill.", "metadata", struct("topic", "pets")),
        struct("id", "dog", "text", "Dogs love to play fetch in the park.", "metadata", struct("topic", "pets")),
        struct("id", "db", "text", "Relational databases store rows in tables.", "metadata",
            struct("topic", "databases")))));
    return client;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> search(Invokable client, Struct query) throws Throwable {
    return (List<Map<String, Object>>) call(client, "search", query);
  }

  private static Set<Object> remainingIds(Invokable client) throws Throwable {
    // This relies on a search without topK returning every entry of these three-entry collections,
    // as the size check of 3 in the first test shows.
    return search(client, struct("text", "anything")).stream().map(result -> result.get("id"))
        .collect(Collectors.toSet());
  }

  @Test
  void addAllThenSearchGivesTheNearestFirst() throws Throwable {
    List<Map<String, Object>> results = search(clientWithDocuments(), struct("text", "Which table holds the rows?"));
    // The query shares "table" and "rows" with the db text, so db ranks first, and the scores fall
    // from the first result to the second.
    assertEquals("db", results.get(0).get("id"));
    assertEquals(3, results.size());
    assertTrue((Double) results.get(0).get("score") > (Double) results.get(1).get("score"));
  }

  @Test
  void addStoresOneEntry() throws Throwable {
    Invokable client = client(config(milvus));
    // add is given no id and returns one, which a search with topK 1 then finds again.
    Object id = call(client, "add", struct("text", "A parrot can learn to say words.", "metadata",
        struct("topic", "birds")));
    Map<String, Object> result = search(client, struct("text", "parrot", "topK", 1)).get(0);
    assertEquals(id, result.get("id"));
    assertEquals("A parrot can learn to say words.", result.get("text"));
    assertEquals(Map.of("topic", "birds"), result.get("metadata"));
  }

  @Test
  void searchWithAFilterKeepsMatchingMetadata() throws Throwable {
    // The query "tables" leans toward db, yet only the two pets entries come back, so the filter
    // excludes entries however close they are.
    List<Map<String, Object>> results = search(clientWithDocuments(), struct("text", "tables", "filter",
        struct("topic", "pets")));
    assertEquals(Set.of("cat", "dog"), results.stream().map(result -> result.get("id")).collect(Collectors.toSet()));
  }

  @Test
  void deleteRemovesOneEntry() throws Throwable {
    Invokable client = clientWithDocuments();
    call(client, "delete", "cat");
    assertEquals(Set.of("dog", "db"), remainingIds(client));
  }

  @Test
  void deleteAllTakesIdsOrAMetadataStruct() throws Throwable {
    Invokable client = clientWithDocuments();
    call(client, "deleteAll", List.of("cat"));
    assertEquals(Set.of("dog", "db"), remainingIds(client));
    // A metadata struct, instead of a list of ids, deletes every entry whose metadata matches it,
    // here only db.
    call(client, "deleteAll", struct("topic", "databases"));
    assertEquals(Set.of("dog"), remainingIds(client));
  }

  @Test
  void deleteCollectionDropsIt() throws Throwable {
    Struct config = config(milvus);
    Invokable client = client(config);
    call(client, "deleteCollection");
    // Searching a collection that has been dropped must raise VectorStoreException carrying the
    // COLLECTION_NOT_FOUND message filled with the collection's name.
    VectorStoreException e = assertThrows(VectorStoreException.class, () -> search(client, struct("text", "x")));
    assertEquals(RB.getString(BaseVectorStoreClient.class, "COLLECTION_NOT_FOUND", config.get("collectionName")),
        e.getMessage());
  }

  @Test
  void getConfigurationGivesTheCollectionAndMetric() throws Throwable {
    Struct config = config(milvus);
    config.put("metricType", "IP");
    VectorStoreConfiguration result = (VectorStoreConfiguration) call(client(config), "getConfiguration");
    assertEquals(config.get("collectionName"), result.getCollectionIdentifier());
    // The metric "IP" is expected to come back under the name "Dot".
    assertEquals("Dot", result.getMetricTypeAsString());
  }

  @Test
  void invokeRefusesUnknownMethodsAndWrongArgumentCounts() throws Throwable {
    Invokable client = client(config(milvus));
    // An unknown method name, a missing argument and an extra argument each raise
    // UnsupportedBaseTypeException.
    assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "upsert", struct()));
    assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "search"));
    assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "deleteCollection", "x"));
  }

  @Test
  void anExistingCollectionMustMatchTheConfiguration() {
    Struct config = config(milvus);
    // The first client creates the collection with dimension 384 and the default COSINE metric.
    // The later clients reuse the name, so their configs are checked against the existing
    // collection.
    client(config);
    config.put("dimension", 8);
    assertThrows(DimensionMismatchException.class, () -> client(config));
    config.put("dimension", 384);
    config.put("metricType", "L2");
    // A metric that differs from the collection's fails field validation, and the message names
    // the collection, then the existing metric, then the requested one.
    FieldValidationFailedException e = assertThrows(FieldValidationFailedException.class, () -> client(config));
    assertEquals(RB.getString(MilvusConfiguration.class, "METRIC_TYPE_MISMATCH", config.get("collectionName"),
        "COSINE", "L2"), e.getMessage());
  }

  @Test
  void nothingListeningFailsTheClient() throws Exception {
    int freePort;
    // The socket is closed before the port is used, so nothing is listening there.
    try (ServerSocket socket = new ServerSocket(0)) {
      freePort = socket.getLocalPort();
    }
    Struct config = config(milvus);
    config.put("url", "http://localhost:" + freePort);
    // A short connectionTimeout of 300 keeps the test quick, and the failure surfaces when the
    // client is created.
    config.put("connectionSettings", struct("connectionTimeout", 300));
    assertThrows(ClientInitializationException.class, () -> client(config));
  }

  @Test
  void aServerGoneAfterConnectingIsUnavailable() throws Exception {
    // This test uses its own server so that shutting it down leaves the shared server running.
    Server server = MilvusServer.start(0);
    Struct config = config(server);
    Invokable client = client(config);
    // awaitTermination makes sure the server is gone before the search runs.
    server.shutdownNow().awaitTermination();
    VectorStoreException e = assertThrows(VectorStoreException.class, () -> search(client, struct("text", "x")));
    assertEquals(RB.getString(BaseVectorStoreClient.class, "SERVER_UNAVAILABLE", config.get("collectionName")),
        e.getMessage());
  }
}
