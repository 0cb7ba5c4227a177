/*
 * Coroutine context element type whose key is one private-constructor singleton, shared through
 * the instance constant.
 */
package app.job;

import kotlin.coroutines.CoroutineContext;

public interface CancelKey extends CoroutineContext.Element {
    final CancelKey.Key instance = CancelKey.Key.INSTANCE;

    public static final class Key implements CoroutineContext.Key {
        static final Key INSTANCE = new Key();

        private Key() {
        }
    }
}
