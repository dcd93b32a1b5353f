package app;

public abstract class ColorResources {
    
    public static int dark = rhen.taxiandroid.ngui.R.color.dark;
    public static int light = rhen.taxiandroid.ngui.R.color.light;
    public static int panelDarkTheme = rhen.taxiandroid.ngui.R.color.panelDarkTheme;

}
