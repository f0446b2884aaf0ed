/*
 * Admin home page and maintenance actions under /admin. The home view shows the Git data-model
 * settings. POST actions rebuild the OpenSearch entity and vocabulary-entry indexes, refresh or
 * clear related-entity caches, and reimport models from Git. Each action calls the matching
 * services and answers with a RestActionResponse holding a status and the absolute URL of the
 * action itself. Both index rebuilds delete the search data, ensure one index per definition name
 * and save fresh data, but they differ in when the data is loaded.
 */
package de.sysaria.minf.registry.view.controller;

import de.sysaria.minf.core.rest.model.RestActionResponse;
import de.sysaria.minf.core.rest.model.RestActionResponse.ApiActionStatus;
import de.sysaria.minf.registry.config.GitConfig;
import de.sysaria.minf.registry.config.WebConfig;
import de.sysaria.minf.registry.git.GitModelsUpdateServiceImpl;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.os.repository.OsEntityRepository;
import de.sysaria.minf.registry.os.repository.OsVocabularyEntryRepository;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityRelationService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;
import de.sysaria.minf.registry.service.VocabularyEntryService;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Locale;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/admin")
public class AdminViewController extends BaseViewController {

    private static final Logger log = LoggerFactory.getLogger(AdminViewController.class);

    @Autowired
    private EntityRelationService entityRelationService;
    @Autowired
    private EntityRepository entityRepo;
    @Autowired
    private VocabularyEntryService vocabularyEntryService;
    @Autowired
    private VocabularyDefinitionService vocabularyDefService;
    @Autowired
    private EntityDefinitionService entityDefService;

    @Autowired
    private WebConfig webConfig;
    @Autowired
    private GitModelsUpdateServiceImpl gitModelsUpdateService;
    @Autowired
    private GitConfig gitConfig;

    @Autowired
    private OsEntityRepository osEntityRepository;
    @Autowired
    private OsVocabularyEntryRepository osVocabularyEntryRepository;
    @Autowired
    private PropertyDefinitionHelperService propertyDefinitionHelperService;

    public AdminViewController() {
        super("admin");
    }

    @GetMapping
    public String showAdminHome(final Model model, final Locale locale) {
        // The model-update feature counts as configured exactly when a Git path is set. The
        // template also gets the path and the branch or tag name.
        model.addAttribute("datamodelUpdatesConfigured", gitConfig.getPath() != null);
        model.addAttribute("datamodelDirectory", gitConfig.getPath());
        model.addAttribute("datamodelBranchOrTag", gitConfig.getBranchOrTagName());

        return "admin/home";
    }

    @PostMapping("/recreateEntityIndex")
    @ResponseBody
    public RestActionResponse recreateEntityIndex(final Model model, final Locale locale) throws URISyntaxException, OpenSearchException, IOException {
        // All entities are loaded and merged with their definitions before the index is wiped, so
        // a failure while loading leaves the existing index as it was.
        Collection<Entity> es = entityRepo.findAllLatest(true);
        propertyDefinitionHelperService.mergeWithDefinition(es, true);

        // From here until saveAll returns, the search repository holds no entities. An exception
        // in between leaves it empty or partly filled.
        osEntityRepository.deleteAll();
        // Indexes are ensured by name, one per current entity definition, before any entity is
        // written.
        for (EntityDefinition def : entityDefService.findAllCurrent()) {
            osEntityRepository.ensureIndexExists(def.getName());
        }
        osEntityRepository.saveAll(es);

        // The status is STARTED even though every call above has already returned. The URL points
        // back to this action.
        return new RestActionResponse(ApiActionStatus.STARTED, webConfig.getBaseUrlObj().getAbsoluteUrl("/admin/recreateEntityIndex"));
    }


    @PostMapping("/recreateVocabularyEntryIndex")
    @ResponseBody
    public RestActionResponse recreateVocabularyEntryIndex(final Model model, final Locale locale) throws URISyntaxException, OpenSearchException, IOException {
        // Unlike the entity rebuild, this wipe happens before any entry is loaded, so the index
        // stays empty if loading fails afterwards.
        osVocabularyEntryRepository.deleteAll();
        // Indexes are derived from findAll, while entries are saved only for findAllLatest below;
        // the two definition lists need not be the same.
        for (VocabularyDefinition def : vocabularyDefService.findAll()) {
            osVocabularyEntryRepository.ensureIndexExists(def.getName());
        }

        // Entries are loaded, merged and saved one definition at a time. If this fails partway
        // through, the definitions already handled stay indexed and the rest are missing.
        for (VocabularyDefinition vd : vocabularyDefService.findAllLatest()) {
            Collection<VocabularyEntry> ve = vocabularyEntryService.findByDefinition(vd.getName());
            propertyDefinitionHelperService.mergeWithDefinition(ve, true);
            osVocabularyEntryRepository.saveAll(ve);
        }

        return new RestActionResponse(ApiActionStatus.STARTED, webConfig.getBaseUrlObj().getAbsoluteUrl("/admin/recreateVocabularyEntryIndex"));
    }


    @PostMapping("/refreshRelatedEntityCache")
    @ResponseBody
    public RestActionResponse refreshRelatedEntityCache(final Model model, final Locale locale) throws URISyntaxException {
        entityRelationService.refreshRelatedEntityCache();
        return new RestActionResponse(ApiActionStatus.STARTED, webConfig.getBaseUrlObj().getAbsoluteUrl("/admin/refreshRelatedEntityCache"));
    }


    @PostMapping("/clearRelatedEntityCaches")
    @ResponseBody
    public RestActionResponse clearRelatedEntityCaches(final Model model, final Locale locale) throws URISyntaxException {
        // Clearing goes through the entity repository, whereas the refresh above goes through the
        // relation service.
        entityRepo.clearRelatedEntityCaches();
        return new RestActionResponse(ApiActionStatus.STARTED, webConfig.getBaseUrlObj().getAbsoluteUrl("/admin/clearRelatedEntityCaches"));
    }


    /**
     * Cleans up and re-imports model definitions and entries
     */
    @PostMapping("/updateOnlineModels")
    @ResponseBody
    public RestActionResponse updateOnlineModels(final Model model, final Locale locale) throws URISyntaxException {
        RestActionResponse response;
        try {
            // cleanup runs first; if it throws, updateModels is skipped and the catch below
            // handles the error.
            gitModelsUpdateService.cleanup();
            gitModelsUpdateService.updateModels();

            response = new RestActionResponse(ApiActionStatus.DONE, webConfig.getBaseUrlObj().getAbsoluteUrl("/admin/updateOnlineModels"));
        } catch (IOException | GitAPIException e) {
            log.error("Failed to import online system definitions and entries", e);
            response = new RestActionResponse(ApiActionStatus.DONE, webConfig.getBaseUrlObj().getAbsoluteUrl("/admin/updateOnlineModels"));
            response.setServerData(objectMapper.valueToTree(e));
        }
        return response;
    }

}
