/*
 * Looks up vocabulary entries by key or by free-text query, first in the local OpenSearch entry
 * index and then, for remote vocabularies, by calling the vocabulary's HTTP endpoint. Every lookup
 * starts with getAndCheckVocabulary. A missing definition, or a remote one with a missing or
 * malformed endpoint URL, yields an empty answer (false, null or an empty list) instead of an
 * exception. Remote answers are read from JSON under response.items. Each parsed entry whose key
 * is not yet indexed is saved through the entry service, so a later lookup finds it locally. All
 * HTTP calls share one request factory with a connect timeout.
 */
package de.sysaria.minf.registry.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;
import de.sysaria.minf.registry.os.repository.OsVocabularyEntryRepository;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * The default implementation for the vocabulary lookup service.
 * The implementation uses the following logic:
 * <ul>
 * <li>Check if the vocabulary definition is available and, for remote
 * vocabularies, has a valid endpoint URL. If not, the lookup yields no result.
 * <li>Lookup the id or query in the local index.
 * <li>If nothing is found locally and the vocabulary is remote, fetch from the
 * endpoint; fetched entries are added to the local index. If fetching fails,
 * throw VocabularyLookupException.
 * </ul>
 */
@Component
public class VocabularyLookupServiceImpl implements VocabularyLookupService, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(VocabularyLookupServiceImpl.class);

    /**
     * Milliseconds; only the connect timeout of the shared factory is set from this value.
     */
    private static final int HTTP_TIMEOUT = 5000;

    /**
     * One factory for all requests, so its pooled HTTP client is shared and not left open per call.
     */
    private final ClientHttpRequestFactory clientHttpRequestFactory = getClientHttpRequestFactory();

    @Autowired
    private VocabularyDefinitionService vocabularyDefinitionService;

    @Autowired
    private VocabularyEntryService vocabularyEntryService;

    @Autowired
    private OsVocabularyEntryRepository osVocabularyEntryRepository;

    @Autowired
    @Qualifier("yamlMapper")
    private ObjectMapper yamlMapper;

    @Autowired
    @Qualifier("jsonMapper")
    private ObjectMapper jsonMapper;

    /**
     * True when either the debug property or the debugging.onlinelookups property is true; it
     * switches on the extra debug logs in find and fetch.
     */
    @Value("#{${debug}==true || ${debugging.onlinelookups}==true}")
    private boolean debugLookups;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (debugLookups) {
            log.debug("Debugging mode for vocabulary lookups configured");
        }
    }

    /**
     * Request body sent to the endpoint. Because of NON_NULL inclusion, an id lookup sends only id
     * and a search sends only query, since fetch is given null for the other argument.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Data
    class Query {
        private final String query;

        private final String id;

        public Query(final String query, final String id) {
            this.query = query;
            this.id = id;
        }
    }

    /**
     * Checks reachability with an HTTP OPTIONS request and its Allow header, not with an actual
     * lookup. Unlike the other lookups, it returns false for a local vocabulary because there is
     * no endpoint to ask.
     */
    public boolean vocabularyAvailable(final String vocabulary) throws VocabularyLookupException {
        VocabularyDefinition definition;
        try {
            definition = getAndCheckVocabulary(vocabulary);
        } catch (VocabularyLookupException ex) {
            return false;
        }
        // A local vocabulary has no endpoint to ask
        if (definition.getEndpointUrl() == null) {
            return false;
        }
        // Vocabulary found and requestable, try opening a connection
        final RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        final Set<HttpMethod> optionsForAllow =
                restTemplate.optionsForAllow(definition.getEndpointUrl());
        // The configured method defaults to GET, as in fetch. For example, an endpoint allowing
        // GET and OPTIONS gives true when no method is configured but false when POST is
        // configured.
        return optionsForAllow.contains(
                HttpMethod.valueOf(definition.getEndpointMethod() == null ? "GET" : definition.getEndpointMethod()));
    }

    @Override
    public boolean canResolveId(final String vocabulary, final String id) throws VocabularyLookupException {
        VocabularyDefinition definition;
        try {
            definition = getAndCheckVocabulary(vocabulary);
        } catch (VocabularyLookupException ex) {
            return false;
        }
        // A local hit answers without contacting the endpoint. Only on a miss does a remote
        // vocabulary trigger a fetch, which also stores what it finds locally.
        if (find(vocabulary, id).isPresent()) {
            return true;
        }
        if (definition.isRemote()) {
            return !fetch(vocabulary, definition.getEndpointUrl(), definition.getEndpointMethod(), id, null).isEmpty();
        }
        return false;
    }

    @Override
    public VocabularyEntry resolve(final String vocabulary, final String id) throws VocabularyLookupException {
        VocabularyDefinition definition;
        try {
            definition = getAndCheckVocabulary(vocabulary);
        } catch (VocabularyLookupException ex) {
            return null;
        }
        final Optional<VocabularyEntry> ve = find(vocabulary, id);
        if (ve.isPresent()) {
            return ve.get();
        }
        if (definition.isRemote()) {
            final List<VocabularyEntry> veList = fetch(vocabulary, definition.getEndpointUrl(),
                    definition.getEndpointMethod(), id, null);
            if (veList.isEmpty()) {
                return null;
            } else {
                // When the endpoint returns several entries for an id, the first one in response
                // order is taken.
                return veList.get(0);
            }
        }
        return null;
    }

    @Override
    public List<VocabularyEntry> search(final String vocabulary, final String query) throws VocabularyLookupException {
        VocabularyDefinition definition;
        try {
            definition = getAndCheckVocabulary(vocabulary);
        } catch (VocabularyLookupException ex) {
            return new ArrayList<VocabularyEntry>(0);
        }
        List<VocabularyEntry> result;
        // The query is first tried as an exact key. A key hit returns just that one entry and
        // skips both the remote fetch and the full-text search.
        final Optional<VocabularyEntry> ve = find(vocabulary, query);
        if (ve.isPresent()) {
            result = new ArrayList<>();
            result.add(ve.get());
        } else {
            if (definition.isRemote()) {
                result = fetch(vocabulary, definition.getEndpointUrl(), definition.getEndpointMethod(), null, query);
            } else {
                // Local vocabularies fall back to the index's query search, mapping each hit
                // through getObject to its entry.
                result = osVocabularyEntryRepository.findByDefinitionAndQuery(vocabulary, query) //
                        .stream() //
                        .map(e -> e.getObject()) //
                        .toList();
            }
        }
        return result;
    }

    /**
     * Turns one JSON node into an entry when it is an object with a vocabularyEntry field;
     * otherwise it returns null so fetch can try the array form. The entry's definition name is
     * set to the queried vocabulary, whatever the endpoint sent.
     */
    private VocabularyEntry processItem(final String vocabulary, final JsonNode node) throws VocabularyLookupException {
        try {
            if (!node.isObject() || !node.has("vocabularyEntry")) {
                return null;
            }
            final VocabularyEntry ve =
                    jsonMapper.treeToValue(node.get("vocabularyEntry"), VocabularyEntry.class);
            ve.setDefinitionName(vocabulary);
            // Add fetched value to local index if key not already present
            if (find(vocabulary, ve.getKey()).isEmpty()) {
                log.debug("Persisting fetched entry with key '{}' to vocabulary '{}'", ve.getKey(), vocabulary);
                vocabularyEntryService.save(ve);
            }
            return ve;
        } catch (Exception e) {
            throw new VocabularyLookupException(vocabulary, null, false,
                    "Failed to process vocabulary endpoint response", e);
        }
    }

    /**
     * Exact key match in the vocabulary's local index; id lookups and the exact-key attempt in
     * search both go through here.
     */
    private Optional<VocabularyEntry> find(final String vocabulary, final String id) throws VocabularyLookupException {
        final Optional<VocabularyEntry> ve = osVocabularyEntryRepository.findByDefinitionAndKey(vocabulary, id);
        if (debugLookups) {
            log.debug("Local query on vocabulary '{}' with id '{}' returned {} entry", vocabulary, id,
                    ve.isEmpty() ? "NO" : "matching");
        }
        return ve;
    }

    private List<VocabularyEntry> fetch(final String vocabulary, final String url, final String method, final String id,
            final String query) throws VocabularyLookupException {
        // Each call builds its own template over the one shared factory and so uses that factory's
        // timeout.
        final RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);
        try {
            // Call vocabulary endpoint
            final HttpMethod httpMethod = HttpMethod.valueOf(method == null ? "GET" : method);
            final HttpEntity<Query> request = new HttpEntity<>(new Query(query, id));
            final ResponseEntity<String> response =
                    restTemplate.exchange(url, httpMethod, request, String.class);
            // Process response
            final List<VocabularyEntry> result = new ArrayList<>();
            final JsonNode root = jsonMapper.readTree(response.getBody());
            // The body must hold a response object with an items field. If either is absent, get
            // returns null and the next access throws, which ends up as a
            // VocabularyLookupException.
            final JsonNode items = root.get("response").get("items");

            // If items is no array, directly check
            final VocabularyEntry ve = processItem(vocabulary, items);
            // Entries without a key or a primary value are dropped. The duplicate-key check
            // matters in the array loop, where the same key can appear twice: for example, items
            // [A, A] gives one result.
            if (ve != null && ve.getKey() != null && ve.getPrimaryValue() != null
                    && result.stream().noneMatch(r -> r.getKey().equals(ve.getKey()))) {
                result.add(ve);
            } else
                // Items is array, then iterate on items
                if (items.isArray()) {
                    // Items that are not objects with a vocabularyEntry field give null and are
                    // skipped, without failing the whole fetch.
                    for (final JsonNode item : items) {
                        final VocabularyEntry veArr = processItem(vocabulary, item);
                        if (veArr != null && veArr.getKey() != null && veArr.getPrimaryValue() != null
                                && result.stream().noneMatch(r -> r.getKey().equals(veArr.getKey()))) {
                            result.add(veArr);
                        }
                    }
                }
            if (debugLookups) {
                log.debug("Remote query on vocabulary '{}' with {}{} returned {} entry", vocabulary,
                        (id != null ? "id '" + id + "'" : ""), (query != null ? "query '" + query + "'" : ""),
                        (result.isEmpty() ? "NO" : result.size() + " matching"));
            }
            return result;
        } catch (final VocabularyLookupException e) {
            throw e;
        } catch (final Exception e) {
            throw new VocabularyLookupException(vocabulary, String.format("id: %s; query: %s", id, query), true,
                    "Failed to fetch vocabulary entries", e);
        }
    }

    /**
     * Throws for a missing definition, and for a remote definition whose endpoint URL is missing
     * or fails URL and URI parsing. The public lookups catch this and return their empty result.
     */
    private VocabularyDefinition getAndCheckVocabulary(final String vocabulary) throws VocabularyLookupException {
        final VocabularyDefinition definition = vocabularyDefinitionService.findCurrentByName(vocabulary);
        if (definition == null) {
            throw new VocabularyLookupException(vocabulary, null, false, "Vocabulary definition not available");
        }
        if (definition.isRemote()) {
            if (definition.getEndpointUrl() == null) {
                throw new VocabularyLookupException(vocabulary, null, false,
                        "Endpoint for vocabulary not specified");
            }
            try {
                // Both parses are needed: new URL rejects an unknown protocol, and toURI rejects
                // characters such as spaces that URL accepts.
                new URL(definition.getEndpointUrl()).toURI();
            } catch (final Exception e) {
                throw new VocabularyLookupException(vocabulary, null, false,
                        "Endpoint URL invalid for vocabulary", e);
            }
        }
        return definition;
    }

    /**
     * Called while the fields are initialised, before injection, so it can only use static members
     * such as HTTP_TIMEOUT.
     */
    private ClientHttpRequestFactory getClientHttpRequestFactory() {
        final HttpComponentsClientHttpRequestFactory clientHttpRequestFactory =
                new HttpComponentsClientHttpRequestFactory();
        // Set HTTP connect timeout (in milliseconds)
        clientHttpRequestFactory.setConnectTimeout(HTTP_TIMEOUT);
        return clientHttpRequestFactory;
    }

}
