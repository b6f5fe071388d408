package com.selnevik.chesstactics.Helpers;

import com.selnevik.chesstactics.board.Tactic;

// stores the tactic's new FEN under its row id and sends it to the server
public class TacticUpdateTask implements Runnable {

    final TacticDatabase db;
    final CloudSync cloudSync;
    final Tactic tactic;
    final String id;

    public TacticUpdateTask(TacticDatabase db, CloudSync cloudSync, Tactic tactic, String id) {
        this.db = db;
        this.cloudSync = cloudSync;
        this.tactic = tactic;
        this.id = id;
    }

    @Override
    public void run() {
        db.updateFen(tactic.fen, id);

        TacticUpdate update = new TacticUpdate(tactic);
        update.updateFen = tactic.fen;
        cloudSync.sendTacticUpdate(null, update, false);
    }
}
