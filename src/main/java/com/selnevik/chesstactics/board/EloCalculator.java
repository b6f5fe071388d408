/*
 * Computes a player's new Elo rating after one game: newRating picks a K-factor from the player's
 * game count and rating, gets the logistic expected score against the opponent, and adds K times
 * the gap between actual and expected score.
 */
package com.selnevik.chesstactics.board;

public class EloCalculator {
    private static int updateRating(int ratingA, double score, double expScore, double k) {
        // The int cast truncates toward zero, so a change of -7.6 becomes -7 and of 7.6 becomes 7.
        return ratingA + (int) (k * (score - expScore));
    }

    private static double expectedScore(int ratingA, int ratingB) {
        // Example: ratingA 1500 and ratingB 1700 give 1 / (1 + 10^0.5), about 0.24.
        return 1.0 / (1 + Math.pow(10, (ratingB - ratingA) / 400.0));
    }

    private static double kFactor(int rating, int previousGames) {
        double K = 32.0;

        // Game count is checked before rating, so fewer than 30 games gives K 100 or 40 whatever
        // the rating.
        if (previousGames < 5) {
            K = 100.0;
        } else if (previousGames < 30) {
            K = 40.0;
        } else {
            if (rating > 2400) {
                K = 16.0;
            } else if (rating > 2100) {
                K = 24.0;
            }
        }
        return K;
    }

    public static int newRating(int ratingA, int ratingB, double score, int previousGames) { // score - 1: A wins, 0.5: draw, 0: B wins
        double K = kFactor(ratingA, previousGames);
        return updateRating(ratingA, score, expectedScore(ratingA, ratingB), K);
    }
}
