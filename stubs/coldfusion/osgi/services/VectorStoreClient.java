// Stand-in for the host server's class of the same name (see README).
package coldfusion.osgi.services;

/** A client that a vector store provider hands to CFML pages. */
public interface VectorStoreClient {
}
