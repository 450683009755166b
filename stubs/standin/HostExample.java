// A short stand-in for the host server (see README): it starts the bundle on an embedded Felix
// framework, as the host does, and runs a user's calls from a JSON file through a client of the
// vector store service, as CFML pages do.
package standin;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;
import coldfusion.vectorstore.milvus.BundleActivator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/** Usage: HostExample calls.json, where the file holds {"config": {...}, "calls": [{"method", "args"}]}. */
public final class HostExample {
  private static final ObjectMapper JSON = new ObjectMapper();

  private HostExample() {
  }

  public static void main(String[] args) throws Exception {
    JsonNode file = JSON.readTree(new File(args[0]));
    Framework framework = startFramework();
    ServiceFactory.setVectorStoreService(new VectorStoreService());
    BundleActivator activator = new BundleActivator();
    activator.start(framework.getBundleContext());
    int status;
    try {
      status = run(file);
    } finally {
      activator.stop(framework.getBundleContext());
      framework.stop();
      framework.waitForStop(0);
    }
    System.exit(status);
  }

  public static Framework startFramework() throws Exception {
    Framework framework = new FrameworkFactory().newFramework(Map.of(
        Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
    framework.start();
    return framework;
  }

  /** Runs the calls; 1 when no client could be had for the configuration. */
  static int run(JsonNode file) {
    Struct config = (Struct) toValue(file.get("config"));
    VectorStoreSpi provider = ServiceFactory.getVectorStoreService(false)
        .getServiceProvider(VectorStoreProvider.valueOf(config.get("provider").toString().toUpperCase()));
    Invokable client;
    try {
      client = (Invokable) provider.getServiceClient(provider.getConfiguration(config));
    } catch (RuntimeException e) {
      System.out.println("configuration failed: " + describe(e));
      return 1;
    }
    for (JsonNode call : file.get("calls")) {
      String method = call.get("method").asText();
      try {
        Object result = client.invoke(method, ((List<?>) toValue(call.get("args"))).toArray(), null);
        System.out.println(method + " -> " + format(result));
      } catch (Throwable e) {
        System.out.println(method + " failed: " + describe(e));
      }
    }
    return 0;
  }

  private static String describe(Throwable e) {
    String detail = e instanceof VectorStoreException ? " (" + ((VectorStoreException) e).getDetail() + ")" : "";
    return e.getClass().getSimpleName() + ": " + e.getMessage() + detail;
  }

  private static String format(Object result) throws Exception {
    if (result instanceof VectorStoreConfiguration) {
      VectorStoreConfiguration configuration = (VectorStoreConfiguration) result;
      result = Map.of("collection", configuration.getCollectionIdentifier(), "dimension",
          configuration.getDimension(), "metricType", configuration.getMetricTypeAsString());
    }
    return JSON.writeValueAsString(result);
  }

  /** JSON as the host's values: objects as structs, arrays as lists. */
  static Object toValue(JsonNode node) {
    if (node == null || node.isNull()) {
      return null;
    }
    if (node.isObject()) {
      Struct struct = new Struct();
      node.fields().forEachRemaining(field -> struct.put(field.getKey(), toValue(field.getValue())));
      return struct;
    }
    if (node.isArray()) {
      List<Object> list = new ArrayList<>();
      node.forEach(element -> list.add(toValue(element)));
      return list;
    }
    return node.isNumber() ? node.numberValue() : node.isBoolean() ? node.booleanValue() : node.asText();
  }
}
