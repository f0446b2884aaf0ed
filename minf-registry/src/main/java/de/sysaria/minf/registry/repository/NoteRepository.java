/*
 * Spring Data MongoDB repository for notes, combining inherited CRUD with the custom
 * findAllDisplayed query.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.Note;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface NoteRepository extends MongoRepository<Note, String>, NotesRepositoryCustom {

}
