/*
 * Stand-in for Firebase's events Subscriber (obfuscated q3.d_2 in the analytics connector; Firebase
 * is a service not rebuilt here). No Firebase event is ever published here, so a handler is
 * subscribed and never called.
 */
package q3;

import java.util.concurrent.Executor;

public class d_2 {

    /** Subscribes the handler to events of the type, to be called on the executor. */
    public <T> void b(Class<T> type, Executor executor, b_2<? super T> handler) {
    }
}
