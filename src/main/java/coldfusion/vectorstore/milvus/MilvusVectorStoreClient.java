/*
 * Connects ColdFusion code to a Milvus vector store: the base class carries the operations, and
 * this subclass supplies the embedding store from MilvusConfiguration, drops the collection
 * through the configuration's stored client, and maps failures to ServiceErrorResult categories.
 * classify checks exception types in a fixed order and is also used by MilvusConfiguration while
 * connecting. invoke looks up a method name in a static table of lambdas, each of which checks the
 * argument count, converts arguments with Cast and calls the matching method; the elapsed time is
 * logged at debug level.
 */
package coldfusion.vectorstore.milvus;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.InvokeMethodInvocationMap;
import coldfusion.runtime.MethodInvoker;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.milvus.client.MilvusServiceClient;
import io.milvus.exception.MilvusException;
import io.milvus.param.collection.DropCollectionParam;

import jakarta.servlet.jsp.PageContext;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Vector store client for Milvus using LangChain4j's MilvusEmbeddingStore.
 *
 * <p>This implementation delegates to LangChain4j's Milvus integration
 * while providing ColdFusion-specific configuration and exception handling.</p>
 *
 * @see MilvusConfiguration
 */
@GenerateCFInvoke(
    includeInherited = true,
    sourceRoots = {"../../../../vectorstore-common/src/main/java"}
)
public class MilvusVectorStoreClient extends BaseVectorStoreClient implements Invokable {

    public MilvusVectorStoreClient(VectorStoreConfiguration configuration) {
        // Log output goes to the server log through the base class's logger.
        super(CFLogs.SERVER_LOG, configuration);
        logger.info("MilvusVectorStoreClient initialized with LangChain4j MilvusEmbeddingStore");
    }

