package app.res;

public abstract class ViewIds {
    
    /**
     * View ids that screens look up with findViewById in layouts they inflate themselves.
     */
    public static int appList = rhen.taxiandroid.ngui.R.id.appList;
    public static int confirmButton = rhen.taxiandroid.ngui.R.id.confirmButton;
    public static int emptyOverlay = rhen.taxiandroid.ngui.R.id.emptyOverlay;
    public static int fineInfoText = rhen.taxiandroid.ngui.R.id.fineInfoText;
    public static int hintLabel = rhen.taxiandroid.ngui.R.id.hintLabel;
    public static int icon = rhen.taxiandroid.ngui.R.id.icon;
    public static int itemImage = rhen.taxiandroid.ngui.R.id.itemImage;
    public static int llmContainer = rhen.taxiandroid.ngui.R.id.llmContainer;
    public static int messageContainer = rhen.taxiandroid.ngui.R.id.messageContainer;
    public static int messageText = rhen.taxiandroid.ngui.R.id.messageText;
    public static int preferenceIcon = rhen.taxiandroid.ngui.R.id.preferenceIcon;
    public static int previewSurface = rhen.taxiandroid.ngui.R.id.previewSurface;
    public static int radioGroup = rhen.taxiandroid.ngui.R.id.radioGroup;
    public static int rememberChoice = rhen.taxiandroid.ngui.R.id.rememberChoice;
    public static int statusIcon = rhen.taxiandroid.ngui.R.id.statusIcon;
    public static int stoyan_box = rhen.taxiandroid.ngui.R.id.stoyan_box;
    public static int title = rhen.taxiandroid.ngui.R.id.title;
    public static int tvBody = rhen.taxiandroid.ngui.R.id.tvBody;
    public static int tvMessageInfo = rhen.taxiandroid.ngui.R.id.tvMessageInfo;
    public static int tvSender = rhen.taxiandroid.ngui.R.id.tvSender;
    public static int txtHeader = rhen.taxiandroid.ngui.R.id.txtHeader;
    public static int txtMessage = rhen.taxiandroid.ngui.R.id.txtMessage;
    public static int txtTime = rhen.taxiandroid.ngui.R.id.txtTime;

}
