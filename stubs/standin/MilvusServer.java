// Stand-in for a Milvus server (see README): no Milvus can be installed here. It answers, on
// loopback, the gRPC calls of the Milvus Java SDK that this plug-in and LangChain4j's
// MilvusEmbeddingStore make, and keeps its collections in memory. Like a server without
// authentication, it accepts any credentials and database name unchecked.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.JSONArray;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;
import io.milvus.grpc.VectorField;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Only the RPCs overridden here are served; every other MilvusService call falls to the generated
 * base class, which answers with gRPC status UNIMPLEMENTED rather than a Milvus status. An
 * exception thrown by a handler, as for an unsupported data type or expression, also reaches the
 * client as a gRPC UNKNOWN error, not as a Milvus error code.
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {
  private static final Status OK = Status.getDefaultInstance();
  /** One term of a filter expression: field or field["key"], an operator, a JSON literal, then "and" or the end. */
  private static final Pattern TERM = Pattern.compile(
      "\\s*(\\w+)(?:\\[\"((?:[^\"\\\\]|\\\\.)*)\"])?\\s*(==|!=|in)\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\]]*\\]|\\S+)"
          + "\\s*(?:and\\b|$)");

  private final Map<String, Collection> collections = new HashMap<>();

  /** A collection: its schema as created, the params of its index and its rows (field name to value). */
  private static final class Collection {
    private final CollectionSchema schema;
    private IndexDescription index;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    private Collection(CollectionSchema schema) {
      this.schema = schema;
    }
  }

  /** Listens on loopback at the port, or on a free one when the port is 0. */
  public static Server start(int port) throws IOException {
    return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(new MilvusServer()).build().start();
  }

  public static void main(String[] args) throws Exception {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 19530);
    System.out.println("Milvus stand-in listening on localhost:" + server.getPort());
    server.awaitTermination();
  }

  private static Status notFound(String collectionName) {
    return Status.newBuilder().setCode(100).setErrorCode(ErrorCode.CollectionNotExists)
        .setReason("collection not found[collection=" + collectionName + "]").build();
  }

  private static <T> void reply(StreamObserver<T> observer, T response) {
    observer.onNext(response);
    observer.onCompleted();
  }

  @Override
  public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
    reply(observer, ConnectResponse.newBuilder().setStatus(OK).build());
  }

  @Override
  public synchronized void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
    reply(observer, BoolResponse.newBuilder().setValue(collections.containsKey(request.getCollectionName())).build());
  }

  @Override
  public synchronized void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
    try {
      CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
      collections.putIfAbsent(request.getCollectionName(), new Collection(schema));
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("invalid schema", e);
    }
    reply(observer, OK);
  }

  @Override
  public synchronized void describeCollection(DescribeCollectionRequest request,
      StreamObserver<DescribeCollectionResponse> observer) {
    Collection collection = collections.get(request.getCollectionName());
    reply(observer, collection == null
        ? DescribeCollectionResponse.newBuilder().setStatus(notFound(request.getCollectionName())).build()
        : DescribeCollectionResponse.newBuilder().setStatus(OK).setSchema(collection.schema)
            .setCollectionName(request.getCollectionName()).build());
  }

  @Override
  public synchronized void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
    reply(observer, collections.remove(request.getCollectionName()) == null
        ? notFound(request.getCollectionName()) : OK);
  }

  @Override
  public synchronized void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
    Collection collection = collections.get(request.getCollectionName());
    if (collection != null) {
      // The index is built at once: it is reported finished from now on.
      collection.index = IndexDescription.newBuilder().setIndexName(request.getIndexName())
          .setFieldName(request.getFieldName()).addAllParams(request.getExtraParamsList())
          .setState(IndexState.Finished).build();
    }
    reply(observer, collection == null ? notFound(request.getCollectionName()) : OK);
  }

  @Override
  public synchronized void describeIndex(DescribeIndexRequest request, StreamObserver<DescribeIndexResponse> observer) {
    Collection collection = collections.get(request.getCollectionName());
    DescribeIndexResponse.Builder response = DescribeIndexResponse.newBuilder();
    if (collection == null) {
      response.setStatus(notFound(request.getCollectionName()));
    } else if (collection.index == null
        || !request.getFieldName().isEmpty() && !request.getFieldName().equals(collection.index.getFieldName())) {
      response.setStatus(Status.newBuilder().setCode(700).setErrorCode(ErrorCode.IndexNotExist)
          .setReason("index not found[collection=" + request.getCollectionName() + "]"));
    } else {
      response.setStatus(OK).addIndexDescriptions(collection.index);
    }
    reply(observer, response.build());
  }

  @Override
  public synchronized void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
    // Rows are always in memory: loading has nothing to do.
    reply(observer, collections.containsKey(request.getCollectionName()) ? OK : notFound(request.getCollectionName()));
  }

  @Override
  public synchronized void showCollections(ShowCollectionsRequest request,
      StreamObserver<ShowCollectionsResponse> observer) {
    // An empty list of names gives an empty answer here, whereas Milvus then lists every
    // collection; each named collection is reported as fully loaded.
    ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder().setStatus(OK);
    for (String name : request.getCollectionNamesList()) {
      if (!collections.containsKey(name)) {
        reply(observer, ShowCollectionsResponse.newBuilder().setStatus(notFound(name)).build());
        return;
      }
      response.addCollectionNames(name).addInMemoryPercentages(100);
    }
    reply(observer, response.build());
  }

  @Override
  public synchronized void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
    Collection collection = collections.get(request.getCollectionName());
    if (collection == null) {
      reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
      return;
    }
    List<Map<String, Object>> rows = new ArrayList<>();
    for (int i = 0; i < request.getNumRows(); i++) {
      rows.add(new HashMap<>());
    }
    for (FieldData field : request.getFieldsDataList()) {
      List<?> values = columnOf(field);
      for (int i = 0; i < rows.size(); i++) {
        rows.get(i).put(field.getFieldName(), values.get(i));
      }
    }
    collection.rows.addAll(rows);
    // The result carries only the insert count, without the primary keys of the new rows that
    // Milvus returns; fields are not checked against the schema, and no ids are generated for
    // them.
    reply(observer, MutationResult.newBuilder().setStatus(OK).setInsertCnt(rows.size()).build());
  }

  @Override
  public synchronized void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
    Collection collection = collections.get(request.getCollectionName());
    if (collection == null) {
      reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
      return;
    }
    int before = collection.rows.size();
    collection.rows.removeIf(matcher(request.getExpr()));
    reply(observer, MutationResult.newBuilder().setStatus(OK).setDeleteCnt(before - collection.rows.size()).build());
  }

  @Override
  public synchronized void search(SearchRequest request, StreamObserver<SearchResults> observer) {
    Collection collection = collections.get(request.getCollectionName());
    if (collection == null) {
      reply(observer, SearchResults.newBuilder().setStatus(notFound(request.getCollectionName())).build());
      return;
    }
    Map<String, String> params = new HashMap<>();
    request.getSearchParamsList().forEach(param -> params.put(param.getKey(), param.getValue()));
    String vectorField = params.get("anns_field");
    String metric = params.getOrDefault("metric_type", "COSINE").toUpperCase();
    int topK = Integer.parseInt(params.get("topk"));
    List<Map<String, Object>> candidates = collection.rows.stream().filter(matcher(request.getDsl()))
        .collect(Collectors.toList());
    String primaryKey = collection.schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey)
        .findFirst().map(FieldSchema::getName).orElse("id");

    SearchResultData.Builder data = SearchResultData.newBuilder().setTopK(topK)
        .addAllOutputFields(request.getOutputFieldsList());
    StringArray.Builder ids = StringArray.newBuilder();
    List<Map<String, Object>> hits = new ArrayList<>();
    List<ByteString> queries = parsePlaceholders(request.getPlaceholderGroup());
    for (ByteString query : queries) {
      float[] target = toFloats(query);
      Comparator<Map.Entry<Map<String, Object>, Double>> byScore = Map.Entry.comparingByValue();
      List<Map.Entry<Map<String, Object>, Double>> best = candidates.stream()
          .map(row -> Map.entry(row, score(metric, target, (float[]) row.get(vectorField))))
          .sorted(metric.equals("L2") ? byScore : byScore.reversed())
          .limit(topK).collect(Collectors.toList());
      for (Map.Entry<Map<String, Object>, Double> hit : best) {
        // Ids always go out as strings, so only a VarChar primary key works; Milvus also allows
        // Int64 keys and returns them as integer ids.
        ids.addData((String) hit.getKey().get(primaryKey));
        data.addScores(hit.getValue().floatValue());
        hits.add(hit.getKey());
      }
      data.addTopks(best.size());
    }
    data.setNumQueries(queries.size()).setIds(IDs.newBuilder().setStrId(ids));
    for (String name : request.getOutputFieldsList()) {
      collection.schema.getFieldsList().stream().filter(field -> field.getName().equals(name)).findFirst()
          .ifPresent(field -> data.addFieldsData(fieldDataOf(field, hits)));
    }
    reply(observer, SearchResults.newBuilder().setStatus(OK).setResults(data).build());
  }

  private static List<ByteString> parsePlaceholders(ByteString group) {
    try {
      // Only the first placeholder is read, and its values are always taken as float vectors;
      // Milvus also takes other vector types, such as binary vectors.
      return PlaceholderGroup.parseFrom(group).getPlaceholders(0).getValuesList();
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("invalid placeholder group", e);
    }
  }

  /** The SDK sends each query vector as little-endian floats. */
  private static float[] toFloats(ByteString bytes) {
    FloatBuffer buffer = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
    float[] vector = new float[buffer.remaining()];
    buffer.get(vector);
    return vector;
  }

  /** COSINE and IP: the higher the nearer; L2 (the squared distance): the lower the nearer. */
  private static double score(String metric, float[] a, float[] b) {
    double dot = 0;
    double normA = 0;
    double normB = 0;
    double squaredDistance = 0;
    for (int i = 0; i < a.length; i++) {
      dot += a[i] * b[i];
      normA += a[i] * a[i];
      normB += b[i] * b[i];
      squaredDistance += (a[i] - b[i]) * (a[i] - b[i]);
    }
    switch (metric) {
      case "IP":
        return dot;
      case "L2":
        return squaredDistance;
      default:
        return dot / Math.sqrt(normA * normB);
    }
  }

  /** The values of an inserted column: strings, JSON bytes or float vectors. */
  private static List<?> columnOf(FieldData field) {
    // Only these three types can be inserted; scalar types that Milvus accepts, such as Int64,
    // Float or Bool, are refused here.
    switch (field.getType()) {
      case VarChar:
        return field.getScalars().getStringData().getDataList();
      case JSON:
        return field.getScalars().getJsonData().getDataList();
      case FloatVector:
        int dim = (int) field.getVectors().getDim();
        List<Float> floats = field.getVectors().getFloatVector().getDataList();
        List<float[]> vectors = new ArrayList<>();
        for (int start = 0; start < floats.size(); start += dim) {
          float[] vector = new float[dim];
          for (int i = 0; i < dim; i++) {
            vector[i] = floats.get(start + i);
          }
          vectors.add(vector);
        }
        return vectors;
      default:
        throw new IllegalArgumentException("data type " + field.getType() + " is not supported");
    }
  }

  /** The column of the rows for a field of the schema, as a search returns it. */
  private static FieldData fieldDataOf(FieldSchema field, List<Map<String, Object>> rows) {
    FieldData.Builder data = FieldData.newBuilder().setType(field.getDataType()).setFieldName(field.getName())
        .setFieldId(field.getFieldID());
    switch (field.getDataType()) {
      case VarChar:
        StringArray.Builder strings = StringArray.newBuilder();
        rows.forEach(row -> strings.addData((String) row.get(field.getName())));
        return data.setScalars(ScalarField.newBuilder().setStringData(strings)).build();
      case JSON:
        JSONArray.Builder jsons = JSONArray.newBuilder();
        rows.forEach(row -> jsons.addData((ByteString) row.get(field.getName())));
        return data.setScalars(ScalarField.newBuilder().setJsonData(jsons)).build();
      case FloatVector:
        FloatArray.Builder floats = FloatArray.newBuilder();
        rows.forEach(row -> {
          for (float value : (float[]) row.get(field.getName())) {
            floats.addData(value);
          }
        });
        String dim = field.getTypeParamsList().stream().filter(param -> param.getKey().equals("dim"))
            .map(KeyValuePair::getValue).findFirst().orElse("0");
        return data.setVectors(VectorField.newBuilder().setDim(Long.parseLong(dim)).setFloatVector(floats)).build();
      default:
        throw new IllegalArgumentException("data type " + field.getDataType() + " is not supported");
    }
  }

  /**
   * The rows a boolean expression holds for: terms joined with "and", each comparing a field, or a
   * key of a JSON field, with ==, != or in to a literal (what MilvusEmbeddingStore sends).
   */
  private static Predicate<Map<String, Object>> matcher(String expression) {
    // Only a small part of the Milvus expression grammar is understood: there is no or, not,
    // parentheses, range comparison or like, so any other filter is refused with an exception.
    Predicate<Map<String, Object>> all = row -> true;
    Matcher term = TERM.matcher(expression);
    int end = 0;
    while (end < expression.length() && term.find(end) && term.start() == end) {
      String field = term.group(1);
      String key = term.group(2) == null ? null : JsonParser.parseString("\"" + term.group(2) + "\"").getAsString();
      String operator = term.group(3);
      JsonElement literal = JsonParser.parseString(term.group(4));
      all = all.and(row -> {
        JsonElement value = valueOf(row.get(field), key);
        switch (operator) {
          case "==":
            return value.equals(literal);
          case "!=":
            return !value.equals(literal);
          default:
            return literal.getAsJsonArray().contains(value);
        }
      });
      end = term.end();
    }
    if (!expression.substring(end).isBlank()) {
      throw new IllegalArgumentException("cannot parse expression: " + expression);
    }
    return all;
  }

  private static JsonElement valueOf(Object stored, String key) {
    if (key == null) {
      return stored instanceof String ? new JsonPrimitive((String) stored) : JsonNull.INSTANCE;
    }
    JsonElement json = JsonParser.parseString(((ByteString) stored).toStringUtf8());
    JsonElement member = json.isJsonObject() ? json.getAsJsonObject().get(key) : null;
    return member == null ? JsonNull.INSTANCE : member;
  }
}
