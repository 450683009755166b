// Stand-in for the host server's class of the same name (see README).
package coldfusion.vectorstore.common.exception;

public class ClientInitializationException extends RuntimeException {
  public ClientInitializationException(String provider, Throwable cause) {
    super("The " + provider + " vector store client could not be initialized: " + cause.getMessage(), cause);
  }
}
