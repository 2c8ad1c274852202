/*
 * Lists the vip_plans strings as radio buttons and starts a purchase of the checked plan through
 * Billing. For a paid result it posts userid, product id and purchase token to /purchase, then
 * shows the outcome in purchaseState or in a MessageDialog.
 */
package com.pritelin.activity;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pritelin.R;
import com.pritelin.base.bean.BaseMessageBean;

import billing.Billing;

import dialog.MessageDialog;

import org.greenrobot.eventbus.EventBus;

import presentation.ApiClient;
import store.UserStore;

/**
 * The VIP plans. A paid purchase goes to the API server, which makes the user VIP, and
 * BaseMessageBean(11) makes the main screen reload the user; an unpaid one is told.
 */
public class SubscriptionsActivity extends FragmentActivity {

    public RadioGroup plans;
    public TextView purchaseState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptions);
        plans = findViewById(R.id.rg_plan);
        purchaseState = findViewById(R.id.tv_purchase_state);
        String[] names = getResources().getStringArray(R.array.vip_plans);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids run from 1 in array order, so check(1) below selects the first plan.
            button.setId(i + 1);
            button.setText(names[i]);
            plans.addView(button);
        }
        plans.check(1);
        findViewById(R.id.btn_buy).setOnClickListener(view -> buy());
    }

    public void buy() {
        // The product name handed to Billing is the checked button's text, which is the plan
        // string as listed in vip_plans.
        String product = ((RadioButton) findViewById(plans.getCheckedRadioButtonId())).getText().toString();
        Billing.purchase(this, product, (paid, productId, purchaseToken) -> {
            if (!paid) {
                purchaseState.setText(R.string.purchase_unpaid);
                return;
            }
            // This branch reads the user from UserStore, so a user must be stored before a paid
            // purchase returns.
            ApiClient.post("/purchase", ApiClient.body("userid", UserStore.getInstance().getUser().getUserid(),
                    "product", productId, "purchaseToken", purchaseToken), answer -> {
                if (answer.get("code").getAsInt() == ApiClient.OK) {
                    purchaseState.setText(R.string.purchase_done);
                    // Only a server answer of ApiClient.OK posts code 11; an unpaid purchase makes
                    // no server call at all.
                    EventBus.getDefault().post(new BaseMessageBean(11));
                } else {
                    new MessageDialog(answer.get("code").getAsInt(), answer.get("msg").getAsString())
                            .showDialog(getSupportFragmentManager());
                }
            });
        });
    }
}
