package de.sysaria.minf.registry.os.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpHost;
import org.opensearch.client.RestClient;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.rest_client.RestClientTransport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

/**
 * Base configuration of the OpenSearch backend: connection from the opensearch.* settings,
 * documents read and written through the mapper given by {@link #jsonMapper()}.
 */
public abstract class BaseOsBackendConfig {

    @Value("${opensearch.host:localhost}")
    private String host;

    @Value("${opensearch.port:9200}")
    private int port;

    @Value("${opensearch.scheme:http}")
    private String scheme;

    /**
     * Mapper for the documents, so the registry's (de)serializers apply to them.
     */
    protected abstract ObjectMapper jsonMapper();

    @Bean
    public RestClient openSearchRestClient() {
        return RestClient.builder(new HttpHost(host, port, scheme)).build();
    }

    @Bean
    public OpenSearchClient openSearchClient(RestClient openSearchRestClient) {
        return new OpenSearchClient(new RestClientTransport(openSearchRestClient, new JacksonJsonpMapper(jsonMapper())));
    }
}
