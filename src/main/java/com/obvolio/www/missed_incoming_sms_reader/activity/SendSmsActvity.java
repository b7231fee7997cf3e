/*
 * Shows the sendsmslayout screen and nothing more: no views are looked up, no listeners are
 * attached and no state is kept.
 */
package com.obvolio.www.missed_incoming_sms_reader.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obvolio.www.missed_incoming_sms_reader.R;

public class SendSmsActvity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendsmslayout);
    }
}
