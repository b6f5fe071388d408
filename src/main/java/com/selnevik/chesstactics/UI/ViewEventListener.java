package com.selnevik.chesstactics.UI;

import android.view.View;

public interface ViewEventListener {
    void onAttach(View view);

    void onDetach(View view);

    void onSelect(View view);

    void onHighlight(View view);
}
