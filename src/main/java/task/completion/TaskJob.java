/*
 * Declares the operations of a job: starting, cancelling with a cause, attaching children,
 * querying state and registering completion callbacks. Key exposes the single TaskJobKey instance,
 * and JobDelegates supplies static forms of the default methods, most forwarding to
 * r2.g_2.b_2.a_2.
 */
package task.completion;

import java.util.concurrent.CancellationException;

public interface TaskJob extends r2.g_2.b_2 {

    TaskJobKey Key = TaskJobKey.INSTANCE;

    J2.f0_2 invokeOnCompletion(z2.l_2<? super Throwable, o2.s_2> handle);

    void cancelWith(CancellationException cause);

    J2.s_2 attachChild(J2.u_2 child);

    boolean isActive();

    boolean isCancelled();

    J2.f0_2 invokeOnCompletionWith(boolean invokeImmediately, boolean hasInvoked, z2.l_2<? super Throwable, o2.s_2> onCompletion);

    boolean start();

    CancellationException getCancellationException();

    public final class JobDelegates {

        public static <R> R fold(TaskJob taskjob, R initial, z2.p_2<? super R, ? super r2.g_2.b_2, ? extends R> operation) {
            return r2.g_2.b_2.a_2.a(taskjob, initial, operation);
        }

        public static <E extends r2.g_2.b_2> E get(TaskJob taskjob, r2.g_2.c_2<E> key) {
            return r2.g_2.b_2.a_2.b(taskjob, key);
        }

        /**
         * Bit 1 of param forces invokeImmediately to false and bit 2 forces hasInvoked to true, so
         * param 3 gives invokeOnCompletionWith(false, true, onCompletion). A non-null obj throws
         * UnsupportedOperationException.
         */
        public static J2.f0_2 invokeOnCompletionWith(TaskJob taskjob, boolean invokeImmediately, boolean hasInvoked, z2.l_2 onCompletion, int param, Object obj) {
            if ((param & 1) != 0) {
                invokeImmediately = false;
            }
            if ((param & 2) != 0) {
                hasInvoked = true;
            }
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: invokeOnCompletion");
            } else {
                return taskjob.invokeOnCompletionWith(invokeImmediately, hasInvoked, onCompletion);
            }
        }

        public static r2.g_2 minusKey(TaskJob taskjob, r2.g_2.c_2<?> key) {
            return r2.g_2.b_2.a_2.c(taskjob, key);
        }

        public static r2.g_2 plus(TaskJob taskjob, r2.g_2 context) {
            return r2.g_2.b_2.a_2.d(taskjob, context);
        }


    }

    public final class TaskJobKey implements r2.g_2.c_2<TaskJob> {

        /**
         * Single shared key; the private constructor stops other instances being made.
         */
        static final TaskJobKey INSTANCE = new TaskJobKey();

        private TaskJobKey() {
        }

    }

}
