/*
 * Exchanges tactic data between the local TacticDatabase and a remote server, using HTTP POSTs to
 * paths under the server URL held in Settings2. fetchTactics and fetchFreshRatings run on the
 * calling thread: they build form fields from stored preferences, post them, and pass the JSON
 * reply to parseTactics or parseFreshRatings, which write to the store and update preferences. The
 * upload and send methods wrap their request in a CallbackTask so it runs in AsyncTask's
 * background. Network and parse errors are caught and printed, not thrown, so failure shows only
 * as false, an empty string or no effect.
 */
package com.selnevik.chesstactics.Helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.selnevik.chesstactics.Main;
import com.selnevik.chesstactics.UI.Callback;
import com.selnevik.chesstactics.board.Puzzle;
import com.selnevik.chesstactics.board.Tactic;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSync {

	/**
	 * Read for the server URL, sync markers and tier state; built from context by the first
	 * constructor.
	 */
	Settings2 preferences;
	TacticDatabase tacticStore;

	Context context;

	public CloudSync(Context context, TacticDatabase tacticStore) {
		super();
		this.context = context;
		preferences = new Settings2(context);
		this.tacticStore = tacticStore;

	}

	/**
	 * Sets no fields and ignores path, so context, preferences and tacticStore stay null and only
	 * the static postJson applies.
	 */
	public CloudSync(String path) {
	}

	/**
	 * Sends the JSON text of parms as the request body and returns the reply read as UTF-8, or an
	 * empty string if any step throws; uploadRatingUpdate compares that result with "OK".
	 */
	public static String postJson(JSONObject parms, String urlString) {
		InputStream is = null;

		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Every request in this class uses this pair of timeouts: 10 s to read and 15 s to
			// connect.
			conn.setReadTimeout(10000 );
			conn.setConnectTimeout(15000 );
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// getOutputStream opens the connection itself, so the body can be written before
			// connect(), which then has no further effect.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(parms.toString());
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
			// The status is only logged; an error status of 400 or above makes getInputStream
			// throw, so the method falls through to return an empty string.
			int response = conn.getResponseCode();
			DeviceUtils.logOut("The response code is: " + response);
			is = conn.getInputStream();

			return DeviceUtils.readStream(is, "UTF-8");

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return "";
	}

	/**
	 * Sends the stored last-update value and applies the ratings the server returns. Returns false
	 * when offline, when the reply is not a JSON object (including the empty string left by a
	 * failed request) or when parseFreshRatings fails.
	 */
	public boolean fetchFreshRatings() {

		long lastUpdate = preferences.getLastUpdate();

		DeviceUtils.logOut("fetchFreshRatingsFromServer " + lastUpdate);

		if (!DeviceUtils.isOnline(context)) {
			return false;
		}

		InputStream is = null;

		String strResult ="";


		List<Entry<String, String>> nameValuePairs = new ArrayList<Entry<String, String>>();

		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("lastUpdate", Long.toString(lastUpdate)));


		try {
			URL url = new URL(preferences.getServerUrl() + "/remote/chesstactics/fetch_fresh_ratings.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(10000 );
			conn.setConnectTimeout(15000 );
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(DeviceUtils.buildQueryString(nameValuePairs));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			is = conn.getInputStream();

			strResult = DeviceUtils.readStream(is, "UTF-8");


			DeviceUtils.logOut("RESULT " + strResult);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


		try {
			// An empty strResult from a failed request makes this constructor throw, so the
			// fetched marker below is then not set.
			JSONObject jObj = new JSONObject(strResult);

			DeviceUtils.logOut("fetchFreshRatingsFromServer RESULT " + strResult);

			// Called before parsing, so it still runs when parseFreshRatings goes on to return
			// false.
			preferences.markFreshRatingsFetched();



			return parseFreshRatings(jObj);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}


	}

	/**
	 * Downloads a batch of tactics into tacticStore. maxLines is sent as given, and nice and
	 * firstTime add flags. The paging fields depend on stored state: a fresh load sends the
	 * highest stored cloud id and the last fetch time, while otherwise tier fields and a cloud id
	 * cursor are sent. Returns parseTactics's result, or false when offline or when the reply is
	 * not JSON.
	 */
	public boolean fetchTactics(String maxLines, boolean nice, boolean firstTime) {

		// The column migration runs before the online check, so it happens even offline; the flag
		// is set only when addAvgSolvedColumn returns true, so a false result means the migration
		// is tried again on the next call.
		if (!preferences.isInitialSyncDone()) {
			boolean initialSync = tacticStore.addAvgSolvedColumn();

			if (initialSync) {
				preferences.setInitialSyncDone(true);
			}
		}

		if (!DeviceUtils.isOnline(context)) {
			return false;
		}

		InputStream is = null;

		List<Entry<String, String>> nameValuePairs = new ArrayList<Entry<String, String>>();

		nameValuePairs.add(new AbstractMap.SimpleEntry("maxLines", maxLines));
		nameValuePairs.add(new AbstractMap.SimpleEntry("passcode", "PASSCODE_PLACEHOLDER"));

		if (nice) {
			nameValuePairs.add(new AbstractMap.SimpleEntry("nice", "nice"));
		}

		if (firstTime) {
			nameValuePairs.add(new AbstractMap.SimpleEntry("fetchFirstTime", "true"));
		}

		// In quality testing the cursor is the largest stored cloud id, and the loadFresh branch
		// below then adds nothing.
		if (Main.qualityTesting) {
			nameValuePairs.add(new AbstractMap.SimpleEntry("qualitytesting", "true"));
			long maxId = tacticStore.getMaxCloudId();
			nameValuePairs.add(new AbstractMap.SimpleEntry("lastMaxId", Long.toString(maxId)));
		}







		// The fresh-load branch takes priority over the tier branch; a first-time fetch uses
		// neither and sends only maxLines, the passcode and the flags added above.
		if (!firstTime && preferences.shouldLoadFresh()) {

			DeviceUtils.logOut("REMOTE FETCH TACTICS YYYYY11111");

			if (!Main.qualityTesting) {
				nameValuePairs.add(new AbstractMap.SimpleEntry("loadFresh", "true"));
				long maxId = tacticStore.getMaxCloudId();
				DeviceUtils.logOut("maxCloudID " + maxId);

				nameValuePairs.add(new AbstractMap.SimpleEntry("lastMaxId", Long.toString(maxId)));
				long time = preferences.getLastFetchMillis();
				// Converted to seconds by long division before rounding, e.g. 1234567 ms gives
				// 1234.
				nameValuePairs.add(new AbstractMap.SimpleEntry("lastTimestamp", Long.toString(Math.round(time
						/ 1000))));
			}

		}

		else if (!firstTime && (!Main.qualityTesting || Main.syncDisabled)) {

			// Tier paging: the current tier and the used tiers come from preferences, and the
			// cursor is the stored cloud id that comes before the saved lastMaxId setting.
			String currentTier = preferences.getCurrentTier();
			int tierFetchCount = preferences.getTierFetchCount();

			boolean bSwitchTier = false;

			// A switch is requested when DeviceUtils.isNotEmpty rejects the stored tier or the
			// fetch count has reached tierSwitchThreshold (5000). The count is reset here, before
			// the request, so it is reset even if the fetch then fails.
			if (!DeviceUtils.isNotEmpty(currentTier) || (tierFetchCount >= tierSwitchThreshold)) {
				bSwitchTier = true;
				preferences.setTierFetchCount(0);

			}

			// Sent even when the stored tier is empty, which is also the case that requests a
			// switch.
			nameValuePairs.add(new AbstractMap.SimpleEntry("currentTier", currentTier));

			if (bSwitchTier) {
				nameValuePairs.add(new AbstractMap.SimpleEntry("switchTier", "true"));
			}

			String usedTiers = preferences.getUsedTiers();
			nameValuePairs.add(new AbstractMap.SimpleEntry("usedTiers", usedTiers));

			String lastMaxId = preferences.getLastMaxIdSetting();


			// With no saved setting the lookup starts from the fixed value 10000000; if
			// getPreviousCloudId then yields nothing, the cursor falls back to 1.
			if (!DeviceUtils.isNotEmpty(lastMaxId)) {
				lastMaxId = "10000000";
			}


			lastMaxId = tacticStore.getPreviousCloudId(lastMaxId);

			if (!DeviceUtils.isNotEmpty(lastMaxId)) {
				lastMaxId = "1";
			}

			if (Main.qualityTesting && !Main.syncDisabled) {
				lastMaxId = "80000";
			}

			nameValuePairs.add(new AbstractMap.SimpleEntry("lastMaxId", lastMaxId));

		}

		String strResult = "";

		try {
			URL url = new URL(preferences.getServerUrl() + "/remote/chesstactics/fetchtactics.php");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(10000 );
			conn.setConnectTimeout(15000 );
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(DeviceUtils.buildQueryString(nameValuePairs));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			is = conn.getInputStream();

			strResult = DeviceUtils.readStream(is, "UTF-8");


			DeviceUtils.logOut("RESULT " + strResult);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {

			JSONObject jObj = new JSONObject(strResult);

			// Called once the reply parses as JSON and before parseTactics, so it runs even if the
			// tactics array turns out to be missing.
			preferences.markSyncComplete();

			return parseTactics(jObj);

		} catch (Exception e) {
			e.printStackTrace();
		}


		return false;
	}

	/**
	 * Delegates to fetchTactics with the line count given as an int and the arguments in a
	 * different order.
	 */
	public boolean fetchTacticsLimit(boolean nice, int maxLines, boolean firstTime) {
		return fetchTactics(Integer.toString(maxLines), nice, firstTime);
	}

	/**
	 * Inserts one Tactic for each element of the tactics array, then stores the tier info and the
	 * batch size. A missing key or wrong type stops parsing and returns false; tactics inserted
	 * before that point stay in the store, and the tier info is left unchanged.
	 */
	public boolean parseTactics(JSONObject jObj) {

		try {
			JSONArray jTactics = jObj.getJSONArray("tactics");

			DeviceUtils.logOut("handleDataFromCloud NUMBER: " + jTactics.length());
			
		

			for (int i = 0; i < jTactics.length(); i++) {

				JSONObject tactic = jTactics.getJSONObject(i);
				Tactic currentTactic = new Tactic();
				// getString throws when a key is absent, so every field read below must be present
				// in each element.
				currentTactic.fen = tactic.getString("FEN");
				String altMoves = tactic.getString("altMoves");
				currentTactic.altMoves = altMoves;


				String tacticLine = tactic.getString("tacticLine");
				currentTactic.tacticLine = tacticLine;

				String mainLine = tactic.getString("mainLine");
				currentTactic.mainLine = mainLine;

				String tmpNumberMoves = tactic.getString("numberOfMoves");
				currentTactic.numberOfMoves = tmpNumberMoves;

				String tmpNumberCaptures = tactic.getString("numberOfCaptures");
				currentTactic.numberOfCaptures = tmpNumberCaptures;

				String status = tactic.getString("status");
				currentTactic.status = status;

				String flags = tactic.getString("flags");
				currentTactic.flags = flags;

				String isMate = tactic.getString("isMate");
				currentTactic.isMate = isMate;

				// read but not stored
				tactic.getString("materialDiff");

				String timestamp = tactic.getString("timestamp");

				// The parsed value is discarded; the only effect of these two lines is that a
				// missing timestamp key aborts parsing.
				DeviceUtils.parseLongSafe(timestamp);

				int avgSolvedInSeconds = tactic.getInt("avgSolveTimeBlitz");

				currentTactic.avgSolvedInSeconds = avgSolvedInSeconds;

				currentTactic.cloudId = tactic.getString("_id");
				currentTactic.oppMove = tactic.getString("oppMove");

				currentTactic.rating = tactic.getInt("rating");

				int nrCorrect = tactic.getInt("nrCorrect");
				int nrWrong = tactic.getInt("nrWrong");
				// Under 20 total plays ratingMod replaces rating: 12 correct and 7 wrong (19) uses
				// ratingMod, while 12 and 8 (20) keeps rating.
				if (nrCorrect + nrWrong < 20) {
					currentTactic.rating = tactic.getInt("ratingMod");
				}

				currentTactic.timesPlayed = tactic.getString("timesPlayed");
				currentTactic.timesSuccess = tactic.getString("timesSuccess");
				currentTactic.variations = tactic.getString("variations");

				tacticStore.insertTactic(currentTactic);
			}

			// Read only after the loop, so a reply that lacks these keys returns false even though
			// every tactic was inserted.
			String tier = jObj.getString("tier");

			String tierTopId = jObj.getString("tierTopId");

			preferences.setTierInfo(tier, tierTopId);

			preferences.saveFetchedCount(jTactics.length());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}


		// FEN repair runs only after a successful parse and only when superUser and qualityTesting
		// are set and syncDisabled is not.
		if (Main.superUser && Main.qualityTesting && !Main.syncDisabled) {

			tacticStore.repairTacticFens(context);

		}

		DeviceUtils.logOut("?????????????? DONE FETCHING TACTICS");

		return true;
	}

	public static int pageSize = 1000;
	/**
	 * Compared with the stored tier fetch count in fetchTactics; public and not final, so it can
	 * be changed at runtime.
	 */
	public static int tierSwitchThreshold = 5000;

	/**
	 * Applies each _id and rating pair to the stored tactic, skipping entries with an empty id or
	 * a parsed rating of 0 or less. Returns false if the array or a key is missing, and any
	 * updates made before that point remain.
	 */
	public boolean parseFreshRatings(JSONObject jObj) {

		try {
			JSONArray freshArr = jObj.getJSONArray("freshRatings");

			for (int i = 0; i < freshArr.length(); i++) {

				JSONObject tactic = freshArr.getJSONObject(i);

				String cloudId = tactic.getString("_id");
				String strRating = tactic.getString("rating");

				DeviceUtils.logOut("FETCH FRESH RATINGS FROM CLOUD  +cloudID " + cloudId);
				DeviceUtils.logOut("FETCH FRESH RATINGS FROM CLOUD  +strRating " + strRating);

				int newRating = DeviceUtils.parseIntSafe(strRating);

				if (DeviceUtils.isNotEmpty(cloudId) && newRating > 0) {
					tacticStore.updateRatingByCloudId(newRating, cloudId);

				}

			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Loads the user's puzzles on the calling thread, then posts them with userRating and the
	 * stored user id in the background. Plays are marked as sent only when the server replies
	 * exactly "OK".
	 */
	public void uploadRatingUpdate(final int userId, final int userRating) {

		final List<Puzzle> puzzles = Puzzle.loadAll(userId, tacticStore);

		new CallbackTask(new Callback() {
			@Override
			public void accept(Object obj) {

				if (!DeviceUtils.isOnline(context)) {
					return;
				}

				try {

					JSONArray myArray = new JSONArray();

					for (Puzzle puzzle : puzzles) {

						JSONObject o = new JSONObject();
						o.put("FEN", puzzle.getFen());

						// Puzzles that are not EasyMode carry a ratingChange; a solve time is
						// added only for a first try while the current time is before the fixed
						// millisecond cutoff 1490997600000L.
						if (!puzzle.type.equals("EasyMode")) {
							o.put("ratingChange", puzzle.getTacticRatingChange());

							if (puzzle.isFirstTry() && (System.currentTimeMillis() < 1490997600000L)) {
								o.put("solvedInSeconds", puzzle.solvedInSeconds);

								DeviceUtils.logOut("PUT SOLVED IN SECONDS II " + puzzle.solvedInSeconds);

							}
						}

						// EasyMode solve times are sent only when strictly between 1 and 10800
						// seconds (3 hours): 45 is sent, but 1 and 10800 are not.
						if (puzzle.type.equals("EasyMode") && (puzzle.solvedInSeconds > 1 && puzzle.solvedInSeconds < 3 * 60 * 60)) {
							o.put("solvedInSeconds", puzzle.solvedInSeconds);
							DeviceUtils.logOut("PUT SOLVED IN SECONDS I " + puzzle.solvedInSeconds);
						}

						myArray.put(o);

					}

					JSONObject nameValuePairs = new JSONObject();

					nameValuePairs.put("list", myArray);
					nameValuePairs.put("userRating", userRating);

					nameValuePairs.put("id", preferences.getUserId());

					String strResult = "";

					// With no puzzles nothing is posted and strResult stays empty, so the "OK"
					// check fails and nothing is marked.
					if (puzzles.size() > 0) {
						strResult = postJson(nameValuePairs, preferences.getServerUrl() + "/remote/chesstactics/rating_update.php");
					}

					DeviceUtils.logOut("RESULT " + strResult);

					if (strResult.equals("OK")) {

						tacticStore.markPlaysSentToServer(puzzles);

						preferences.markSyncComplete();

						DeviceUtils.logOut("updatePlaySentToServer");
					}


				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).execute();

	}

	/**
	 * Posts upd's non-empty fields plus FEN and cloudID to updatetactic.php in the background.
	 * callback, if given, receives the raw reply on the background thread, and it is not called
	 * when offline or when the request throws.
	 */
	public void sendTacticUpdate(final Callback callback, final TacticUpdate upd,
			final boolean fromUser) {

		new CallbackTask(new Callback() {
			@Override
			public void accept(Object obj) {

				if (!DeviceUtils.isOnline(context)) {
					return;
				}

				List<Entry<String, String>> nameValuePairs = new ArrayList<Entry<String, String>>();

				if (DeviceUtils.isNotEmpty(upd.flags)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("flags", upd.flags));
				}
				if (DeviceUtils.isNotEmpty(upd.rating)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("rating", upd.rating));
				}
				if (DeviceUtils.isNotEmpty(upd.altMoves)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("altMoves", upd.altMoves));
				}

				if (DeviceUtils.isNotEmpty(upd.tacticLine)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("tacticLine", upd.tacticLine));
				}

				if (DeviceUtils.isNotEmpty(upd.updateFen)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("updateFEN", upd.updateFen));
				}

				if (DeviceUtils.isNotEmpty(upd.oppMove)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("oppMove", upd.oppMove));
				}

				if (DeviceUtils.isNotEmpty(upd.status)) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("status", upd.status));
				}

				// ratingChange is sent only when hasRatingChange is set, so a change of 0 can
				// still be sent on purpose.
				if (upd.hasRatingChange) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("ratingChange",
							Integer.toString(upd.ratingChange)));
				}

				if (upd.sanitized) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("isSanitized", "true"));
				}

				// Added unconditionally, unlike the optional fields above.
				nameValuePairs.add(new AbstractMap.SimpleEntry("FEN", upd.fen));
				nameValuePairs.add(new AbstractMap.SimpleEntry("cloudID", upd.cloudId));

				if (fromUser) {
					nameValuePairs.add(new AbstractMap.SimpleEntry("fromUser", "true"));
				}

				InputStream is = null;

				String strResult = "";

				try {
					URL url = new URL(preferences.getServerUrl() + "/remote/chesstactics/updatetactic.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setReadTimeout(10000 );
					conn.setConnectTimeout(15000 );
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(DeviceUtils.buildQueryString(nameValuePairs));
					writer.flush();
					writer.close();
					os.close();

					conn.connect();

					is = conn.getInputStream();

					strResult = DeviceUtils.readStream(is, "UTF-8");


					if (callback != null) {
						callback.accept(strResult);
					}

					DeviceUtils.logOut("RESULT " + strResult);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}).execute();

	}

	/**
	 * Posts only FEN and cloudID to the same endpoint, with the same callback and offline rules as
	 * sendTacticUpdate.
	 */
	public void sendTacticIdentity(Callback callback, final Tactic tactic) {
		new CallbackTask(new Callback() {
			@Override
			public void accept(Object obj) {

				if (!DeviceUtils.isOnline(context)) {
					return;
				}

				List<Entry<String, String>> nameValuePairs = new ArrayList<Entry<String, String>>();

				nameValuePairs.add(new AbstractMap.SimpleEntry("FEN", tactic.fen));
				nameValuePairs.add(new AbstractMap.SimpleEntry("cloudID", tactic.cloudId));

				InputStream is = null;

				String strResult;

				try {
					URL url = new URL(preferences.getServerUrl() + "/remote/chesstactics/updatetactic.php");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setReadTimeout(10000 );
					conn.setConnectTimeout(15000 );
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(DeviceUtils.buildQueryString(nameValuePairs));
					writer.flush();
					writer.close();
					os.close();

					conn.connect();

					is = conn.getInputStream();

					strResult = DeviceUtils.readStream(is, "UTF-8");


					if (callback != null) {
						callback.accept(strResult);
					}

					DeviceUtils.logOut("RESULT " + strResult);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}).execute();

	}

	/**
	 * Reports path together with Settings2.DEBUG_ID as form fields in the background; a null path
	 * sends nothing, and unlike the other background senders there is no isOnline check first.
	 */
	public void sendUpdateEnginePathNotFound(final String path) {
		if (path == null)
			return;

		new CallbackTask(new Callback() {
			@Override
			public void accept(Object o) {

				try {
					List<Entry<String, String>> nameValuePairs = new ArrayList<Entry<String, String>>();

					nameValuePairs.add(new AbstractMap.SimpleEntry("debugWrongEnginePath", path));
					nameValuePairs.add(new AbstractMap.SimpleEntry("debugId", Settings2.DEBUG_ID));

					InputStream is = null;
					String strResult = "";

					try {
						URL url = new URL(preferences.getServerUrl() + "/remote/chesstactics/rating_update.php");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();

						conn.setReadTimeout(10000 );
						conn.setConnectTimeout(15000 );
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);

						OutputStream os = conn.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(DeviceUtils.buildQueryString(nameValuePairs));
						writer.flush();
						writer.close();
						os.close();

						conn.connect();
						is = conn.getInputStream();
						strResult = DeviceUtils.readStream(is, "UTF-8");

						DeviceUtils.logOut("RESULT " + strResult);

					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					DeviceUtils.logOut("RESULT " + strResult);

					// A reply of "OK" only produces a log line; no state changes either way.
					if (strResult.equals("OK")) {
						DeviceUtils.logOut("sendUpdateEnginePathNotFound OK");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).execute();
	}

	/**
	 * Runs the wrapped callback's accept(null) in doInBackground. The task's result is always null
	 * and onPostExecute does nothing, so callers see outcomes only through side effects or their
	 * own callbacks.
	 */
	class CallbackTask extends AsyncTask<String, String, String> {

		public CallbackTask(Callback callback) {
			this.callback = callback;
		}

		Callback callback;

		@Override
		protected String doInBackground(String... params) {
			callback.accept(null);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

}