    @Override
    protected EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration) {
        // The cast requires a MilvusConfiguration; any other configuration type throws
        // ClassCastException.
        MilvusConfiguration milvusConfiguration = (MilvusConfiguration) configuration;
        // Also stores the Milvus client on the configuration and clears its API key and password.
        return milvusConfiguration.getEmbeddingStore();
    }

    @Override
    protected void doDeleteCollection() {
        MilvusConfiguration milvusConfig =
                (MilvusConfiguration) this.configuration;

        // Set only after getEmbeddingStore has created the client on this same configuration.
        MilvusServiceClient milvusClient = milvusConfig.getMilvusClient();

        // A null client means the store was never created, so there is nothing to drop the
        // collection with.
        if (milvusClient == null) {
            throw new IllegalStateException(
                    RB.getString(BaseVectorStoreClient.class, "CLIENT_NOT_INITIALIZED", "Milvus"));
        }

        milvusClient.dropCollection(DropCollectionParam.newBuilder()
                .withCollectionName(milvusConfig.getCollectionName())
                .build());
    }

    @Override
    protected ServiceErrorResult classifyException(Exception ex) {
        return classify(ex);
    }

    static ServiceErrorResult classify(Exception ex) {
        // Exception types are looked up with findCause in priority order (gRPC status, Milvus
        // exception, socket error, unknown host, socket timeout) and the first one found decides
        // the category. For example, an UnknownHostException yields SERVER_UNAVAILABLE and a
        // SocketTimeoutException yields TIMEOUT.
        return ServiceErrorResult.findCause(ex, StatusRuntimeException.class).map(MilvusVectorStoreClient::classifyGrpcStatus)
                .or(() -> ServiceErrorResult.findCause(ex, MilvusException.class).map(MilvusVectorStoreClient::classifyMilvusException))
                .or(() -> ServiceErrorResult.findCause(ex, SocketException.class).map(se -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, UnknownHostException.class).map(uh -> ServiceErrorResult.SERVER_UNAVAILABLE))
                .or(() -> ServiceErrorResult.findCause(ex, SocketTimeoutException.class).map(st -> ServiceErrorResult.TIMEOUT)).orElseGet(() -> {
                    // When no known type is found, only the top-level message is checked for the
                    // text "Connection refused".
                    String msg = ex.getMessage();
                    if (msg != null && msg.contains("Connection refused")) {
                        return ServiceErrorResult.SERVER_UNAVAILABLE;
                    }
                    return ServiceErrorResult.UNKNOWN;
                });
    }

    private static ServiceErrorResult classifyMilvusException(MilvusException me) {
        // A Milvus exception with no message cannot be described, so it is UNKNOWN.
        if (me.getMessage() == null) {
            return ServiceErrorResult.UNKNOWN;
        }
        // Matching ignores case, so "Collection Not Found" also maps to COLLECTION_NOT_FOUND.
        if (me.getMessage().toLowerCase().contains("collection not found")) {
            return ServiceErrorResult.COLLECTION_NOT_FOUND;
        }
        // Any other Milvus message is passed on as both message and detail.
        return new ServiceErrorResult(false, me.getMessage(), me.getMessage(), true);
    }

    private static ServiceErrorResult classifyGrpcStatus(StatusRuntimeException sre) {
        // Known status codes map to fixed categories; for example, both PERMISSION_DENIED and
        // UNAUTHENTICATED become AUTH_FAILURE, and any NOT_FOUND becomes COLLECTION_NOT_FOUND.
        Status.Code code = sre.getStatus().getCode();

        if (code == Status.Code.UNAVAILABLE) {
            return ServiceErrorResult.SERVER_UNAVAILABLE;
        } else if (code == Status.Code.NOT_FOUND) {
            return ServiceErrorResult.COLLECTION_NOT_FOUND;
        } else if (code == Status.Code.DEADLINE_EXCEEDED) {
            return ServiceErrorResult.TIMEOUT;
        } else if (code == Status.Code.PERMISSION_DENIED || code == Status.Code.UNAUTHENTICATED) {
            return ServiceErrorResult.AUTH_FAILURE;
        } else if (code == Status.Code.RESOURCE_EXHAUSTED) {
            return ServiceErrorResult.RATE_LIMITED;
        }

        // For other codes, the status description is used first and the exception message second;
        // if both are null the result is UNKNOWN.
        String msg = sre.getStatus().getDescription();
        if (msg == null) {
            msg = sre.getMessage();
        }
        if (msg == null) {
            return ServiceErrorResult.UNKNOWN;
        }
        return new ServiceErrorResult(false, msg, msg, true);
    }

    // Filled once in the static block below; invoke looks methods up here by exact name.
    private static InvokeMethodInvocationMap<MilvusVectorStoreClient> __invokeMethodInvocationMap = new InvokeMethodInvocationMap();

    static {
        __invokeMethodInvocationMap.put("getConfiguration", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            // Null arguments count as zero, so only methods taking no arguments accept them.
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 0: {
                    return instance.getConfiguration();
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("getConfiguration", instance);
                }
            }
        });
        __invokeMethodInvocationMap.put("add", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 1: {
                    // The single argument is converted to a map with Cast._Map before the call.
                    return instance.add(Cast._Map(args[0]));
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("add", instance);
                }
            }
        });
        __invokeMethodInvocationMap.put("addAll", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 1: {
                    return instance.addAll(Cast._List(args[0]));
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("addAll", instance);
                }
            }
        });
        __invokeMethodInvocationMap.put("delete", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 1: {
                    // delete returns nothing, so the entry returns null to the caller.
                    instance.delete(Cast._String(args[0]));
                    return null;
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("delete", instance);
                }
            }
        });
        __invokeMethodInvocationMap.put("deleteAll", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 1: {
                    // The argument is passed on without conversion.
                    instance.deleteAll(args[0]);
                    return null;
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteAll", instance);
                }
            }
        });
        __invokeMethodInvocationMap.put("search", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 1: {
                    return instance.search(Cast._Map(args[0]));
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("search", instance);
                }
            }
        });
        __invokeMethodInvocationMap.put("deleteCollection", (obj, args) -> {
            MilvusVectorStoreClient instance = (MilvusVectorStoreClient) obj;
            int def_length = args != null ? args.length : 0;
            switch (def_length) {
                case 0: {
                    // Takes no arguments; it uses the collection named in the configuration.
                    instance.deleteCollection();
                    return null;
                }
                default: {
                    throw new CfJspPage.UnsupportedBaseTypeException("deleteCollection", instance);
                }
            }
        });
    }

    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        MethodInvoker<MilvusVectorStoreClient> mi = __invokeMethodInvocationMap.get(methodName);
        // An unknown name throws the same exception as a wrong argument count.
        if (mi == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        logger.debug("milvus service method " + methodName + " invoked and started excecution... ");
        long startTime = System.currentTimeMillis();
        // An exception from the method propagates from here, so the completion message and timing
        // are logged only on success.
        Object invokeObject = mi.invoke(this, args);
        long endTime = System.currentTimeMillis();
        long timeElapsed = endTime - startTime;
        logger.debug("milvus service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
        return invokeObject;
    }
}
