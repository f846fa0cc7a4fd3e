/*
 * Stand-in for Firebase's DataCollectionDefaultChange event (obfuscated k3.a_2 in the analytics
 * connector; Firebase is a service not rebuilt here): the new data-collection setting.
 */
package k3;

public class a_2 {

    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
