/*
 * Pairs a one-element int array with index 0 into it.
 */
package app.res;

public abstract class StyleableResources {
    
    public static int[] styleableValues = { 2130903208 };
    public static int styleableIndex = 0;

}
