package app;

public abstract class DrawableResources {
    
    public static int messageDispatcherDark = rhen.taxiandroid.ngui.R.drawable.message_dispatcher_dark;
    public static int messageDispatcherLight = rhen.taxiandroid.ngui.R.drawable.message_dispatcher_light;
    public static int messageOwnDark = rhen.taxiandroid.ngui.R.drawable.message_own_dark;
    public static int messageOwnLight = rhen.taxiandroid.ngui.R.drawable.message_own_light;

}
