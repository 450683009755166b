// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.vectorstore.exception;

import lombok.Getter;

@Getter
public class VectorStoreException extends RuntimeException {
  private final String detail;

  public VectorStoreException(String message, String detail, Throwable cause) {
    super(message, cause);
    this.detail = detail;
  }
}
