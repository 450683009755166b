/*
 * Checks how MilvusVectorStoreClient.classify maps a failure to a ServiceErrorResult. Well-known
 * gRPC statuses map to the shared keyed results, and another status maps to a result carrying the
 * status description. MilvusException, gRPC and socket errors are found anywhere along the cause
 * chain, and a message alone can still identify a refused connection. An unrecognised error gives
 * an unclassified result.
 */
package coldfusion.vectorstore.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.common.ServiceErrorResult;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.milvus.exception.MilvusException;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

class MilvusVectorStoreClientTest {

  private static ServiceErrorResult classify(Status status) {
    // Wraps the status the way a failed gRPC call surfaces it.
    return MilvusVectorStoreClient.classify(new StatusRuntimeException(status));
  }

  @Test
  void classifiesGrpcStatuses() {
    assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, classify(Status.UNAVAILABLE));
    assertSame(ServiceErrorResult.COLLECTION_NOT_FOUND, classify(Status.NOT_FOUND));
    assertSame(ServiceErrorResult.TIMEOUT, classify(Status.DEADLINE_EXCEEDED));
    assertSame(ServiceErrorResult.AUTH_FAILURE, classify(Status.UNAUTHENTICATED));
    assertSame(ServiceErrorResult.RATE_LIMITED, classify(Status.RESOURCE_EXHAUSTED));
    // INTERNAL has no keyed result, so the result is classified but holds the description "disk
    // full" as its own message.
    ServiceErrorResult other = classify(Status.INTERNAL.withDescription("disk full"));
    assertTrue(other.isClassified() && other.hasDirectMessage());
    assertEquals("disk full", other.getMessage());
  }

  @Test
  void classifiesMilvusAndSocketErrorsAnywhereInTheCauseChain() {
    // A MilvusException one level down, whose text reports a missing collection, maps to
    // COLLECTION_NOT_FOUND.
    assertSame(ServiceErrorResult.COLLECTION_NOT_FOUND, MilvusVectorStoreClient.classify(
        new RuntimeException(new MilvusException("Collection Not Found[collection=docs]", 100))));
    // A Milvus error with unrecognised text keeps its message as the detail.
    assertEquals("quota exceeded", MilvusVectorStoreClient.classify(new MilvusException("quota exceeded", 9))
        .getDetail());
    MilvusException outer = new MilvusException("retry failed", 1);
    // The outer exception's own text "retry failed" does not hide the UNAVAILABLE status in its
    // cause.
    outer.initCause(new StatusRuntimeException(Status.UNAVAILABLE));
    assertSame(ServiceErrorResult.SERVER_UNAVAILABLE, MilvusVectorStoreClient.classify(outer));
    assertSame(ServiceErrorResult.SERVER_UNAVAILABLE,
        MilvusVectorStoreClient.classify(new IllegalStateException(new SocketException("reset"))));
    assertSame(ServiceErrorResult.TIMEOUT, MilvusVectorStoreClient.classify(new SocketTimeoutException()));
    // With no typed cause at all, a message reading "Connection refused" is still classed as
    // SERVER_UNAVAILABLE.
    assertSame(ServiceErrorResult.SERVER_UNAVAILABLE,
        MilvusVectorStoreClient.classify(new RuntimeException("Connection refused: localhost/127.0.0.1:19530")));
  }

  @Test
  void leavesUnknownErrorsUnclassified() {
    // "boom" matches no rule, so isClassified is false.
    assertFalse(MilvusVectorStoreClient.classify(new IllegalStateException("boom")).isClassified());
  }
}
