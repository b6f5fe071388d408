package com.selnevik.chesstactics;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.UI.LineChartView;

// the user's rating after each of the recent plays, oldest first
public class Progress extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);

        TacticDatabase db = new TacticDatabase(this);
        db.open();
        Cursor cursor = db.getRecentPlays(1, 100, false);
        float[] ratings = new float[cursor.getCount()];
        // newest first in the cursor
        for (int i = ratings.length - 1; i >= 0; i--) {
            ratings[i] = cursor.getInt(cursor.getColumnIndex("new_user_rating"));
            cursor.moveToNext();
        }
        cursor.close();

        LineChartView chart = (LineChartView) findViewById(R.id.chartRatings);
        if (ratings.length < 2) {
            // a line needs two points
            chart.setVisibility(View.GONE);
        } else {
            chart.setChartData(ratings);
        }
    }
}
