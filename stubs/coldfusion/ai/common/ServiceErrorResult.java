// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.common;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a service error was classified as. A keyed result names messages of BaseVectorStoreClient's
 * bundle; any other classified result carries its own text.
 */
@Getter
@AllArgsConstructor
public class ServiceErrorResult {
  public static final ServiceErrorResult SERVER_UNAVAILABLE = keyed("SERVER_UNAVAILABLE");
  public static final ServiceErrorResult COLLECTION_NOT_FOUND = keyed("COLLECTION_NOT_FOUND");
  public static final ServiceErrorResult TIMEOUT = keyed("TIMEOUT");
  public static final ServiceErrorResult AUTH_FAILURE = keyed("AUTH_FAILURE");
  public static final ServiceErrorResult RATE_LIMITED = keyed("RATE_LIMITED");
  public static final ServiceErrorResult UNKNOWN = new ServiceErrorResult(false, null, null, false);

  @Getter(AccessLevel.NONE)
  private final boolean keyed;
  private final String message;
  private final String detail;
  private final boolean classified;

  private static ServiceErrorResult keyed(String key) {
    return new ServiceErrorResult(true, key, key + "_DETAIL", true);
  }

  public boolean hasDirectMessage() {
    return !keyed;
  }

  public String getMessageKey() {
    return keyed ? message : null;
  }

  public String getDetailKey() {
    return keyed ? detail : null;
  }

  /** The first throwable of the given type in the cause chain, starting with the throwable itself. */
  public static <T> Optional<T> findCause(Throwable throwable, Class<T> type) {
    for (Throwable t = throwable; t != null; t = t.getCause()) {
      if (type.isInstance(t)) {
        return Optional.of(type.cast(t));
      }
    }
    return Optional.empty();
  }
}
