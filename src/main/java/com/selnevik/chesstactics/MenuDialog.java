/*
 * Shows one of several small menus as a vertical list of tappable rows inside the layout's
 * container, choosing which menu from the extras of the starting intent in onCreate. Each row
 * either replaces the container's rows with a submenu, changes stored settings or database data
 * and rebuilds, or ends the activity. Rows that end it either set RESULT_OK with an extra naming
 * the choice and then finish, or act directly (start another activity, submit a rating, save a
 * setting) and finish. The builders share the container, the settings and database objects opened
 * in onCreate, and the static Main.activeTactic, which rating rows clear after submitting.
 */
package com.selnevik.chesstactics;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.DialogStyles;
import com.selnevik.chesstactics.Helpers.Settings2;
import com.selnevik.chesstactics.Helpers.Settings2.SyncMode;
import com.selnevik.chesstactics.Helpers.Settings2.SyncStrategy;
import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.UI.Callback;
import com.selnevik.chesstactics.UI.PressableTouchListener;
import com.selnevik.chesstactics.UI.PuzzleInfoPanel;
import com.selnevik.chesstactics.board.PieceType;
import com.selnevik.chesstactics.board.Tactic;

/**
 * Every row is built by button(), so all menus share one look; builders that open a submenu call
 * container.removeAllViews() first so the new rows replace the old ones.
 */
public class MenuDialog extends Activity {

	/**
	 * Holds an evaluation category name compared against Main.EvalCategory strings; it stays null
	 * when the intent has no EVALAGAINSTAI extra, and then addEvalOption adds nothing.
	 */
	String evalAgainstAi = null;
	boolean fromAnalysis = false;
	/**
	 * When present, an eval row is offered only if evalAgainstAi is a strictly higher category
	 * than this one (Equal below Better below Winning).
	 */
	String mistakeEval = null;

	LinearLayout container;

	/**
	 * Read from FROM_USER; when true the main menu leaves out the edit and rate rows, and the rate
	 * menu offers difficulty votes instead of numeric ratings.
	 */
	boolean fromUser = false;
	/**
	 * Kept so that a new game-mode toast can cancel the one still showing instead of queueing
	 * behind it.
	 */
	Toast toast = null;
	
	TacticDatabase db;
	
	Settings2 settings;
	
	int largePadding;
	
	int smallPadding;
	
	/**
	 * Normal and pressed backgrounds handed to PressableTouchListener for every row.
	 */
	int buttonBG = R.color.GhostWhite;
	int buttonBGTouch = R.color.selector_yellow;
	int textColor = DialogStyles.getTextColor();
	
	boolean largeText = false;
	/**
	 * Only a starting value; onCreate sets it to 18, 24 with large text, or 16 for Main.superUser,
	 * before any row is built.
	 */
	int textSize = 16;

	/**
	 * Static so it outlives this activity instance; this class only ever sets it to true, when the
	 * board color row is tapped.
	 */
	public static boolean boardColorChanged = false;

	/**
	 * With addIcon true the icon goes before the text, and only if icon is not -1; with addIcon
	 * false a fixed-size swatch goes after the text instead. The touch listener swaps the
	 * background between buttonBG and buttonBGTouch and fires the callback with null, so no
	 * callback in this class reads its argument.
	 */
	private View button(String btn, int icon, final Callback callback, boolean addIcon) {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		l.setPadding(smallPadding, 0, smallPadding, 0);
		l.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		l.setBackgroundResource(buttonBG);

		l.setOnTouchListener(new PressableTouchListener(new Callback(){

			@Override
			public void accept(Object t) {
				callback.accept(null);
			}

		}, buttonBG, buttonBGTouch));

		if (icon != -1 && addIcon) {
			l.addView(addIcon(icon));
		}
		l.addView(addText(btn));
		if (!addIcon) {
			l.addView(addIcon2(icon));
		}
		
		return l;
	}

	private ImageView addIcon(int icon) {
		ImageView v = new ImageView(this);
		v.setImageResource(icon);
		return v;
	}

