/*
 * Holds three publicly writable static int color identifiers, read by field name.
 */
package app.res;

public abstract class ColorResources {
    
    public static int colorPrimary = 2131624101;
    public static int colorSecondary = 2131624103;
    public static int colorAccent = 2131624301;

}
