package res;

public abstract class LayoutRes {
    
    public static int frmClientChatAdapterLeft = rhen.taxiandroid.ngui.R.layout.frm_client_chat_adapter_left;
    public static int frmClientChatAdapterRight = rhen.taxiandroid.ngui.R.layout.frm_client_chat_adapter_right;
    public static int frmClientChatAdapterSystem = rhen.taxiandroid.ngui.R.layout.frm_client_chat_adapter_system;

}
