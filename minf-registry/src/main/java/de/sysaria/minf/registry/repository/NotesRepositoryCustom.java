/*
 * Declares the custom note query that returns the notes currently due for display.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.Note;

import java.util.List;

public interface NotesRepositoryCustom {

    List<Note> findAllDisplayed();

}
