/*
 * Operations a repository offers for storing entities of type T in OpenSearch and for managing the
 * indices that a definition string identifies.
 */
package de.sysaria.minf.registry.os.repository.base;

import java.io.IOException;
import java.util.Collection;

import org.opensearch.client.opensearch._types.OpenSearchException;

public interface OsRepository<T> {

	// document handling

	public void saveAll(Collection<T> entities) throws OpenSearchException, IOException;

	public void save(T entity) throws OpenSearchException, IOException;

	public void deleteAll() throws OpenSearchException, IOException;

	// index handling

	public boolean indexExists(String definition) throws OpenSearchException, IOException;

	public void createIndex(String definition) throws OpenSearchException, IOException;

	/**
	 * Creates the index only when indexExists reports it is absent.
	 */
	public void ensureIndexExists(String definition) throws OpenSearchException, IOException;

	public void deleteIndex(String definition) throws OpenSearchException, IOException;

}
