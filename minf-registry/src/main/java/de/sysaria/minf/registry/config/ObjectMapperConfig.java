/*
 * Builds one Jackson module from the registry's serializers and deserializers and exposes a JSON
 * and a YAML mapper, both from the Spring Boot builder, plus a Tika instance. The module's
 * (de)serializers are created by the bean factory, and the two serializers that take a base URL
 * get it from WebConfig before they are registered. Entity and ConfigurableEntity share one
 * serializer instance; VocabularyEntry and the three definition types each get a serializer and a
 * deserializer.
 */
package de.sysaria.minf.registry.config;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.sysaria.minf.registry.model.ConfigurableEntity;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.serialization.EntityDefinitionDeserializer;
import de.sysaria.minf.registry.model.serialization.EntityDefinitionSerializer;
import de.sysaria.minf.registry.model.serialization.EntityDeserializer;
import de.sysaria.minf.registry.model.serialization.EntityRelationDefinitionDeserializer;
import de.sysaria.minf.registry.model.serialization.EntityRelationDefinitionSerializer;
import de.sysaria.minf.registry.model.serialization.EntitySerializer;
import de.sysaria.minf.registry.model.serialization.VocabularyDefinitionDeserializer;
import de.sysaria.minf.registry.model.serialization.VocabularyDefinitionSerializer;
import de.sysaria.minf.registry.model.serialization.VocabularyEntryDeserializer;
import de.sysaria.minf.registry.model.serialization.VocabularyEntrySerializer;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import org.apache.tika.Tika;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The JSON and YAML mappers of the registry. Spring Boot registers every Module bean with the
 * builder, so both mappers carry the registry's (de)serializers; the JSON mapper is also the one
 * of Spring MVC.
 */
@Configuration
public class ObjectMapperConfig {

	/**
	 * The (de)serializers are created through Spring, as they autowire repositories.
	 */
	@Bean
	public Module registrySerializationModule(AutowireCapableBeanFactory beanFactory, WebConfig webConfig) {
		// The base URL from WebConfig is handed to the two serializers that take one, before the
		// module exists.
		EntitySerializer entitySerializer = beanFactory.createBean(EntitySerializer.class);
		entitySerializer.setBaseUrl(webConfig.getBaseUrlObj());
		VocabularyEntrySerializer vocabularyEntrySerializer = beanFactory.createBean(VocabularyEntrySerializer.class);
		vocabularyEntrySerializer.setBaseUrl(webConfig.getBaseUrlObj());

		SimpleModule module = new SimpleModule("registrySerialization");
		// One serializer instance serves both Entity and ConfigurableEntity, so both are written
		// the same way.
		module.addSerializer(Entity.class, entitySerializer);
		module.addSerializer(ConfigurableEntity.class, entitySerializer);
		// Deserializers are registered only for types that are read back; ConfigurableEntity has
		// none.
		module.addDeserializer(Entity.class, beanFactory.createBean(EntityDeserializer.class));
		module.addSerializer(VocabularyEntry.class, vocabularyEntrySerializer);
		module.addDeserializer(VocabularyEntry.class, beanFactory.createBean(VocabularyEntryDeserializer.class));
		module.addSerializer(EntityDefinition.class, beanFactory.createBean(EntityDefinitionSerializer.class));
		module.addDeserializer(EntityDefinition.class, beanFactory.createBean(EntityDefinitionDeserializer.class));
		module.addSerializer(VocabularyDefinition.class, beanFactory.createBean(VocabularyDefinitionSerializer.class));
		module.addDeserializer(VocabularyDefinition.class, beanFactory.createBean(VocabularyDefinitionDeserializer.class));
		module.addSerializer(EntityRelationDefinition.class, beanFactory.createBean(EntityRelationDefinitionSerializer.class));
		module.addDeserializer(EntityRelationDefinition.class, beanFactory.createBean(EntityRelationDefinitionDeserializer.class));
		return module;
	}

	@Bean
	@Primary
	public ObjectMapper jsonMapper(Jackson2ObjectMapperBuilder builder) {
		return builder.build();
	}

	@Bean
	public ObjectMapper yamlMapper(Jackson2ObjectMapperBuilder builder) {
		// Same builder settings and module as the JSON mapper, but reading and writing YAML; it
		// must be picked by name, since the JSON mapper is primary.
		return builder.factory(new YAMLFactory()).build();
	}

	@Bean
	public Tika tika() {
		// One Tika instance shared by the beans that inject it.
		return new Tika();
	}
}
