package app.res;

public abstract class ColorRes {
    
    /**
     * Colour ids; day colours are light backgrounds, night colours dark ones.
     */
    public static int alternateColor = rhen.taxiandroid.ngui.R.color.alternateColor;
    public static int backgroundColor = rhen.taxiandroid.ngui.R.color.backgroundColor;
    public static int badSignal = rhen.taxiandroid.ngui.R.color.badSignal;
    public static int colorBlue = rhen.taxiandroid.ngui.R.color.colorBlue;
    public static int colorOrders = rhen.taxiandroid.ngui.R.color.colorOrders;
    public static int colorRed = rhen.taxiandroid.ngui.R.color.colorRed;
    public static int completedBackground = rhen.taxiandroid.ngui.R.color.completedBackground;
    public static int completedText = rhen.taxiandroid.ngui.R.color.completedText;
    public static int costText = rhen.taxiandroid.ngui.R.color.costText;
    public static int costTextDay = rhen.taxiandroid.ngui.R.color.costTextDay;
    public static int costTextNight = rhen.taxiandroid.ngui.R.color.costTextNight;
    public static int defaultColor = rhen.taxiandroid.ngui.R.color.defaultColor;
    public static int dialogBackground = rhen.taxiandroid.ngui.R.color.dialogBackground;
    public static int fineTextAccent = rhen.taxiandroid.ngui.R.color.fineTextAccent;
    public static int fineTextAccentDisabled = rhen.taxiandroid.ngui.R.color.fineTextAccentDisabled;
    public static int itemBackground = rhen.taxiandroid.ngui.R.color.itemBackground;
    public static int itemBackgroundDay = rhen.taxiandroid.ngui.R.color.itemBackgroundDay;
    public static int itemBackgroundNight = rhen.taxiandroid.ngui.R.color.itemBackgroundNight;
    public static int listBackground = rhen.taxiandroid.ngui.R.color.listBackground;
    public static int listBackgroundDay = rhen.taxiandroid.ngui.R.color.listBackgroundDay;
    public static int listBackgroundNight = rhen.taxiandroid.ngui.R.color.listBackgroundNight;
    public static int panelBackground = rhen.taxiandroid.ngui.R.color.panelBackground;
    public static int permission_denied = rhen.taxiandroid.ngui.R.color.permission_denied;
    public static int stoyan_highlight = rhen.taxiandroid.ngui.R.color.stoyan_highlight;
    public static int takenReserveDay = rhen.taxiandroid.ngui.R.color.takenReserveDay;
    public static int takenReserveNight = rhen.taxiandroid.ngui.R.color.takenReserveNight;
    public static int textPrimary = rhen.taxiandroid.ngui.R.color.textPrimary;
    public static int textSecondary = rhen.taxiandroid.ngui.R.color.textSecondary;
    public static int waitingActive = rhen.taxiandroid.ngui.R.color.waitingActive;

}
