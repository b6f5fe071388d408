package com.selnevik.chesstactics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.selnevik.chesstactics.Helpers.CloudSync;
import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.TacticDatabase;

// shown while the first tactics come from the server, then opens Main
public class Loading extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        Main.qualityTesting = getIntent().hasExtra("qualityTesting");
        final TacticDatabase tacticStore = new TacticDatabase(this);
        tacticStore.open();
        final Handler handler = new Handler();

        DeviceUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                new CloudSync(Loading.this, tacticStore).fetchTacticsLimit(false, CloudSync.pageSize, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Loading.this, Main.class));
                        finish();
                    }
                });
            }
        });
    }
}
