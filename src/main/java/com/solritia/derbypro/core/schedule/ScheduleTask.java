package com.solritia.derbypro.core.schedule;

import javafx.concurrent.Task;

/**
 * A task that creates a schedule.
 * 
 * @param <S>
 *            The type of the schedule that the task produces
 */
public abstract class ScheduleTask<S extends Schedule> extends Task<S> {
}
