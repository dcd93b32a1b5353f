package res;

public abstract class LayoutIds {
    
    public static int chooseAppDialog = rhen.taxiandroid.ngui.R.layout.choose_app_dialog;
    public static int navAppItem = rhen.taxiandroid.ngui.R.layout.nav_app_item;

}
