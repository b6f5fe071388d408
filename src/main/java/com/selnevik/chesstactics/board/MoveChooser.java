/*
 * Holds weighted candidate moves for one prefix string, which matchesPrefix tests other strings
 * against. pickMove draws a random roll, walks the weights cumulatively to choose an entry, and
 * wraps its move and score in an EngineMove. Moves added through addMove take defaultScore, which
 * the constructor fixes from the prefix.
 */
package com.selnevik.chesstactics.board;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.engine.EngineMove;

import java.util.ArrayList;
import java.util.List;

public class MoveChooser {

    String prefix = "";
    List<WeightedMove> entries = new ArrayList<WeightedMove>();
    /**
     * Set to -30 in the constructor when the prefix ends with "b"; later addMove calls copy
     * whichever value is current.
     */
    int defaultScore = 30;

    public MoveChooser(String prefix) {
        this.prefix = prefix;

        if (prefix.endsWith("b")) {
            defaultScore = -30;
        }
    }

    public void addMove(String move, int weight) {
        entries.add(new WeightedMove(move, weight, defaultScore));
    }

    public void addMoveWithScore(String move, int weight, int score) {
        entries.add(new WeightedMove(move, weight, score));
    }

    class WeightedMove{
        String move = "";
        int weight = 0;
        int score = 0;

        public WeightedMove(String move, int weight, int score) {
            this.move = move;
            this.weight = weight;
            this.score = score;
        }
    };

    public boolean matchesPrefix(String str) {
        boolean bRet = false;
        if (str.startsWith(prefix)) return true;

        return bRet;
    }

    public EngineMove pickMove() {

        int roll = DeviceUtils.randomInt(1, 100);

        int borderMax = 0;

        String m = "";
        int score = -30;

        // pick an entry with probability proportional to its weight
        for (WeightedMove entry : entries) {
            // Each entry owns the band just above the previous running total: with weights 60 and
            // 40, a roll of 45 picks the first entry and a roll of 75 the second.
            borderMax = borderMax + entry.weight;
            if (roll <= borderMax) {
                m = entry.move;
                score = entry.score;
                break;
            }
        }

        // If the weights sum to less than the roll, no entry was picked and the first entry is
        // used; an empty list makes get(0) throw.
        if (!DeviceUtils.isNotEmpty(m)) {
            DeviceUtils.logOut("getMove MOVE IS NOT OK");
            m = entries.get(0).move;
            score = entries.get(0).score;
        }

        return new EngineMove(score, m);
    }
}
