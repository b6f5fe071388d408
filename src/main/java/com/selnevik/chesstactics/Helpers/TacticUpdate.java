/*
 * Carries one tactic change for sendTacticUpdate, which sends only its non-empty strings, the
 * rating change when hasRatingChange is set, and the sanitized flag when true; the constructor
 * leaves updateFen and status null.
 */
package com.selnevik.chesstactics.Helpers;

import com.selnevik.chesstactics.board.Tactic;

public class TacticUpdate {

	public String fen;
	public String cloudId;
	public String flags;
	public String rating;
	public String altMoves;
	public String tacticLine;
	public String oppMove;
	public String updateFen;
	public String status;

	public boolean hasRatingChange = false;
	public int ratingChange = 0;

	public TacticUpdate(Tactic tactic) {
		super();
		this.fen = tactic.fen;
		this.cloudId = tactic.cloudId;
		this.flags = tactic.flags;
		this.rating = Integer.toString(tactic.rating);
		this.altMoves = tactic.altMoves;
		this.tacticLine = tactic.tacticLine;
		this.oppMove = tactic.oppMove;
	}

	public boolean sanitized = false;
}
