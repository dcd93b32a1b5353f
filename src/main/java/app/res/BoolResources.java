package app.res;

public abstract class BoolResources {
    
    public static int checkRoot = rhen.taxiandroid.ngui.R.bool.checkRoot;
    public static int checkMockLocation = rhen.taxiandroid.ngui.R.bool.checkMockLocation;
    public static int requireGps = rhen.taxiandroid.ngui.R.bool.requireGps;

}
