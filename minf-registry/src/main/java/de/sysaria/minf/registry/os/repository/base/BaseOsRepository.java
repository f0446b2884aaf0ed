/*
 * Manages OpenSearch indices and documents for one entity type, with subclasses supplying a name
 * prefix, the target index for each entity and each entity's document id. For a given definition
 * string, the index-handling methods all use the same name: lowercased prefix, an underscore, then
 * the lowercased definition. deleteAll instead removes every index whose name starts with the
 * lowercased prefix. Entities are written singly or in one bulk request, keyed by getID.
 * collectQueryFields walks a property definition tree to choose fields for a free-text query, and
 * requestAsString renders any request as JSON.
 */
package de.sysaria.minf.registry.os.repository.base;

import com.fasterxml.jackson.core.JsonFactory;

import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition.SIMPLE_TYPES;
import de.sysaria.minf.registry.os.model.QueryField;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import org.opensearch.client.json.JsonpSerializable;
import org.opensearch.client.json.jackson.JacksonJsonpGenerator;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.cat.IndicesRequest;
import org.opensearch.client.opensearch.cat.IndicesResponse;
import org.opensearch.client.opensearch.cat.indices.IndicesRecord;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.IndexRequest;
import org.opensearch.client.opensearch.indices.CreateIndexRequest;
import org.opensearch.client.opensearch.indices.CreateIndexResponse;
import org.opensearch.client.opensearch.indices.DeleteIndexRequest;
import org.opensearch.client.opensearch.indices.DeleteIndexResponse;
import org.opensearch.client.opensearch.indices.ExistsRequest;
import org.opensearch.client.opensearch.indices.IndexSettings;
import org.opensearch.client.opensearch.indices.PutIndicesSettingsRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for interaction with opensearch index.
 * 
 *
 */
public abstract class BaseOsRepository<T> implements OsRepository<T> {

	private static final Logger log = LoggerFactory.getLogger(BaseOsRepository.class);

	// dependencies
	@Autowired
	protected OpenSearchClient client;

	/**
	 * Method to get the index name prefix
	 * 
	 * @return prefix of the index names
	 */
	protected abstract String getIndexNamePrefix();

	/**
	 * Name of the index the given entity is stored in.
	 */
	protected abstract String getIndexName(T entity);

	/**
	 * The id used by both save and saveAll, so writing a second entity with the same id into the
	 * same index replaces the first document.
	 */
	protected abstract String getID(T entity);

	@Override
	public void ensureIndexExists(String name) throws OpenSearchException, IOException {
		// The argument is a definition, not a full index name: both calls turn it into
		// prefix_definition themselves.
		if (!indexExists(name)) {
			createIndex(name);
		}
	}

	@Override
	public boolean indexExists(String definition) throws OpenSearchException, IOException {
		// The exists call yields a boolean response whose value() is true when the derived index
		// is present.
		return client.indices().exists(ExistsRequest.of(idx -> idx.index(getIndexName(definition)))).value();
	}

	@Override
	public void createIndex(String definition) throws OpenSearchException, IOException {
		String indexName = getIndexName(definition);
		// The index is created first and the settings are put in a separate request afterwards, so
		// a failed create throws before any settings are sent.
		CreateIndexRequest createIndexRequest = new CreateIndexRequest.Builder().index(indexName).build();
		CreateIndexResponse createIndexResponse = client.indices().create(createIndexRequest);
		// The "0-all" setting lets OpenSearch adjust the replica count between zero and the number
		// of available nodes.
		IndexSettings indexSettings = new IndexSettings.Builder().autoExpandReplicas("0-all").build();
		PutIndicesSettingsRequest putIndicesSettingsRequest = new PutIndicesSettingsRequest.Builder()
				.index(getIndexName(definition)).settings(indexSettings).build();
		client.indices().putSettings(putIndicesSettingsRequest);
		log.info("Creation of index [{}] acknowledged: {}", indexName, createIndexResponse.acknowledged());
	}

	/**
	 * Takes a finished index name and adds no prefix, unlike deleteIndex, which derives the name
	 * from a definition first.
	 */
	private void deleteByIndex(String indexName) throws OpenSearchException, IOException {
		DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest.Builder().index(indexName).build();
		DeleteIndexResponse deleteIndexResponse = client.indices().delete(deleteIndexRequest);
		log.info("Deletion of index [{}] acknowledged: {}", indexName, deleteIndexResponse.acknowledged());
	}

	@Override
	public void deleteIndex(String definition) throws OpenSearchException, IOException {
		deleteByIndex(getIndexName(definition));
	}

