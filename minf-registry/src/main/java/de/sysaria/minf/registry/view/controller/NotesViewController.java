/*
 * Serves the notes admin pages: a list view, an edit-form fragment, and JSON endpoints that save
 * and delete notes, all backed by NoteRepository. The edit form is given either the stored note
 * or, when there is no id or no match, a blank enabled note with one empty text per configured
 * locale. Saving creates a note when the path has no id and otherwise copies selected fields onto
 * the stored note. Saved notes are echoed back as a JSON tree through the objectMapper inherited
 * from BaseViewController.
 */
package de.sysaria.minf.registry.view.controller;

import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.core.rest.model.RestResponse.ApiActions;
import de.sysaria.minf.registry.model.Note;
import de.sysaria.minf.registry.repository.NoteRepository;
import de.norlatro.minf.core.web.init.LocaleAwareInitializationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/notes")
public class NotesViewController extends BaseViewController {
	@Autowired
	private NoteRepository noteRepository;
	
	@Autowired
	private LocaleAwareInitializationService initService;
	
	public NotesViewController() {
		super("notes");
	}

	@GetMapping
	public String showEntities(Model model, Locale locale) {
		model.addAttribute("messageCode", "view.notes");
		model.addAttribute("notes", noteRepository.findAll());
		return "notes/list";
	}
	
	@GetMapping(value= {"/forms/edit","/forms/edit/{uniqueId}"})
	public String showEditInclude(@PathVariable(value="uniqueId",required=false) String uniqueId, Model model, Locale locale) {
		// Starting empty lets both cases, a missing path id and an id with no stored note, fall
		// through to the same blank-note branch.
		Optional<Note> note = Optional.empty();
		if (uniqueId!=null) {
			note = noteRepository.findById(uniqueId);
		}
		if (note.isEmpty()) {
			Note newNote = new Note();
			newNote.setEnabled(true);
			// A LinkedHashMap keeps the locale codes in the order getLocaleCodes yields them, so
			// the form shows one empty field per language in that order.
			newNote.setLocalizedTexts(new LinkedHashMap<String, String>());
			for (String lang : initService.getLocaleCodes()) { 
				newNote.getLocalizedTexts().put(lang, "");
			}
			note = Optional.of(newNote);
		}
		model.addAttribute("note", note.get());
		return "notes/edit";
	}

	@PostMapping({"/note", "/note/{uniqueId}"})
	@ResponseBody
	public RestResponse saveNote(@PathVariable(value="uniqueId",required=false) String uniqueId, @RequestBody Note note, HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		var response = new RestItemResponse();
		// A missing path id means create: the posted note is saved as posted and returned with
		// CREATED.
		if (uniqueId==null) {
			noteRepository.save(note);
			response.setAction(ApiActions.CREATED);
			response.setItem(objectMapper.valueToTree(note));
		} else {
			var updateNote = noteRepository.findById(uniqueId).orElse(null);
			if (updateNote!=null) {
				// Only the enabled flag, name, display and expiration dates and localized texts
				// are copied, so any other field of the stored note keeps its value.
				updateNote.setEnabled(note.isEnabled());
				updateNote.setName(note.getName());
				updateNote.setDisplayDate(note.getDisplayDate());
				updateNote.setExpirationDate(note.getExpirationDate());
				
				// The posted map replaces the stored one as a whole, so a language left out of the
				// request is dropped from the note.
				updateNote.setLocalizedTexts(note.getLocalizedTexts());
				noteRepository.save(updateNote);
				response.setAction(ApiActions.UPDATED);
				response.setItem(objectMapper.valueToTree(updateNote));
			} else {
				// An id that matches no stored note yields UNCHANGED with no item and creates
				// nothing.
				response.setAction(ApiActions.UNCHANGED);
			}
		}
		return response;
	}
	
	@DeleteMapping("/note/{uniqueId}")
	@ResponseBody
	public RestResponse deleteNote(@PathVariable("uniqueId") String uniqueId, HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		noteRepository.deleteById(uniqueId);
		// The response carries only the DELETED action and no item.
		var response = new RestItemResponse();
		response.setAction(ApiActions.DELETED);
		return response;
	}

}
