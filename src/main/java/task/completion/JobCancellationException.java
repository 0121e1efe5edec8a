/*
 * Cancellation exception that records its job and an optional cause, with value equality over
 * message, job and cause. Whether a stack trace is captured, and whether a() produces a copy, both
 * depend on J2.T_2.c().
 */
package task.completion;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException implements J2.G_2<JobCancellationException> {

    /**
     * transient, so the job is left out when the exception is serialized.
     */
    public final transient TaskJob job;

    public JobCancellationException(String message, Throwable cause, TaskJob job) {
        super(message);
        this.job = job;
        // The cause is attached only when given, so a null cause stays unset.
        if (cause != null) {
            initCause(cause);
        }
    }


    @Override
    public JobCancellationException a() {
        // When the check passes, returns a new exception with the same message and job whose cause
        // is this one; otherwise null.
        if (J2.T_2.c()) {
            String s = getMessage();
            A2.l_2.b(s);
            return new JobCancellationException(s, this, job);
        } else {
            return null;
        }
    }


    @Override
    public Throwable fillInStackTrace() {
        if (J2.T_2.c()) {
            return super.fillInStackTrace();
        } else {
            // Skips capturing the stack and installs an empty one instead.
            setStackTrace(new StackTraceElement[0]);
            return this;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            if (other instanceof JobCancellationException) {
                JobCancellationException event = (JobCancellationException) other;
                if (A2.l_2.a(event.getMessage(), getMessage())
                        && A2.l_2.a(event.job, job)
                        && A2.l_2.a(event.getCause(), getCause())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }


    @Override
    public int hashCode() {
        String s = getMessage();
        A2.l_2.b(s);
        return ((s.hashCode() * 31 + job.hashCode()) * 31) + (getCause() != null ? getCause().hashCode() : 0);
    }


    @Override
    public String toString() {
        return super.toString() + "; job=" + job;
    }

}
