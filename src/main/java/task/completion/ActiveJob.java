/*
 * Subinterface of TaskJob that declares no members of its own.
 */
package task.completion;

public interface ActiveJob extends TaskJob {
}
