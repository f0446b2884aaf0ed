/*
 * Before each UserGroup is converted for MongoDB storage, gives every assignment that lacks a
 * unique id a new ObjectId string.
 */
package de.sysaria.minf.registry.config.db;

import de.sysaria.minf.registry.model.UserGroup;

import org.bson.types.ObjectId;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.BeforeConvertEvent;

@Configuration
public class UserGroupEventListener extends AbstractMongoEventListener<UserGroup> {

	public UserGroupEventListener() {
	}

	@Override
	public void onBeforeConvert(BeforeConvertEvent<UserGroup> event) {
		super.onBeforeConvert(event);
		UserGroup userGroup = event.getSource();

		// Groups with a null assignment list are skipped.
		if (userGroup.getUserGroupAssignments() != null) {
			// Assignments that already have an id keep it, so saving the same group again leaves
			// existing ids unchanged.
			userGroup.getUserGroupAssignments().stream().filter(uga -> uga.getUniqueId() == null)
					.forEach(uga -> uga.setUniqueId(new ObjectId().toString()));
		}

	}
}
