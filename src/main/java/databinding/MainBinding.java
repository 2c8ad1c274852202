/*
 * Inflates the main layout and looks up each view that has an id once, so screens use typed fields
 * instead of repeated findViewById calls. AppUIActivity finds this class through its type argument
 * and calls inflate and getRoot by reflection. Those two methods must therefore keep their names,
 * static-ness and parameter types, or onCreate fails.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.pritelin.R;

/**
 * View binding of layout main: one field per view with an id.
 */
public final class MainBinding {

    /**
     * Holds the root itself rather than a child found by id.
     */
    public final DrawerLayout drawerLayout;
    public final ImageView ivDrawer;
    public final ImageView ivLocalFlag;
    public final TextView tvLocalCountry;
    public final ImageView ivConnectBg;
    public final ImageView ivConnect;
    public final ImageView ivSwitch;
    public final TextView tvConnectStatus;
    public final View viewSelect;
    public final ImageView ivServerFlag;
    public final TextView tvServerName;
    public final ImageView ivCloseDrawer;
    public final TextView tvUid;
    public final TextView tvName;
    public final View viewVip;
    public final TextView tvValidTime;
    public final TextView tvVipDays;
    public final TextView tvProduct;
    public final View itemSubscriptions;
    public final View itemSetting;
    public final View itemRate;
    public final View itemHelp;
    public final View itemAbout;
    public final TextView tvSignIn;
    public final TextView tvLogout;
    public final TextView tvDelete;

    /**
     * Private, so inflate is the only way to build one. Each lookup searches the whole tree under
     * root, and findViewById returns null for an id the layout lacks.
     */
    private MainBinding(DrawerLayout root) {
        drawerLayout = root;
        ivDrawer = root.findViewById(R.id.iv_drawer);
        ivLocalFlag = root.findViewById(R.id.iv_local_flag);
        tvLocalCountry = root.findViewById(R.id.tv_local_country);
        ivConnectBg = root.findViewById(R.id.iv_connect_bg);
        ivConnect = root.findViewById(R.id.iv_connect);
        ivSwitch = root.findViewById(R.id.iv_switch);
        tvConnectStatus = root.findViewById(R.id.tv_connect_status);
        viewSelect = root.findViewById(R.id.view_select);
        ivServerFlag = root.findViewById(R.id.iv_server_flag);
        tvServerName = root.findViewById(R.id.tv_server_name);
        ivCloseDrawer = root.findViewById(R.id.iv_close_drawer);
        tvUid = root.findViewById(R.id.tv_uid);
        tvName = root.findViewById(R.id.tv_name);
        viewVip = root.findViewById(R.id.view_vip);
        tvValidTime = root.findViewById(R.id.tv_valid_time);
        tvVipDays = root.findViewById(R.id.tv_vip_days);
        tvProduct = root.findViewById(R.id.tv_product);
        itemSubscriptions = root.findViewById(R.id.item_subscriptions);
        itemSetting = root.findViewById(R.id.item_setting);
        itemRate = root.findViewById(R.id.item_rate);
        itemHelp = root.findViewById(R.id.item_help);
        itemAbout = root.findViewById(R.id.item_about);
        tvSignIn = root.findViewById(R.id.tv_sign_in);
        tvLogout = root.findViewById(R.id.tv_logout);
        tvDelete = root.findViewById(R.id.tv_delete);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root, which
        // must be a DrawerLayout or the cast throws ClassCastException.
        return new MainBinding((DrawerLayout) inflater.inflate(R.layout.main, null, false));
    }

    public DrawerLayout getRoot() {
        // The same view as drawerLayout; AppUIActivity sets it as the content view.
        return drawerLayout;
    }
}
