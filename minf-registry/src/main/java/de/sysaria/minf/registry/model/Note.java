/*
 * Stores a note as a MongoDB document with localized texts, an enabled flag, and display and
 * expiration instants. The local-date accessors convert between those instants and calendar dates
 * in the JVM default time zone.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

@Data
@Document
public class Note implements Identifiable {

	private static final long serialVersionUID = 6529562480150099539L;

	@Id
	private String uniqueId;

	private String name;

	private boolean enabled;

	private Instant displayDate;

	private Instant expirationDate;

	private Map<String, String> localizedTexts;

	public LocalDate getLocalDisplayDate() {
		if(this.displayDate != null) {
			// The default zone decides the date, so an instant late in the UTC day can fall on the
			// next day in zones east of UTC.
			ZoneId zone = ZoneId.systemDefault();
			return LocalDate.ofInstant(this.displayDate, zone);
		}else {
			return null;
		}
	}

	public LocalDate getLocalExpirationDate() {
		if(this.expirationDate != null) {
			ZoneId zone = ZoneId.systemDefault();
			return LocalDate.ofInstant(this.expirationDate, zone);
		}else {
			return null;
		}
		
	}

	public void setLocalDisplayDate(LocalDate localDate) {
		// Stores midnight at the start of the day in the default zone; null clears the date.
		this.displayDate = localDate == null ? null : localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
	}

	public void setLocalExpirationDate(LocalDate localDate) {
		// Unlike setLocalDisplayDate, null leaves the current expiration date in place.
		if(localDate != null) {
			this.expirationDate = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
		}
		
	}

}
