/*
 * Routes JGit clone progress to the application log. The batching base class throttles progress
 * calls and hands over the task name, counts and elapsed time. The two-count variants handle tasks
 * whose total is unknown, and the five-argument variants handle tasks with a known total.
 * Intermediate updates go to debug only when enabled, while task completions are always logged at
 * info.
 */
package de.sysaria.minf.registry.git;

import java.time.Duration;

import org.eclipse.jgit.lib.BatchingProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingProgressMonitor extends BatchingProgressMonitor {
	private static final Logger log = LoggerFactory.getLogger(LoggingProgressMonitor.class);
	
	/**
	 * When false, only end-of-task lines are written.
	 */
	private boolean debugOnUpdate;
	

	public LoggingProgressMonitor() {
		this.debugOnUpdate = false;
	}
	
	public LoggingProgressMonitor(boolean debugOnUpdate) {
		this.debugOnUpdate = debugOnUpdate;
	}
	

	@Override
	protected void onUpdate(String taskName, int overall, Duration duration) {
		if (debugOnUpdate) {
			log.debug(format(taskName, overall, duration));
		}
	}

	@Override
	protected void onEndTask(String taskName, int overall, Duration duration) {
		log.info(format(taskName, overall, duration));
	}

	@Override
	protected void onUpdate(String taskName, int current, int total, int percent, Duration duration) {
		if (debugOnUpdate) {
			log.debug(format(taskName, current, total, percent, duration));
		}
	}

	@Override
	protected void onEndTask(String taskName, int current, int total, int percent, Duration duration) {
		log.info(format(taskName, current, total, percent, duration));
	}

	
	
	/**
	 * Produces lines like "Counting objects: 1200 PT1S", where the duration is in ISO-8601 form.
	 */
	private String format(String taskName, int overall, Duration duration) {
        StringBuilder s = new StringBuilder();
        s.append(taskName).append(": ");
        s.append(overall).append(" ");
        s.append(duration.toString());
        return s.toString();
	}
	
	/**
	 * Produces lines like "Receiving objects: 45% (450/1000) PT2.5S".
	 */
	private String format(String taskName, int current, int total, int percent, Duration duration) {
        StringBuilder s = new StringBuilder();
        s.append(taskName).append(": ");
        s.append(percent).append("% (");
        s.append(current).append("/");
        s.append(total).append(") ");
        s.append(duration.toString());
        return s.toString();
	}
}
