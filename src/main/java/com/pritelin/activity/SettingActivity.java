package com.pritelin.activity;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.pritelin.R;
import com.pritelin.base.bean.BaseMessageBean;

import org.greenrobot.eventbus.EventBus;

import store.CacheStore;

/**
 * The connection mode: 0 auto, 1 Shadowsocks, 2 IPSec, 3 Xray with OpenVPN, 4 OpenVPN. A choice
 * is stored as sp_protocol and posted to the main screen as BaseMessageBean with its code.
 */
public class SettingActivity extends FragmentActivity {

    public RadioGroup modes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        modes = findViewById(R.id.rg_mode);
        String[] names = getResources().getStringArray(R.array.protocol_modes);
        for (int mode = 0; mode < names.length; mode++) {
            RadioButton button = new RadioButton(this);
            // Ids are mode plus one, so mode 0 gets id 1. Subtracting one gives the mode back,
            // e.g. id 4 is mode 3.
            button.setId(mode + 1);
            button.setText(names[mode]);
            modes.addView(button);
        }
        // This runs before the listener is set, so restoring the stored mode neither saves it
        // again nor posts an event.
        modes.check((int) CacheStore.get(this, "sp_protocol", 0) + 1);
        modes.setOnCheckedChangeListener((group, checkedId) -> {
            CacheStore.put(this, "sp_protocol", checkedId - 1);
            // The mode itself (0 to 4) is the message code that the main screen reads.
            EventBus.getDefault().post(new BaseMessageBean(checkedId - 1));
        });
    }
}
