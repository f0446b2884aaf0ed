/*
 * Records imports and links entities to them, deletes imports either together with their entities
 * or apart from them, and runs import jobs on a thread pool. The pool is built once Spring has
 * injected the dependencies and is shut down when the bean is destroyed, so importAsync works only
 * between those two callbacks. Each queued runner gets this service as a property-change listener,
 * which only logs the event names.
 */
package de.sysaria.minf.registry.importer;

import de.sysaria.minf.registry.model.Import;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.repository.ImportRepository;
import de.sysaria.minf.registry.service.EntityService;

import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ImportServiceImpl implements ImportService, InitializingBean, DisposableBean, PropertyChangeListener {
	
	@Autowired
	private EntityService entityService;
	
	@Autowired
	private EntityRepository entityRepo;
	
	@Autowired
	private ImportRepository importRepo;
	
	@Autowired
	private AuthInfoHelper authinfoHelper;
	
	
	protected ExecutorService importExecutor;
	private int maxPoolSize = 5;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// At most five imports run at once; further runners wait in the executor's queue.
		importExecutor = Executors.newFixedThreadPool(maxPoolSize);
	}

	@Override
	public void destroy() {
		importExecutor.shutdown();
	}

	@Override
	public long deleteImport(String uniqueId) {
		Optional<Import> i = importRepo.findById(uniqueId);
		if(i.isEmpty()) {
			// An unknown id is not an error: nothing is deleted and zero is returned.
			return 0;
		}
		return deleteImport(i.get());
	}
	
	@Override
	public long deleteImport(Import i) {
		long count;
		// Read-only imports own their entities, so those are fetched and deleted; the count is the
		// number fetched.
		if(i.isReadOnly()) {
			Collection<Entity> entities = entityRepo.findByImportId(i.getUniqueId());
			count = entities.size();
			entityRepo.deleteAll(entities);
			log.info("Deleting read-only import, deleted {} associated entites", count);
		} else {
			// Modifiable imports leave their entities in place and only clear the import id; the
			// count is what the repository reports.
			count = entityRepo.removeImportIdByImportId(i.getUniqueId());
			log.info("Deleting modifiable import, unassociated {} entites", count);
		}
		importRepo.delete(i);
		log.info("Deleted import: {}", i.getUniqueId());
		return count;
	}

	@Override
	public Import importEntities(List<Entity> entities, List<Boolean> isDraft, EntityDefinition ed, boolean readonly, String templateId) {
		String userId = authinfoHelper.getAuth().getUserId();
		Import im = new Import();
		im.setReadOnly(readonly);
		im.setTemplateId(templateId);
		im.setUserUniqueId(userId);
		im.setCreationInstant(Instant.now());
		// The import is stored before the loop, and each entity then takes the import's unique id.
		importRepo.save(im);
		
		for(int i = 0; i < entities.size(); i++) {
			entities.get(i).setUserUniqueId(userId);
			entities.get(i).setImportId(im.getUniqueId());
			entities.get(i).setReadOnly(readonly);
			// isDraft is read by the same index, so it needs at least as many items as entities.
			entities.get(i).setDraft(isDraft.get(i));

			entityService.setOrCreateRelatedEntities(entities.get(i), ed);
			entityService.save(entities.get(i));
		}
		return im;
	}

	@Override
	public void importAsync(ImportRunner ir) {
		ir.addPropertyChangeListener(this);
		importExecutor.execute(ir);		
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		log.debug(evt.getPropertyName());
	}
}
