/*
 * Runs entity searches against an OpenSearch index chosen by definition name, using a configurable
 * prefix. The free-text search collects query fields from the definition's properties and fetches
 * the ids that other entities reference as layers. It then builds one bool query that excludes
 * those ids, optionally requires layerable entities, and ranks hits through match and wildcard
 * clauses. Results are wrapped in RankedDefinedObject with the hit score. The two search methods
 * log OpenSearch and I/O failures and return an empty list, while delete passes those errors to
 * the caller.
 */
package de.sysaria.minf.registry.os.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.os.model.QueryField;
import de.sysaria.minf.registry.os.model.RankedDefinedObject;
import de.sysaria.minf.registry.os.repository.base.BaseOsRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.MatchQuery;
import org.opensearch.client.opensearch._types.query_dsl.TermsQueryField;
import org.opensearch.client.opensearch._types.query_dsl.WildcardQuery;
import org.opensearch.client.opensearch.core.DeleteRequest;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.search.Hit;
import org.opensearch.data.client.osc.Queries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OsEntityRepositoryImpl extends BaseOsRepository<Entity> implements OsEntityRepository {

    private static final Logger log = LoggerFactory.getLogger(OsEntityRepositoryImpl.class);
    /**
     * Defaults to "entities" when opensearch.entityIndexPrefix is unset; getIndexNamePrefix hands
     * it to the base class.
     */
    @Value("${opensearch.entityIndexPrefix:entities}")
    private String indexPrefix;

    @Override
    protected String getIndexNamePrefix() {
        return indexPrefix;
    }

    /**
     * The entity id serves as the document id, and delete builds its request from the same
     * getEntityId value, so the two must stay in step.
     */
    @Override
    protected String getID(Entity entity) {
        return entity.getEntityId();
    }

    /**
     * Only the definition name selects the index, so every entity of one definition lands in the
     * same index that findLatestByDefinitionAndQuery searches through definition.getName().
     */
    @Override
    protected String getIndexName(Entity entity) {
        return getIndexName(entity.getDefinitionName());
    }

    @Override
    public Collection<RankedDefinedObject<Entity>> findLatestByDefinitionAndQuery(EntityDefinition definition, String query, boolean layerableOnly) {

        // Filled by collectQueryFields from the definition's properties, with the "properties"
        // path prefix and the query text; each QueryField may expand to several paths.
        List<QueryField> queryFields = new ArrayList<>();

        // Collect fields with properties
        collectQueryFields(definition.getAllProperties(), queryFields, "properties", query);

        // Build query
        try {
            // Fetched before the query is built because its ids feed the must_not clause; if this
            // lookup fails, the catch below turns the whole search into an empty list.
            List<String> composedLayerIds = getComposedLayerIds(definition.getName());

            BoolQuery.Builder wildcardBoolQuery = new BoolQuery.Builder();
            BoolQuery.Builder matchBoolQuery = new BoolQuery.Builder();

            for (QueryField qf : queryFields) {
                for (String queryFieldPath : qf.getQueryFieldPaths()) {
                    // Only fields flagged as wildcard get a substring clause; for query "berl" the
                    // pattern becomes "*berl*".
                    if (qf.isWildcard()) {
                        WildcardQuery wildcardQuery = Queries.wildcardQuery(queryFieldPath, "*" + query + "*");
                        wildcardBoolQuery.should(wildcardQuery.toQuery());
                    }
                    // Every path gets a match clause with boost 3, with no operator given.
                    MatchQuery matchQuery = Queries.matchQuery(queryFieldPath, query, null, 3f);
                    matchBoolQuery.should(matchQuery.toQuery());
                }
            }

            // Exclude entities that are already composed as layers of other entities
            BoolQuery.Builder finalBoolQuery = new BoolQuery.Builder()
                    .mustNot(mn -> mn.terms(
                            t -> t.field("_id").terms(TermsQueryField.of(tf -> tf.value(composedLayerIds.stream().map(FieldValue::of).toList())))));

            // Layerable means both conditions hold: a sourceLabel field exists and readOnly
            // matches true.
            if (layerableOnly) {
                finalBoolQuery = finalBoolQuery.must(m -> m.bool(
                        b ->
                                b.must(m1 ->
                                                m1.exists(e1 ->
                                                        e1.field("sourceLabel")))
                                        .must(m1 -> m1.match(m2 -> m2.field("readOnly").query(FieldValue.of(true))))));
            }

            // Without layerableOnly there is no must clause, so OpenSearch requires at least one
            // of these should clauses to match. With layerableOnly the should clauses only raise
            // the score, so every layerable entity that is not composed matches. An inner bool
            // left empty, because there are no query fields, matches every document.
            finalBoolQuery = finalBoolQuery
                    .should(matchBoolQuery.build().toQuery())
                    .should(wildcardBoolQuery.build().toQuery());

            // No size is set, so OpenSearch returns only its default page of top hits.
            SearchRequest searchRequest = new SearchRequest.Builder()
                    .query(finalBoolQuery.build().toQuery())
                    .index(getIndexName(definition.getName()))
                    .build();

            log.info("Query on index {}: {}", getIndexName(definition.getName()), requestAsString(searchRequest));

            SearchResponse<Entity> searchResponse = client.search(searchRequest, Entity.class);

            // The sequence number is left at 0 for every hit; the order and score are those
            // returned by OpenSearch.
            return searchResponse.hits().hits().stream()
                    .map(h -> new RankedDefinedObject<>(0, h.score(), h.source()))
                    .toList();
        } catch (OpenSearchException | IOException e) {
            log.error("Failed to execute query on entity", e);
        }

        return new ArrayList<>();
    }

    @Override
    public Collection<Entity> findByExtId(String definitionName, String extId) {
        try {
            // Matches the stored _extId field against the given value in the index of the named
            // definition; like the text search, it returns only the default page of hits.
            SearchRequest searchRequest = new SearchRequest.Builder()
                    .index(getIndexName(definitionName))
                    .query(q -> q.match(m -> m.field("_extId").query(FieldValue.of(extId))))
                    .build();

            log.info("Query on index {}: {}", getIndexName(definitionName), requestAsString(searchRequest));

            SearchResponse<Entity> searchResponse = client.search(searchRequest, Entity.class);

            return searchResponse.hits().hits().stream().map(Hit::source).toList();
        } catch (OpenSearchException | IOException e) {
            log.error("Failed to execute query on entity", e);
        }
        return new ArrayList<>();
    }

    /**
     * Collects the ids of entities that appear under layers.@reference in any entity of the same
     * definition, reading up to 10000 referencing entities. A layer referenced twice appears
     * twice; for hits holding [a, b] and [a] the result is [a, b, a], which the terms exclusion
     * tolerates.
     */
    private List<String> getComposedLayerIds(String definitionName) throws OpenSearchException, IOException {
        SearchRequest searchRequest = new SearchRequest.Builder()
                .index(getIndexName(definitionName))
                .query(q -> q.exists(m -> m.field("layers.@reference")))
                // every referencing entity, not only the default first ten hits
                .size(10000)
                .fields(f -> f.field("layers.@reference"))
                .source(src -> src.filter(f -> f.includes("layers.@reference")))
                .build();

        // The raw JSON is read as ObjectNode rather than Entity, and the source filter trims each
        // hit to the layers field.
        SearchResponse<ObjectNode> searchResponse = client.search(searchRequest, ObjectNode.class);

        List<String> layerEntityIds = new ArrayList<>();

        for (Hit<ObjectNode> hit : searchResponse.hits().hits()) {
            // The cast expects layers to be a JSON array whose elements each carry an @reference
            // value.
            ArrayNode layers = (ArrayNode) hit.source().get("layers");

            if (layers != null) {
                for (JsonNode layer : layers) {
                    layerEntityIds.add(layer.get("@reference").asText());
                }
            }
        }

        return layerEntityIds;
    }

    @Override
    public void delete(Entity e) throws OpenSearchException, IOException {
        // The index and id are derived exactly as when the entity was stored, by definition name
        // and entity id; OpenSearch and I/O errors reach the caller uncaught.
        DeleteRequest req = new DeleteRequest.Builder().index(getIndexName(e)).id(e.getEntityId()).build();
        this.client.delete(req);

    }

}
