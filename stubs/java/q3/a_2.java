/*
 * Stand-in for Firebase's Event (obfuscated q3.a_2 in the analytics connector; Firebase is a
 * service not rebuilt here): a published event; a() is its payload.
 */
package q3;

public interface a_2<T> {

    T a();
}
