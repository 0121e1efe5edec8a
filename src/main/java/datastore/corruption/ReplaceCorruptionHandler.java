/*
 * Handles a corruption exception by returning whatever the stored function's h yields for it,
 * instead of propagating the exception to the caller.
 */
package datastore.corruption;

import java.io.IOException;

import r2.d_2;

import z2.l_2;

public final class ReplaceCorruptionHandler <T>
    implements J.b_2<T> {

    private final l_2<J.a_2, T> produceNewData;

    public ReplaceCorruptionHandler(l_2<? super J.a_2, ? extends T> produceNewData) {
        A2.l_2.e(produceNewData, "produceNewData");
        this.produceNewData = (l_2<J.a_2, T>) produceNewData;
    }

    @Override
    public Object a(J.a_2 ex, d_2<? super T> continuation) throws IOException {
        return this.produceNewData.h(ex);
    }

}
