/*
 * Holds a single writable static int identifier for the main layout.
 */
package app.res;

public abstract class LayoutResources {
    
    public static int layoutMain = 2131492864;

}
