/*
 * Immutable record of a continuation's completed state: its result, an optional cancel handler and
 * cancellation callback, an idempotentResume value and an optional cancellation cause. Two
 * mask-driven helpers fill in defaults from bit flags, invokeHandlers passes a cause to whichever
 * handlers are present, and equals, hashCode and toString cover all five fields as a value class
 * would.
 */
package task.completion;

final class CompletedContinuation {

    public final Object result;

    public final J2.k_2 cancelHandler;

    public final z2.l_2<Throwable, o2.s_2> onCancellation;

    public final Object idempotentResume;

    public final Throwable cancelCause;

    public CompletedContinuation(Object result, J2.k_2 cancelHandler, z2.l_2<? super Throwable, o2.s_2> onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = (z2.l_2<Throwable, o2.s_2>) onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    /**
     * Bits 2, 4, 8 and 16 of param null out cancelHandler, onCancellation, idempotentResume and
     * cancelCause; result is always kept. For param 6 the new instance keeps result,
     * idempotentResume and cancelCause but has no handler or callback.
     */
    public CompletedContinuation(Object result, J2.k_2 cancelHandler, z2.l_2 onCancellation, Object idempotentResume, Throwable cancelCause, int param, A2.g_2 obj) {
        this(result, (param & 2) != 0 ? (J2.k_2) null : cancelHandler, (param & 4) != 0 ? (z2.l_2) null : onCancellation, (param & 8) != 0 ? null : idempotentResume, (param & 16) != 0 ? (Throwable) null : cancelCause);
    }

    /**
     * A set bit here keeps the source instance's field instead of the argument, the opposite sense
     * to the mask constructor: 0x1 result, 0x2 cancelHandler, 0x4 onCancellation, 0x8
     * idempotentResume, 0x10 cancelCause. For paramInt 15 only the passed cancelCause is new.
     */
    public static CompletedContinuation copyWithDefaults(CompletedContinuation paramCompletedContinuation,
                                             Object paramObject1, J2.k_2 paramCancelHandler,
                                             z2.l_2 paramOnCancellation, Object paramObject2,
                                             Throwable paramCancelCause, int paramInt, Object paramObject3) {
        if ((paramInt & 0x1) != 0) {
            paramObject1 = paramCompletedContinuation.result;
        }
        if ((paramInt & 0x2) != 0) {
            paramCancelHandler = paramCompletedContinuation.cancelHandler;
        }
        if ((paramInt & 0x4) != 0) {
            paramOnCancellation = paramCompletedContinuation.onCancellation;
        }
        if ((paramInt & 0x8) != 0) {
            paramObject2 = paramCompletedContinuation.idempotentResume;
        }
        if ((paramInt & 0x10) != 0) {
            paramCancelCause = paramCompletedContinuation.cancelCause;
        }
        return paramCompletedContinuation.copy(paramObject1, paramCancelHandler, paramOnCancellation, paramObject2, paramCancelCause);
    }

    public final CompletedContinuation copy(Object result, J2.k_2 cancelHandler, z2.l_2<? super Throwable, o2.s_2> onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final boolean hasCancelCause() {
        return this.cancelCause != null;
    }


    /**
     * The cancel handler goes to m before onCancellation goes to q, each with the same cause, and
     * a null one is skipped.
     */
    public final void invokeHandlers(J2.n_2<?> cancellableContinuationImpl, Throwable cause) {
        if (this.cancelHandler != null) {
            cancellableContinuationImpl.m(this.cancelHandler, cause);
        }
        if (this.onCancellation != null) {
            cancellableContinuationImpl.q(this.onCancellation, cause);
        }

    }

    @Override
    public boolean equals(Object paramObject) {
        // The same instance is equal at once; otherwise all five fields must match pairwise
        // through A2.l_2.a.
        if (this != paramObject) {
            if ((paramObject instanceof CompletedContinuation)) {
                CompletedContinuation localCompletedContinuation = (CompletedContinuation) paramObject;
                if (A2.l_2.a(this.result, localCompletedContinuation.result)) {
                    if (A2.l_2.a(this.cancelHandler, localCompletedContinuation.cancelHandler)) {
                        if (A2.l_2.a(this.onCancellation, localCompletedContinuation.onCancellation)) {
                            if (A2.l_2.a(this.idempotentResume, localCompletedContinuation.idempotentResume)) {
                                if (A2.l_2.a(this.cancelCause, localCompletedContinuation.cancelCause)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        // Null fields count as 0 and the five hashes fold with multiplier 31 in field order, over
        // the same fields equals compares.
        Object localObject = this.result;
        int i;
        if (localObject == null) {
            i = 0;
        } else {
            i = localObject.hashCode();
        }
        localObject = this.cancelHandler;
        int j;
        if (localObject == null) {
            j = 0;
        } else {
            j = localObject.hashCode();
        }
        localObject = this.onCancellation;
        int k;
        if (localObject == null) {
            k = 0;
        } else {
            k = localObject.hashCode();
        }
        localObject = this.idempotentResume;
        int m;
        if (localObject == null) {
            m = 0;
        } else {
            m = localObject.hashCode();
        }
        localObject = this.cancelCause;
        int n;
        if (localObject == null) {
            n = 0;
        } else {
            n = localObject.hashCode();
        }
        return (((((i * 31 + j) * 31 + k) * 31 + m) * 31 + n));
    }


    @Override
    public String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ")";
    }

}
