package de.sysaria.minf.registry.view.helper;

/**
 * Key of the vocabulary resolution cache: vocabulary and query.
 */
@lombok.Value(staticConstructor = "get")
public class ResolveCacheKey {
	private String vocabulary;
	private String query;
}
