package app.job;

import kotlin.coroutines.CoroutineContext;

public interface CancelKey extends CoroutineContext.Element {
    final CancelKey.Element2 instance = CancelKey.Element2.INSTANCE;

    public static final class Element2 implements CoroutineContext.Key {
        /**
         * The private constructor keeps INSTANCE the only key of this type.
         */
        static final Element2 INSTANCE = new Element2();

        private Element2() {
        }
    }
}
