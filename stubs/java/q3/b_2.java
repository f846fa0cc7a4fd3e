/*
 * Stand-in for Firebase's EventHandler (obfuscated q3.b_2 in the analytics connector; Firebase is a
 * service not rebuilt here): called with each event of the type it subscribed to.
 */
package q3;

public interface b_2<T> {

    void a(a_2<T> event);
}
