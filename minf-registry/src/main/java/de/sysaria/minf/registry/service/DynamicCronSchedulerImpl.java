/*
 * Runs scheduled imports for source entities: afterPropertiesSet creates and initializes a
 * thread-pool task scheduler, then rescheduleAllSources cancels every tracked future and schedules
 * one cron task per latest "_source" entity that has an update_policy. Each expression is checked
 * against cron-utils' Spring definition before a CronTrigger is built, and futures are kept in a
 * map keyed by entity id so cancellation can find them. When a trigger fires, runTask configures
 * an ImportRunner from the source's properties and value mappings and hands it to
 * ImportService.importAsync.
 */
package de.sysaria.minf.registry.service;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import de.sysaria.minf.registry.importer.ImportRunner;
import de.sysaria.minf.registry.importer.ImportService;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.repository.ValueMappingRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class DynamicCronSchedulerImpl implements DynamicCronScheduler, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(DynamicCronSchedulerImpl.class);

    @Autowired
    private EntityRepository entityRepository;

    @Autowired
    private ImportService importService;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private ValueMappingRepository valueMappingRepository;

    /**
     * Assigned only in afterPropertiesSet; scheduleTask dereferences it, so nothing can be
     * scheduled before that callback has run.
     */
    private TaskScheduler taskScheduler;

    /**
     * Keyed by source entity id; scheduleTask cancels any existing entry before putting, so a
     * source holds at most one live future.
     */
    private final Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    public void afterPropertiesSet() throws Exception {
        // Without further configuration a ThreadPoolTaskScheduler has a pool size of one, so all
        // cron firings share a single thread.
        taskScheduler = new ThreadPoolTaskScheduler();
        ((ThreadPoolTaskScheduler) taskScheduler).initialize();
        // initialize() must come before this call, since scheduling needs the scheduler's
        // executor.
        rescheduleAllSources();
    }

    @Override
    public void destroy() {
        // Its threads and cron tasks end with the application context
        ((ThreadPoolTaskScheduler) taskScheduler).shutdown();
    }

    @Override
    public void rescheduleAllSources() {
        log.info("Scheduling all sources according to update policies");
        // Cancelling first stops sources that were deleted or lost their update_policy, and keeps
        // old futures from firing alongside new ones.
        cancelAllScheduledTasks();
        Collection<Entity> sources = entityRepository.findLatestByDefinition("_source", false);
        for (Entity source : sources) {
            // Sources without an update_policy are never scheduled here.
            if (!source.get("update_policy").isMissing()) {
                scheduleTask(source);
            }
        }
    }

    @Override
    public void cancelAllScheduledTasks() {
        // Cancel existing tasks
        for (Map.Entry<String, ScheduledFuture<?>> entry : scheduledTasks.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isCancelled()) {
                // cancel(false) lets a firing already in progress finish; only future executions
                // stop.
                entry.getValue().cancel(false);
            }
        }
        scheduledTasks.clear();
    }

    private void scheduleTask(Entity source) {
        if (source != null) {
            // The property text is used directly as a six-field Spring cron, e.g. "0 0 3 * * *"
            // fires daily at 03:00:00.
            String cronExpression = source.get("update_policy").getValue().asText();
            if (isValidCron(cronExpression)) {
                cancelScheduledTask(source.getEntityId());
                // The lambda captures this Entity instance, so later edits to the source are not
                // seen until it is rescheduled.
                ScheduledFuture<?> future = taskScheduler.schedule(() -> runTask(source), new CronTrigger(cronExpression));
                log.info("Scheduled source [{}] according to update policy: {}", source.getEntityId(), cronExpression);
                scheduledTasks.put(source.getEntityId(), future);
            } else {
                // The source stays unscheduled; isValidCron has already logged the parser's
                // reason.
                log.error("Invalid cron expression: " + cronExpression);
            }
        }
    }

    private void cancelScheduledTask(String sourceId) {
        ScheduledFuture<?> futureTask = scheduledTasks.get(sourceId);
        if (futureTask != null && !futureTask.isCancelled()) {
            // An entry whose future is already cancelled is left in the map; the following put in
            // scheduleTask overwrites it.
            futureTask.cancel(true); // Set to true to allow interrupting the task if it's currently running
            scheduledTasks.remove(sourceId);
        }
    }

    private void runTask(Entity source) {
        log.info("Executing scheduled update for source [{}]", source.getEntityId());

        // Looked up from the context on every firing and configured for this run only.
        ImportRunner ir = appContext.getBean(ImportRunner.class);

        // These reads happen before the try block, so an exception from a missing format or
        // target_entity is not handled by its catch.
        ir.setFormat(source.get("format").getValue().asText());
        ir.setValidateOnly(false);
        ir.setDefinition(source.get("target_entity").getValue().asText());
        ir.setUserId(source.getUserUniqueId());
        ir.setReadOnly(true);
        ir.setSourceEntityId(source.getEntityId());
        ir.setCreation(Instant.now());

        Property pTemplate = source.get("template");
        

        // The template is optional; null or missing leaves the runner's template unset.
        if (pTemplate != null && !pTemplate.isMissing()) {
            ir.setTemplate(pTemplate.getValue().asText());
        }

        // Exceptions in this block are logged and skip the import for this firing;
        // Collectors.toMap throws IllegalStateException if two mappings share a value.
        try {
            // Extract URLs from source entity
            Property pUrl = source.get("url");
            ir.setUrls(new ArrayList<>());
            for (PropertyValue pvUrl : pUrl.valuesAsList()) {
                // Null and blank values are dropped, e.g. ["a", " ", null] yields ["a"].
                if (pvUrl == null || pvUrl.asText().isBlank()) {
                    continue;
                }
                ir.getUrls().add(pvUrl.asText());
            }

            // Check for value maps and add them to the importer
            ir.setValueMap(valueMappingRepository.findBySourceEntityId(source.getEntityId())
                .stream()
                .collect(Collectors.toMap(vm -> vm.getValue(), vm -> vm)));

            // Start the asynchronous import job
            importService.importAsync(ir);
        } catch (Exception e) {
            log.error("Failed to execute import in scheduled task: {}", e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean isValidCron(String cronExpression) {
        // The Spring definition expects seconds first, the same layout CronTrigger parses.
        CronDefinition cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.SPRING);
        CronParser parser = new CronParser(cronDefinition);
        try {
            Cron cron = parser.parse(cronExpression);
            cron.validate();
            return true;
        } catch (Exception e) {
            log.error("Failed to parse cron expression '{}': {}", cronExpression, e.getMessage());
            return false;
        }
    }

}
