/*
 * Adapts code that may throw checked exceptions to Supplier: get() rethrows unchecked exceptions
 * unchanged and wraps checked ones in RuntimeException.
 */
package com.sg.lorsavan.lang.function;

import java.util.function.Supplier;

@FunctionalInterface
public interface ExceptionalSupplier<T> extends Supplier<T> {

    T supply() throws Exception;

    @Override
    default T get(){
        try {
            return supply();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
