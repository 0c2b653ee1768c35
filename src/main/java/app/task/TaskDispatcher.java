/*
 * Declares dispatching a job and running an item on a given executor.
 */
package app.task;

import java.util.concurrent.Executor;

import app.jobs.Job;

public interface TaskDispatcher {
    void dispatch(Job job);
    public void execute(Executor executor, BookItem item);
}
