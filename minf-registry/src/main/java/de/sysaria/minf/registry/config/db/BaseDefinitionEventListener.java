/*
 * Stamps each BaseDefinition with the creation time, the acting user and a version number before
 * it is converted for MongoDB. The version is one above the current stored definition of the same
 * name. The user comes from the auth helper inside a web request and is "_system" otherwise. The
 * current definition is looked up through the repository for the definition's subtype. After the
 * save, the MongoTemplate links older documents of that name, in the saved class's collection, to
 * the new uniqueId.
 */
package de.sysaria.minf.registry.config.db;

import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.repository.EntityDefinitionRepository;
import de.sysaria.minf.registry.repository.EntityRelationDefinitionRepository;
import de.sysaria.minf.registry.repository.VocabularyDefinitionRepository;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.AfterSaveEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Before a BaseDefinition is saved we set various system attributes like version and current user. After the
 * BaseDefinition is saved we set the nextVersionUniqueId of the previous version.
 * 
 *
 */
@Configuration
public class BaseDefinitionEventListener extends AbstractMongoEventListener<BaseDefinition> {

	/**
	 * Spring injects the collaborators: the auth helper yields the user id, the three repositories
	 * look up the current definition per subtype, and the template runs the after-save update.
	 */
	@Autowired
	private AuthInfoHelper authinfoHelper;
	@Autowired
	private VocabularyDefinitionRepository vocabularyDefinitionRepo;
	@Autowired
	private EntityDefinitionRepository entityDefinitionRepo;
	@Autowired
	private EntityRelationDefinitionRepository entityRelationDefinitionRepository;
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void onBeforeConvert(BeforeConvertEvent<BaseDefinition> event) {
		super.onBeforeConvert(event);
		
		// Request attributes are bound only on threads serving a web request, so saves from other
		// threads see null here.
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		
		final String userUniqueId;
		if(attrs != null) {
			userUniqueId = authinfoHelper.getAuth().getUserId();
		} else {
			// Saves made outside a request are attributed to this fixed id instead of a real user.
			userUniqueId = "_system";
		}
		
		final BaseDefinition def = event.getSource();
		// These fields are set on every conversion, so saving the same object again overwrites the
		// earlier timestamp and user.
		def.setCreationInstant(Instant.now());
		def.setUserUniqueId(userUniqueId);
		BaseDefinition cDef = null;
		// The subtype decides which repository is asked; for any other BaseDefinition subclass
		// cDef stays null and the version falls to 1.
		if (VocabularyDefinition.class.isAssignableFrom(event.getSource().getClass())) {
			cDef = vocabularyDefinitionRepo.findCurrentByName(event.getSource().getName());
		} else if (EntityDefinition.class.isAssignableFrom(event.getSource().getClass())) {
			cDef = entityDefinitionRepo.findCurrentByName(event.getSource().getName());
		} else if (EntityRelationDefinition.class.isAssignableFrom(event.getSource().getClass())) {
			cDef = entityRelationDefinitionRepository.findCurrentByName(event.getSource().getName());
		}

		// For example, a current stored version of 3 gives the new document version 4.
		if (cDef != null) {
			// we have version before, increase current version to set as the new version
			def.setVersion(cDef.getVersion() + 1L);
		} else {
			def.setVersion(1L);
		}

	}

	@Override
	public void onAfterSave(AfterSaveEvent<BaseDefinition> event) {
		// The query skips the just-saved document by uniqueId and touches only documents that
		// still lack a successor. With version 1 already linked and version 2 open, saving version
		// 3 updates only version 2.
		super.onAfterSave(event);

		// set nextVersionId for previous version
		mongoTemplate.updateMulti(
				Query.query(Criteria.where("name").is(event.getSource().getName()).and("nextVersionUniqueId").isNull().and("uniqueId").ne(event.getSource().getUniqueId())),
				Update.update("nextVersionUniqueId", event.getSource().getUniqueId()),
				event.getSource().getClass());
	}

}
