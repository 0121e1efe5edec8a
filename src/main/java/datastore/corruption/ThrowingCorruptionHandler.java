/*
 * Handles corruption by rethrowing the received exception unchanged, so no value results.
 */
package datastore.corruption;

import r2.d_2;

public final class ThrowingCorruptionHandler <T>
    implements J.b_2<T> {

    @Override
    public Object a(J.a_2 ex, d_2<? super T> continuation) throws J.a_2 {
        throw ex;
    }

}
