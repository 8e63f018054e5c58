/*
 * Thin activity layer whose onCreate only delegates, so all status bar and view-window setup comes
 * from its base class.
 */
package com.ralleza.androidhost;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ralleza.androidhost.base.CBaseActivity;

public class BaseActivity extends CBaseActivity {




    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }
}
