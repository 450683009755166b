// Stand-in for the host server's class of the same name (see README).
package coldfusion.ai.vectorstore;

public enum VectorStoreProvider {
  MILVUS
}
