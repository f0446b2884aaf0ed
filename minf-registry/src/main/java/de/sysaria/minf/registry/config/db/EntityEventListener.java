package de.sysaria.minf.registry.config.db;

import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;
import de.sysaria.minf.registry.model.entity.Entity;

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
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Keeps entity versions in order, as BaseDefinitionEventListener does for definitions: a new
 * version gets its creation instant and user, and once saved it becomes the nextVersionUniqueId of
 * the previous version with the same entityId.
 */
@Configuration
public class EntityEventListener extends AbstractMongoEventListener<Entity> {

	@Autowired
	private AuthInfoHelper authinfoHelper;
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void onBeforeConvert(BeforeConvertEvent<Entity> event) {
		super.onBeforeConvert(event);
		final Entity e = event.getSource();
		// Only a new document is a new version; re-saving a stored version keeps its instant and
		// user.
		if (e.getUniqueId() != null && e.getCreationInstant() != null) {
			return;
		}
		e.setCreationInstant(Instant.now());
		// Within a request the signed-in user saves; imports outside a request set their user
		// beforehand, anything else is attributed to "_system".
		if (RequestContextHolder.getRequestAttributes() != null) {
			e.setUserUniqueId(authinfoHelper.getAuth().getUserId());
		} else if (e.getUserUniqueId() == null) {
			e.setUserUniqueId("_system");
		}
	}

	@Override
	public void onAfterSave(AfterSaveEvent<Entity> event) {
		super.onAfterSave(event);
		// A stored older version has no previous version to link
		if (event.getSource().getNextVersionUniqueId() != null) {
			return;
		}

		// set nextVersionId for previous version
		mongoTemplate.updateMulti(
				Query.query(Criteria.where("entityId").is(event.getSource().getEntityId()).and("nextVersionUniqueId").isNull().and("uniqueId").ne(event.getSource().getUniqueId())),
				Update.update("nextVersionUniqueId", event.getSource().getUniqueId()),
				Entity.class);
	}

}
