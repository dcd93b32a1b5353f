package res;

public abstract class BoolRes {
    
    public static int mockgps = rhen.taxiandroid.ngui.R.bool.mockgps;

}