	private View addIcon2(int icon) {
		View v = new View(this);
		// The 50 by 50 size is in raw pixels, not dp, so the swatch's physical size changes with
		// screen density.
		v.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
		v.setBackgroundResource(icon);
		return v;
	}

	private TextView addText(String text) {
		TextView v = new TextView(this);
		v.setText(text);
		// Large text gets the larger padding; Main.superUser then overrides either choice with the
		// small padding on all four sides.
		int p = smallPadding;
		if (largeText)
			p = largePadding;
		v.setPadding(p, p, p, p);

		if (Main.superUser) {
			v.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
		}
		// SP units make the text follow the user's system font scale as well as textSize.
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		v.setTextColor(textColor);
		v.setEllipsize(TextUtils.TruncateAt.END);
		return v;
	}

	/**
	 * fromPosition is "fromPos" or "newGame" and color is "White" or "Black", as passed by
	 * buildAiColorMenu.
	 */
	private void returnAgainstAi(String fromPosition, String color) {
		Intent intent = new Intent();

		intent.putExtra("PLAY_AGAINST_AI", fromPosition);
		intent.putExtra("PLAY_AGAINST_AI_COLOR", color);

		// setResult must come before finish for the caller to receive this intent.
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Saves the mode and closes without setResult, so the caller gets the default cancelled result
	 * with no data.
	 */
	private void applyStopMode(SyncMode mode) {
		 settings.setStopMode(mode);
		 finish();
	}
	
	private void returnPromotion(PieceType pt) {
		Intent intent = new Intent();

		intent.putExtra("PROMOTE_TO", pt.toString());

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * val is one of "goToEqualEval", "goToBetterEval", "goToWinningEval", "goToMistake",
	 * "continue" or "reset", set by the reset menus.
	 */
	private void returnReset(String val) {
		Intent intent = new Intent();

		intent.putExtra("RESET_AI", val);

		setResult(RESULT_OK, intent);
		finish();
	}

	private void returnSkipMistake() {
		Intent intent = new Intent();

		intent.putExtra("RESET_AI_SKIP_MISTAKE", "true");

		setResult(RESULT_OK, intent);
		finish();
	}

	private void shareImage() {
		returnShareImage();
	}
	
	/**
	 * The subject extra is added only when non-empty; the chooser is started before finish so the
	 * dialog does not stay behind the share target.
	 */
	private void shareFen(String subject, String fen) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		if (DeviceUtils.isNotEmpty(subject)) {
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		i.putExtra(Intent.EXTRA_TEXT, fen);
		startActivity(Intent.createChooser(i, getString(R.string.ShareFEN)));
		finish();
	}

	/**
	 * Adds at most one row that jumps to an evaluation and returns whether it did, which tells
	 * buildResetMenu to leave out its mistake or continue row. With mistakeEval "Winning" nothing
	 * is offered; "Better" needs evalAgainstAi "Winning"; "Equal" needs "Better" or "Winning".
	 * Example: mistakeEval "Equal" and evalAgainstAi "Better" pass the check and add the
	 * GoToBetterEval row, returning true. A null or unmatched mistakeEval skips the check
	 * entirely.
	 */
	private boolean addEvalOption() {
		if (evalAgainstAi == null) {
			return false;
		} else if (mistakeEval != null) {
			DeviceUtils.logOut("mistakeEval " + mistakeEval.toString());
			DeviceUtils.logOut("evalAgainstAI " + evalAgainstAi.toString());
			if (mistakeEval.equals(Main.EvalCategory.Winning.toString())) {
				return false;
			} else if (mistakeEval.equals(Main.EvalCategory.Better.toString())) {
				if (!evalAgainstAi.equals(Main.EvalCategory.Winning.toString())) {
					return false;
				}
			} else if (mistakeEval.equals(Main.EvalCategory.Equal.toString())) {
				if (!(evalAgainstAi.equals(Main.EvalCategory.Better.toString())) && !(evalAgainstAi
						.equals(Main.EvalCategory.Winning.toString()))) {
					return false;
				}
			}
		} else {
			DeviceUtils.logOut("OOOaddEvalAgainstAI IS NULL");
		}
		// Past the check, evalAgainstAi must still name one of the three categories, otherwise
		// false is returned and no row is added.
		if (evalAgainstAi.equals(Main.EvalCategory.Equal.toString())) {
			container.addView(
					button(getString(R.string.GoToEqualEval), -1, new Callback() {

						@Override
						public void accept(Object t) {
							returnReset("goToEqualEval");
						}
						
					}, true));
		} else if (evalAgainstAi.equals(Main.EvalCategory.Better.toString())) {
			container.addView(
					button(getString(R.string.GoToBetterEval), -1, new Callback() {

						@Override
						public void accept(Object t) {
							returnReset("goToBetterEval");
						}
					}, true));
		} else if (evalAgainstAi.equals(Main.EvalCategory.Winning.toString())) {
			container.addView(
					button(getString(R.string.GoToWinningEval), -1, new Callback() {

						@Override
						public void accept(Object t) {
							returnReset("goToWinningEval");
						}
					}, true));
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Unlocked users always qualify; others need a stored rating of at least 1000.
	 */
	private boolean isAdvancedAllowed() {
		boolean unlocked = settings.isUnlocked();
		if (unlocked) {
			return true;
		} else {
            int highestRating = db.getLastNewUserRating(1);
            // A -1 result, no rating found, counts as 1200, so someone without a rating yet passes
            // the check; a stored 950 would fail it.
            if (highestRating == -1) {
                highestRating = 1200;
            }
            if (highestRating >= 1000)  {
                return true;
            } else {
                return false;
            }
		}
	}
	
	/**
	 * Starts Progress and closes this dialog without setting a result.
	 */
	private void openProgress() {
		startActivity(new Intent(this, Progress.class));
		finish();
	}

	private void returnShareImage() {
		DeviceUtils.logOut("ON SHARE IMAGE ");
		Intent intent = new Intent();
		intent.putExtra("SHARE_IMAGE", "SHARE_IMAGE");
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The extra's key and value are the same string, so the caller only has to test for the key,
	 * e.g. "OPENING_TRAINER" or "IMPORT".
	 */
	private void returnMenuChoice(String choice) {
		Intent intent = new Intent();
		intent.putExtra(choice, choice);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The four edit rows and the rate row appear only when fromUser is false. The edit rows pass
	 * Main.activeTactic to PuzzleInfoPanel and leave the dialog open, while the rate row swaps the
	 * list for the rate menu in place.
	 */
	private void buildMainMenu() {
		if (!fromUser) {
			container.addView(button("Edit Tactic line", -1, new Callback() {

				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.editTacticLine(MenuDialog.this, db, Main.activeTactic);
				}
				
			}, true));

			container.addView(button("Edit Alt Moves", -1, new Callback() {

				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.editAltMoves(MenuDialog.this, db, Main.activeTactic);
				}
				
			}, true));

			container.addView(button("Edit FEN", -1, new Callback() {

				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.editFen(MenuDialog.this, db, Main.activeTactic);
				}
				
			}, true));

			container.addView(button("Edit Opp Move", -1, new Callback() {

				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.editOppMove(MenuDialog.this, db, Main.activeTactic);
				}
			}, true));

			container.addView(button(getString(R.string.RateThisPuzzle), -1, new Callback() {

				@Override
				public void accept(Object t) {
					container.removeAllViews();
					buildRateMenu(fromAnalysis);
				}
			}, true));
		}
		
		container.addView(button(getString(R.string.PlayAgainstAI), -1, new Callback() {

			@Override
			public void accept(Object t) {
				willPlayAgainstAi();
			}
		}, true));
		
		container.addView(button(getString(R.string.OpeningTrainer), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnMenuChoice("OPENING_TRAINER");
			}
		}, true));
		
		container.addView(button(getString(R.string.ImportPgn), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnMenuChoice("IMPORT");
			}
		}, true));
		
		container.addView(button(getString(R.string.ShareTactic), -1, new Callback(){

			@Override
			public void accept(Object t) {
				// In quality testing the FEN is copied to the clipboard as well, before the share
				// menu replaces the rows.
				if (Main.qualityTesting)
					copyFenToClipboard();
				buildShareMenu();
			}
		}, true));
		
		container.addView(button(getString(R.string.Progress), -1, new Callback() {

			@Override
			public void accept(Object t) {
				openProgress();
			}
			
		}, true));
		
		container.addView(button(getString(R.string.Settings), -1, new Callback() {

			@Override
			public void accept(Object t) {
				container.removeAllViews();
				buildSettingsMenu();
			}
			
		}, true));
		
		
	}

	/**
	 * Each of the three rows saves its mode and closes at once; the settings menu offers the same
	 * modes as a single cycling row.
	 */
	private void buildStopMenu() {
		
		container.addView(button(getString(R.string.StopAferEachPuzzle), -1, new Callback() {

			@Override
			public void accept(Object t) {
				applyStopMode(SyncMode.StopAfterEach);
			}
			
		}, true));
		
		container.addView(button(getString(R.string.StopAferError), -1, new Callback() {

			@Override
			public void accept(Object t) {
				applyStopMode(SyncMode.StopAfterError);
			}
			
		}, true));

		container.addView(button(getString(R.string.NeverStopSolving), -1, new Callback() {

			@Override
			public void accept(Object t) {
				applyStopMode(SyncMode.NeverStop);
			}
			
		}, true));
	}
	
	private void buildPromotionMenu() {
		container.addView(button(getString(R.string.Queen), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnPromotion(PieceType.QUEEN);
			}
		}, true));
		container.addView(button(getString(R.string.Rook), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnPromotion(PieceType.ROOK);
			}
		}, true));
		container.addView(button(getString(R.string.Bishop), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnPromotion(PieceType.BISHOP);
			}
		}, true));
		container.addView(button(getString(R.string.Knight), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnPromotion(PieceType.KNIGHT);
			}
		}, true));
	}
	
	// this is called when pressing play against ai
	private void willPlayAgainstAi() {
		// Clears the main menu so only the two play-mode rows remain; each leads on to the color
		// choice.
		container.removeAllViews();
		
		container.addView(button(getString(R.string.PlayAgainstAIFromPosition), -1, new Callback() {

			@Override
			public void accept(Object t) {
				buildAiColorMenu("fromPos");
			}
		}, true));
		
		container.addView(button(getString(R.string.PlayAgainstAINewGame), -1, new Callback() {

			@Override
			public void accept(Object t) {
				buildAiColorMenu("newGame");
			}
		}, true));
	}
	
	//this is called after choosing the play mode : fromPosition or playNewGame
	private void buildAiColorMenu(final String fromPosition) {
		// fromPosition is captured for both color rows, so the mode picked in the previous step
		// travels into the returned intent.
		container.removeAllViews();
		
		container.addView(button(getString(R.string.PlayAgainstAIWhite), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnAgainstAi(fromPosition, "White"); 
			}
		}, true));

		container.addView(button(getString(R.string.PlayAgainstAIBlack), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnAgainstAi(fromPosition, "Black"); 
			}
		}, true));

	}

	/**
	 * The parameter shadows the fromAnalysis field; onCreate and the main menu both pass the field
	 * in. Every row submits through PuzzleInfoPanel with Main.activeTactic, then clears it and
	 * finishes without setting a result. User-facing votes offer Easy, Medium and Hard only
	 * outside analysis, plus the flawed and nice flags; the other branch offers fixed numeric
	 * ratings and extra flags.
	 */
	private void buildRateMenu(boolean fromAnalysis) {

		if (fromUser) {

			if (!fromAnalysis) {
				
			container.addView(button(getString(R.string.Easy), -1, new Callback() {
			
				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.submitResult(MenuDialog.this, db, "EASY", fromUser, Main.activeTactic);
					// Cleared after the submit call has used it, so the same tactic is not
					// submitted twice from a later screen.
					Main.activeTactic = null;
					finish();
				}
			}, true));
			container.addView(button(getString(R.string.Medium), -1, new Callback() {
			
				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.submitResult(MenuDialog.this, db, "MEDIUM", fromUser, Main.activeTactic);
					Main.activeTactic = null;
					finish();
				}
			}, true));
			container.addView(button(getString(R.string.Hard), -1, new Callback() {
			
				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.submitResult(MenuDialog.this, db, "HARD", fromUser, Main.activeTactic);
					Main.activeTactic = null;
					finish();
				}
			}, true));
			}
			container.addView(button(getString(R.string.IncorrectFlawed), -1, new Callback() {

				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.submitResult(MenuDialog.this, db, "BAD", fromUser, Main.activeTactic);
					Main.activeTactic = null;
					finish();
				}
			}, true));
			container.addView(button(getString(R.string.Nice), -1, new Callback() {

				@Override
				public void accept(Object t) {
					PuzzleInfoPanel.submitResult(MenuDialog.this, db, "nice", fromUser, Main.activeTactic);
					Main.activeTactic = null;
					finish();
				}
			}, true));
			
			
			
		} else {
			
			if (!fromUser) {
				container.addView(button("800", -1, new Callback() {

					@Override
					public void accept(Object t) {
						// Submits the numeric rating shown on the row as the puzzle's rating
						// rather than as a flag string.
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 800, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("1000", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 1000, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("1200", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 1200, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("1400", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 1400, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("1600", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 1600, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("1800", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 1800, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("2200", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitRating(MenuDialog.this, db, 2200, fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button(getString(R.string.IncorrectFlawed), -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitResult(MenuDialog.this, db, "BAD", fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button(getString(R.string.Nice), -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitResult(MenuDialog.this, db, "nice", fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("POSITIONAL", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitResult(MenuDialog.this, db, "POSITIONAL", fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("BUG", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitResult(MenuDialog.this, db, "BUG", fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));
				container.addView(button("Remove flags", -1, new Callback() {

					@Override
					public void accept(Object t) {
						PuzzleInfoPanel.submitResult(MenuDialog.this, db, "", fromUser, Main.activeTactic);
						Main.activeTactic = null;
						finish();
					}
				}, true));

			}

		}
	}

	/**
	 * If addEvalOption added a row, the mistake or continue row is left out; the Reset row is
	 * always appended last.
	 */
	private void buildResetMenu(boolean showMistakes) {
		boolean evalAdded = addEvalOption();
		if (!evalAdded) {
			if (showMistakes) {
				container.addView(button(getString(R.string.GoToFirstMistake), -1, new Callback() {

					@Override
					public void accept(Object t) {
						returnReset("goToMistake");
					}
				}, true));
			} else {
				container.addView(button(getString(R.string.NoMistakesContinue), -1, new Callback() {

					@Override
					public void accept(Object t) {
						returnReset("continue");
					}
				}, true));
			}
		}
		container.addView(button(getString(R.string.Reset), -1, new Callback() {

			@Override
			public void accept(Object t) {
				returnReset("reset");
			}
		}, true));
	}

	/**
	 * Offers skipping the current mistake, which returns RESET_AI_SKIP_MISTAKE, or a full reset.
	 */
	private void buildSkipResetMenu() {
		container.addView(button(getString(R.string.SkipMistake), -1, new Callback(){

			@Override
			public void accept(Object t) {
				returnSkipMistake();
			}
		}, true));
		
		container.addView(button(getString(R.string.Reset), -1, new Callback(){

			@Override
			public void accept(Object t) {
				returnReset("reset");
			}
		}, true));
		
	}
	
	/**
	 * Rebuilds the whole settings list from stored values; every row's callback saves a change and
	 * calls this method again, and the removeAllViews here makes that replace the rows instead of
	 * appending a second copy. Each label shows the current state read at build time.
	 */
	private void buildSettingsMenu() {
		container.removeAllViews();
		
		String text = "";
		boolean soundOnOff = settings.isSoundOn();
		if (soundOnOff) {
			text = getString(R.string.SoundOn);
		} else {
			text = getString(R.string.SoundOff);
		}
		container.addView(button(text, -1, new Callback(){

			@Override
			public void accept(Object t) {
				// Reads the stored value again when tapped rather than trusting the label, so the
				// toggle always flips what is actually saved.
				boolean soundOnOff = settings.isSoundOn();
				if (soundOnOff) {
					settings.setSoundOn(false);
				} else {
					settings.setSoundOn(true);
				}
				
				buildSettingsMenu();
				
			}
		}, true));
		
		
		
		text = getString(R.string.DontKeepScreenOn);
		boolean keepScreenOn = settings.isKeepScreenOn();
		if (keepScreenOn) {
			text = getString(R.string.KeepScreenOn);
		} 
		
		container.addView(button(text, -1, new Callback() {

			@Override
			public void accept(Object t) {
				boolean keepScreenOn = settings.isKeepScreenOn();
				if (keepScreenOn) {
					settings.setKeepScreenOn(false);
				} else {
					settings.setKeepScreenOn(true);
				}
				
				buildSettingsMenu();
			}
		}, true));

		// Any mode other than the two checked below is labelled as never stopping.
		SyncMode stopMode = settings.getStopMode();
		text = getString(R.string.NeverStopSolving);
		if (stopMode == SyncMode.StopAfterEach) {
			text = getString(R.string.StopAferEachPuzzle);
		} else if (stopMode == SyncMode.StopAfterError) {
			text = getString(R.string.StopAferError);
		}
		
		container.addView(button(text, -1, new Callback() {

			@Override
			public void accept(Object t) {
				// Each tap moves to the next mode in the order Settings2 defines and saves it.
				SyncMode m = settings.nextStopMode();
				settings.setStopMode(m);
				buildSettingsMenu();
			}
			
		}, true));

		text = getString(R.string.BoardColor);
		
		int boardColorRes = settings.getBoardColor();

		// The current board color resource is passed as the icon with addIcon false, so it is
		// drawn as the swatch after the text.
		container.addView(button(text, boardColorRes, new Callback() {

			@Override
			public void accept(Object t) {
				settings.setBoardColor(settings.nextBoardColor());					
				buildSettingsMenu();
				boardColorChanged = true;
			}
			
		}, false));


		// While the check passes, each build of this menu also saves advanced mode as enabled. A
		// strategy other than Normal or Easy gets an empty label.
		if (isAdvancedAllowed()) {
			settings.setAdvancedEnabled(true);
			SyncStrategy strategy = settings.getSyncStrategy();
			text = "";
			if (strategy == SyncStrategy.Normal) {
				text = getString(R.string.GameModeNormal);
			} else if (strategy == SyncStrategy.Easy) {
				text = getString(R.string.GameModeEasy);
			}
			
			container.addView(button(text, -1, new Callback() {

				@Override
				public void accept(Object t) {
					SyncStrategy strategy = settings.nextSyncStrategy();
					settings.setSyncStrategy(strategy);
					
					// Cancelling the last toast keeps quick repeated taps from stacking messages;
					// only switching to Easy shows a new one.
					if (toast != null) {
						toast.cancel();
					}
					
					if (strategy == SyncStrategy.Easy) {
						toast = Toast.makeText(MenuDialog.this, R.string.GameModeEasyDescription, Toast.LENGTH_LONG);
						toast.show();
					}

					
					
					buildSettingsMenu();
				}
				
			}, true));
			
		}
		
		// Captured at build time; the callback stores the opposite and mirrors it into
		// Main.trainingMode, and the rebuild captures the new value, so taps alternate on and off.
		final boolean spacedRep = settings.isSpacedRepetition();
		text = getString(R.string.NoSpacedRepetition);
		if (spacedRep) {
			text = getString(R.string.SpacedRepetition);
		}
		
		container.addView(button(text, -1, new Callback() {

			@Override
			public void accept(Object t) {
				settings.setSpacedRepetition(!spacedRep);
				Main.trainingMode = !spacedRep;
				if (settings.isSpacedRepetition()) {
					Toast.makeText(MenuDialog.this, R.string.SpacedRepetitionHint, Toast.LENGTH_LONG).show();
				}
				
				buildSettingsMenu();
			}
			
		}, true));

	}
	
	
	/**
	 * Requires Main.activeTactic to be non-null. The FEN row is offered only for a non-empty FEN,
	 * while the image row is always present and hands image sharing back to the caller.
	 */
	private void buildShareMenu() {
		container.removeAllViews();
		
		Tactic tactic = Main.activeTactic;
		final String fen = tactic.fen;
		final String rowId = tactic.rowId;

		if (DeviceUtils.isNotEmpty(fen)) {
			container.addView(button(getString(R.string.ShareFEN), -1, new Callback(){

				@Override
				public void accept(Object t) {
					shareFen(getString(R.string.Tactic), fen);
				}
				
			}, true));
		} 
		
		container.addView(button(getString(R.string.ShareImage), -1, new Callback(){

			@Override
			public void accept(Object t) {
				shareImage();
			}
			
		}, true));
		
	}
	
	/**
	 * Also requires Main.activeTactic to be non-null; the FEN goes to the primary clip under the
	 * label "FEN".
	 */
	private void copyFenToClipboard() {
		String fen = Main.activeTactic.fen;
		ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("FEN", fen);
		clipMan.setPrimaryClip(clip);
		Toast.makeText(this, "FEN COPIED TO CLIPBOARD", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Order matters: the database and settings are ready before anything reads them, textSize and
	 * paddings are set before rows are built since addText reads them, the content view is set
	 * before the container lookup, and the extras are read before a builder uses fromUser,
	 * fromAnalysis or the eval strings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = new TacticDatabase(this);
		db.open();
		
		settings = new Settings2(this);
		
		DeviceUtils.hideSystemUi(this);
		if (settings.isFullscreen()) {
			DeviceUtils.doNothing(this);
		}

		largeText = settings.isLargeText();
		// Example: large text gives 24 sp, and Main.superUser forces 16 sp even with large text
		// on.
		textSize = 18;
		if (largeText) {
			textSize = 24;
		}
		if (Main.superUser) {
			textSize = 16;
		}
		
		setContentView(R.layout.activity_menu_dialog);
		
		// Paddings are converted from 10 dp and 15 dp into pixels for this device, because
		// setPadding takes pixels.
		smallPadding = DeviceUtils.dpToPx(this, 10);
		largePadding = DeviceUtils.dpToPx(this, 15);
		
		container = (LinearLayout) findViewById(R.id.llContainer);
		
		// The hasExtra checks keep each field's default when the caller did not send that extra.
		if (getIntent().hasExtra("FROM_USER")) {
			fromUser = getIntent().getBooleanExtra("FROM_USER", false);
		}

		if (getIntent().hasExtra("FROM_ANALYSIS")) {
			fromAnalysis = getIntent().getBooleanExtra("FROM_ANALYSIS", false);
		}

		if (getIntent().hasExtra("EVALAGAINSTAI")) {
			evalAgainstAi = getIntent().getStringExtra("EVALAGAINSTAI");
			DeviceUtils.logOut("DIALOG " + evalAgainstAi);
		} else {
			DeviceUtils.logOut("DIALOG NO EXTRA evalAgainstAI");
		}

		if (getIntent().hasExtra("MISTAKE_EVAL")) {
			mistakeEval = getIntent().getStringExtra("MISTAKE_EVAL");
			DeviceUtils.logOut("HAS EXTRA MISTAKE EVAL : " + mistakeEval);
		} else {
			DeviceUtils.logOut("HAS NOOO EXTRA MISTAKE EVAL : " + mistakeEval);
		}
		
		

		// the intent extras select which menu is shown
		if (getIntent().hasExtra("RATE_PUZZLE")) {
			buildRateMenu(fromAnalysis);

		} else if (getIntent().hasExtra("PAWN_PROMOTION")) {
			buildPromotionMenu();

		} else if (getIntent().hasExtra("RESET_AI_WITH_MISTAKES")) {
			buildResetMenu(true);
		} else if (getIntent().hasExtra("RESET_AI_NO_MISTAKES")) {
			buildResetMenu(false);
		} else if (getIntent().hasExtra("RESET_AI_SKIP_MISTAKE")) {
			buildSkipResetMenu();
		
		} else if (getIntent().hasExtra("STOP_AFTER")) {
			buildStopMenu();
		
		} else {
			buildMainMenu();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Done again on each resume, not only at creation, so the system UI is hidden whenever the
		// dialog returns to the foreground.
		DeviceUtils.hideSystemUi(this);
		if (settings.isFullscreen()) {
			DeviceUtils.doNothing(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

}
