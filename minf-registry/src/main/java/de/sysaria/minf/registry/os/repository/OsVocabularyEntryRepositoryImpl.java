/*
 * Keeps vocabulary entries in an index per definition name, with the entry key as the document id,
 * so an entry can be fetched directly by a get request. The text search builds one bool query of
 * match and wildcard clauses over three fixed fields and wraps each hit with its score. OpenSearch
 * and I/O failures give an empty result instead of an exception.
 */
package de.sysaria.minf.registry.os.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.os.model.RankedDefinedObject;
import de.sysaria.minf.registry.os.repository.base.BaseOsRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.MatchQuery;
import org.opensearch.client.opensearch._types.query_dsl.WildcardQuery;
import org.opensearch.client.opensearch.core.GetRequest;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.data.client.osc.Queries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OsVocabularyEntryRepositoryImpl extends BaseOsRepository<VocabularyEntry> implements OsVocabularyEntryRepository {

    private static final Logger log = LoggerFactory.getLogger(OsVocabularyEntryRepositoryImpl.class);
    /**
     * Defaults to "vocabularyentries" when opensearch.vocabularyIndexPrefix is unset.
     */
    @Value("${opensearch.vocabularyIndexPrefix:vocabularyentries}")
    private String indexPrefix;

    @Override
    protected String getIndexNamePrefix() {
        return indexPrefix;
    }

    @Override
    protected String getIndexName(VocabularyEntry entry) {
        return getIndexName(entry.getDefinitionName());
    }

    /**
     * Because the key is the document id, findByDefinitionAndKey can use a get request instead of
     * a search.
     */
    @Override
    protected String getID(VocabularyEntry entry) {
        return entry.getKey();
    }

    @Override
    public List<RankedDefinedObject<VocabularyEntry>> findByDefinitionAndQuery(String definitionName, String query) {

        // Search covers the primary value, each variant's @value and the key itself.
        List<String> fields = new ArrayList<>();
        fields.add("primaryValue");
        fields.add("variants.@value");
        fields.add("key");

        // Build query
        BoolQuery.Builder wildcardBoolQuery = new BoolQuery.Builder();
        BoolQuery.Builder matchBoolQuery = new BoolQuery.Builder();

        // Unlike the entity search, every field gets both a "*query*" wildcard clause and a match
        // clause boosted by 3.
        for (String field : fields) {
            WildcardQuery wildcardQuery = Queries.wildcardQuery(field, "*" + query + "*");
            wildcardBoolQuery.should(wildcardQuery.toQuery());
            MatchQuery matchQuery = Queries.matchQuery(field, query, null, 3f);
            matchBoolQuery.should(matchQuery.toQuery());
        }

        // With only should clauses, a hit must satisfy at least one of the match or wildcard
        // groups.
        BoolQuery finalBoolQuery = new BoolQuery.Builder()
                .should(matchBoolQuery.build().toQuery())
                .should(wildcardBoolQuery.build().toQuery())
                .build();

        SearchRequest searchRequest = new SearchRequest.Builder()
                .index(getIndexName(definitionName))
                .query(finalBoolQuery.toQuery())
                .build();
        try {

            // Logs only the serialized request, without the index name.
            log.info("{}", requestAsString(searchRequest));

            SearchResponse<VocabularyEntry> searchResponse = client.search(searchRequest, VocabularyEntry.class);

            return searchResponse.hits().hits().stream()
                    .map(h -> new RankedDefinedObject<>(0, h.score(), h.source()))
                    .toList();
        } catch (OpenSearchException | IOException e) {
            // The failure goes to standard error rather than the logger, and the method then falls
            // through to the empty list.
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    @Override
    public Optional<VocabularyEntry> findByDefinitionAndKey(String definitionName, String id) {
        GetRequest getRequest = new GetRequest.Builder()
                .index(getIndexName(definitionName))
                .id(id)
                .build();

        try {
            GetResponse<VocabularyEntry> getResponse = client.get(getRequest, VocabularyEntry.class);
            // An absent document gives found false and an empty Optional; a failed request also
            // ends empty, so callers cannot tell the two cases apart.
            if (getResponse.found()) {
                return Optional.of(getResponse.source());
            }
        } catch (OpenSearchException | IOException e) {
            log.error("Failed to execute get request", e);
        }

        return Optional.empty();
    }
}
