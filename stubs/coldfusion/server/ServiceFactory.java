// Stand-in for the host server's class of the same name (see README).
package coldfusion.server;

public final class ServiceFactory {
  private static volatile VectorStoreService vectorStoreService;

  private ServiceFactory() {
  }

  /** Made available by the host once its vector store service runs. */
  public static void setVectorStoreService(VectorStoreService service) {
    vectorStoreService = service;
  }

  /** Null while the host has no vector store service, whether or not the caller is quiet about it. */
  public static VectorStoreService getVectorStoreService(boolean quiet) {
    return vectorStoreService;
  }
}
