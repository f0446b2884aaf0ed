/*
 * Contract for rebuilding or cancelling all cron schedules, initialized through Spring's
 * InitializingBean callback.
 */
package de.sysaria.minf.registry.service;

import org.springframework.beans.factory.InitializingBean;

public interface DynamicCronScheduler extends InitializingBean{

    public void rescheduleAllSources();

    public void cancelAllScheduledTasks();

}