	@Override
	public void deleteAll() throws OpenSearchException, IOException {
		// Lists all indices sorted by creation date, so matching indices are deleted oldest first.
		// Only the index column is read from each record.
		IndicesRequest indicesRequest = new IndicesRequest.Builder()
				.headers("index,health,status,pri,rep,doc.count,creation.date,creation.date.string").sort("creation.date")
				.build();

		IndicesResponse indicesResponse = client.cat().indices(indicesRequest);
		for (IndicesRecord indexRecord : indicesResponse.valueBody()) {
			// The prefix is lowercased to match getIndexName. For example, prefix "Reg" matches
			// both "reg_person" and "regional", since no underscore is required.
			if (indexRecord.index().startsWith(getIndexNamePrefix().toLowerCase())) {
				DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest.Builder().index(indexRecord.index())
						.build();
				DeleteIndexResponse deleteIndexResponse = client.indices().delete(deleteIndexRequest);
				log.info("Deletion of index [{}] acknowledged: {}", indexRecord.index(),
						deleteIndexResponse.acknowledged());
			}
		}
	}

	@Override
	public void saveAll(Collection<T> entities) throws OpenSearchException, IOException {
		// A null or empty collection sends no request at all.
		if (entities == null || entities.isEmpty()) {
			return;
		}
		BulkRequest.Builder br = new BulkRequest.Builder();

		// Each entity becomes its own index operation, so one bulk request can write into several
		// indices.
		for (T entity : entities) {
			br.operations(
					op -> op.index(idx -> idx.index(getIndexName(entity)).id(getID(entity)).document(entity)));
		}

		BulkResponse result = client.bulk(br.build());
		// Per-item failures are only logged, and the method returns normally, so callers get no
		// exception for them.
		if (result.errors()) {
			log.error("Bulk operation had errors");
			result.items().forEach(item -> {
				if (item.error() != null) {
					log.error("Indexing error {}: {}", item.index(), item.error().reason());
				}
			});
		}
	}

	@Override
	public void save(T entity) throws OpenSearchException, IOException {
		IndexRequest<T> indexRequest = new IndexRequest.Builder().index(getIndexName(entity)).id(getID(entity))
				.document(entity).build();
		client.index(indexRequest);
	}

	protected String getIndexName(String definition) {
		// Example: prefix "Registry" and definition "Person" give "registry_person". OpenSearch
		// index names must be lowercase.
		return getIndexNamePrefix().toLowerCase() + "_" + definition.toLowerCase();
	}

	/**
	 * Appends to queryFields, recursing into nested properties with the dotted path extended. For
	 * example, path "props" and a property named "title" give "props.title".
	 */
	protected void collectQueryFields(List<PropertyDefinition> pds, List<QueryField> queryFields, String path,
			String query) {
		for (PropertyDefinition pd : pds) {
			String fieldPath = path + "." + pd.getName();
			// Vocabulary properties are always added as TEXT with the third argument true,
			// whatever the query is.
			if (pd.isVocabulary()) {
				queryFields.add(new QueryField(fieldPath, pd.getQueryBoost(), true,
						SIMPLE_TYPES.TEXT));
			} else if (pd.isSimple()) {
				SimplePropertyDefinition spd = pd.asSimple();
				if (spd.getType().equals(SIMPLE_TYPES.TEXT) || spd.getType().equals(SIMPLE_TYPES.LONGTEXT)) {
					// all fields of type text should be included into query
					queryFields.add(
							new QueryField(fieldPath, pd.getQueryBoost(), true, spd.getType()));
					continue;
				}

				// all other simple types are only considered if the query string can somehow be
				// matched

				if (spd.getType().equals(SIMPLE_TYPES.BOOLEAN) && (query.equals("true") || query.equals("false"))) {
					queryFields.add(new QueryField(fieldPath, pd.getQueryBoost(), false, spd.getType()));
					continue;
				}

				if (spd.getType().equals(SIMPLE_TYPES.FLOAT) || spd.getType().equals(SIMPLE_TYPES.INT)) {
					try {
						// The parsed number is discarded and serves only as a test. "3.5" passes
						// for INT fields too, while "abc" adds nothing. Simple types not handled
						// above also add nothing.
						Double.parseDouble(query);
						queryFields.add(
								new QueryField(fieldPath, pd.getQueryBoost(), false, spd.getType()));
					} catch (NumberFormatException nfe) {
						// ignore
					}
					continue;
				}
			} else if (pd.isHierarchical()) {
				// Nested properties continue under this property's path, e.g.
				// "props.address.city".
				collectQueryFields(pd.asHierarchical().getProperties(), queryFields, fieldPath, query);
			}
		}
	}

	/**
	 * Serializes a request to its JSON string.
	 * 
	 * @param <T> type of query
	 * @return serialized query
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	protected <T extends JsonpSerializable> String requestAsString(T request) throws IOException {
		StringWriter writer = new StringWriter();
		// Closing the generator in try-with-resources flushes its buffered output into the writer
		// before the writer is read.
		try (JacksonJsonpGenerator generator = new JacksonJsonpGenerator(new JsonFactory().createGenerator(writer))) {
			request.serialize(generator, new JacksonJsonpMapper());
		}
		return writer.toString();
	}

}
