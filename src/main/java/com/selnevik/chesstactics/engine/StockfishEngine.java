package com.selnevik.chesstactics.engine;

import android.content.Context;
import android.os.Handler;

import com.selnevik.chesstactics.UI.Callback;
import com.selnevik.chesstactics.board.Side;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Runs a UCI engine program (Debian's stockfish) and reads its output on a thread of its own.
 *
 * Two ways to use it: queueStartEngine, queueCommand and processQueue run the queued searches
 * one after the other and end the program when the queue is done (isFinished); start, send and
 * startSearch keep the program running, a new search stopping the one before it.
 * onError callbacks get Boolean.FALSE on the main looper when the program cannot be started or ends.
 */
public class StockfishEngine {

    private static class Job {
        final int id;
        final String name;
        final EngineCommand command;
        final Callback onError;

        Job(int id, String name, EngineCommand command, Callback onError) {
            this.id = id;
            this.name = name;
            this.command = command;
            this.onError = onError;
        }
    }

    // a search sent to the engine and not yet answered by "bestmove"
    private static class Search {
        final EngineCommand command;
        final Callback onError;
        final Side side;
        final TreeMap<Integer, EngineMove> lines = new TreeMap<>();
        boolean superseded;
        boolean unreported;

        Search(EngineCommand command, Callback onError) {
            this.command = command;
            this.onError = onError;
            this.side = command.fen.split(" ")[1].equals("b") ? Side.BLACK : Side.WHITE;
        }
    }

    // where the engine program the callers name is looked for: the PATH, then Debian's /usr/games
    public static String[] programDirs = {"", "/usr/games/"};

    private final Context context;
    private final EngineListener listener;
    private final LinkedList<Job> queue = new LinkedList<>();
    private final LinkedList<Search> searches = new LinkedList<>();
    private EngineCommand pending;
    private Callback pendingError;
    private Process process;
    private Writer out;
    private boolean endsWithQueue;
    private boolean closed;
    private volatile boolean finished;

    public StockfishEngine(Context context, EngineListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void queueStartEngine(int id, String name, Callback onError) {
        endsWithQueue = true;
        queue.add(new Job(id, name, null, onError));
    }

    public synchronized void queueCommand(EngineCommand command, Callback onError) {
        queue.add(new Job(command.id, null, command, onError));
    }

    // runs the queued jobs, a search once the one before it has ended; ends the program when none are left
    public synchronized void processQueue() {
        while (!queue.isEmpty() && searches.isEmpty()) {
            Job job = queue.poll();
            if (job.name != null) {
                if (!launch(job.id, job.name)) {
                    fail(job.onError);
                    return;
                }
            } else if (finished || process == null) {
                fail(job.onError);
                return;
            } else {
                go(job.command, job.onError);
            }
        }
        if (endsWithQueue && queue.isEmpty() && searches.isEmpty() && process != null && !closed) {
            close();
        }
    }

    public synchronized void start(int id, String name, Callback onError) {
        if (!launch(id, name)) {
            fail(onError);
        }
    }

    // the search that startSearch runs next
    public synchronized void send(EngineCommand command, Callback onError) {
        if (finished || process == null) {
            fail(onError);
            return;
        }
        pending = command;
        pendingError = onError;
    }

    public synchronized void startSearch() {
        if (pending == null) {
            return;
        }
        if (!searches.isEmpty()) {
            for (Search search : searches) {
                search.superseded = true;
            }
            write("stop");
        }
        go(pending, pendingError);
        pending = null;
    }

    public synchronized void clearPending() {
        pending = null;
        queue.clear();
    }

    // ends the running search; its lines so far still come with onBestMoves
    public synchronized void stop() {
        if (!searches.isEmpty()) {
            write("stop");
        }
    }

    // ends the program; no callbacks after this
    public synchronized void shutdown() {
        queue.clear();
        pending = null;
        if (process != null) {
            close();
            process.destroy();
        }
        finished = true;
    }

    // an engine whose program failed, ended or was shut down takes no search: callers start another
    public boolean isFinished() {
        return finished;
    }

    private boolean launch(int id, String name) {
        for (String dir : programDirs) {
            try {
                process = new ProcessBuilder(dir + name).redirectErrorStream(true).start();
                break;
            } catch (IOException e) {
                process = null;
            }
        }
        if (process == null) {
            return false;
        }
        out = new OutputStreamWriter(process.getOutputStream());
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        readLine(line);
                    }
                } catch (IOException e) {
                    // the program has gone: same as the end of its output
                }
                ended();
            }
        }, "engine-" + id);
        reader.setDaemon(true);
        reader.start();
        write("uci");
        return true;
    }

    private void go(EngineCommand command, Callback onError) {
        searches.add(new Search(command, onError));
        write("setoption name MultiPV value " + command.multiPv);
        write("position fen " + command.fen);
        write(command.depth > 0 ? "go depth " + command.depth : "go infinite");
        listener.onSearchStarted(command.id, command.fen, command.multiPv);
    }

    private void write(String command) {
        try {
            out.write(command + "\n");
            out.flush();
        } catch (IOException e) {
            // the program has gone: the reader reports it
        }
    }

    private void close() {
        closed = true;
        finished = true;
        write("quit");
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void fail(final Callback onError) {
        queue.clear();
        finished = true;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onError.accept(Boolean.FALSE);
            }
        });
    }

    private synchronized void ended() {
        Search search = searches.peek();
        searches.clear();
        if (!closed) {
            finished = true;
            if (search != null) {
                fail(search.onError);
            }
        }
    }

    private void readLine(String line) {
        listener.onLine(line);
        Search search;
        synchronized (this) {
            search = closed || searches.isEmpty() ? null : searches.peek();
            if (line.startsWith("bestmove") && search != null) {
                searches.poll();
            }
            if (search != null && search.superseded) {
                search = null;
            }
        }
        if (line.startsWith("bestmove")) {
            if (search != null) {
                bestMove(search, line);
                processQueue();
            }
        } else if (line.startsWith("info string ")) {
            listener.onMessage(line.substring("info string ".length()));
        } else if (line.startsWith("info ") && search != null) {
            info(search, line);
        }
    }

    private void info(Search search, String line) {
        String[] tokens = line.split(" +");
        int depth = 0;
        int multiPv = 1;
        int score = 0;
        boolean hasScore = false;
        boolean mate = false;
        boolean bound = false;
        long nodes = -1;
        int nps = 0;
        int time = 0;
        String currentMove = null;
        int currentMoveNumber = 0;
        List<String> pv = null;
        for (int i = 1; i < tokens.length; i++) {
            switch (tokens[i]) {
                case "depth":
                    depth = Integer.parseInt(tokens[++i]);
                    break;
                case "multipv":
                    multiPv = Integer.parseInt(tokens[++i]);
                    break;
                case "score":
                    mate = tokens[++i].equals("mate");
                    score = Integer.parseInt(tokens[++i]);
                    hasScore = true;
                    break;
                case "lowerbound":
                case "upperbound":
                    bound = true;
                    break;
                case "nodes":
                    nodes = Long.parseLong(tokens[++i]);
                    break;
                case "nps":
                    nps = (int) Long.parseLong(tokens[++i]);
                    break;
                case "time":
                    time = Integer.parseInt(tokens[++i]);
                    break;
                case "currmove":
                    currentMove = tokens[++i];
                    break;
                case "currmovenumber":
                    currentMoveNumber = Integer.parseInt(tokens[++i]);
                    break;
                case "pv":
                    pv = new ArrayList<>(Arrays.asList(tokens).subList(i + 1, tokens.length));
                    i = tokens.length;
                    break;
                default:
                    // values of other keys (seldepth, hashfull, tbhits, wdl)
                    break;
            }
        }
        int id = search.command.id;
        if (currentMove != null) {
            listener.onCurrentMove(depth, currentMove, currentMoveNumber);
        }
        if (nodes >= 0) {
            listener.onDepthInfo(id, nodes, nps, time);
        }
        if (pv == null || pv.isEmpty() || !hasScore) {
            return;
        }
        // a new round of lines: the last had fewer lines than asked (fewer legal moves)
        if (multiPv == 1 && search.unreported) {
            report(search);
        }
        // a bound is no result of a completed depth: the line keeps its last exact one
        if (!bound) {
            EngineMove previous = search.lines.get(multiPv);
            listener.onScore(multiPv, time, previous == null ? 0 : previous.getScore(), score);
            search.lines.put(multiPv, new EngineMove(score, mate, depth, pv, search.side));
            search.unreported = true;
        }
        if (multiPv == search.command.multiPv && search.unreported) {
            report(search);
        }
    }

    private void report(Search search) {
        search.unreported = false;
        ArrayList<EngineMove> lines = new ArrayList<>(search.lines.values());
        listener.onDepth(search.command.id, lines.get(0).getDepth());
        listener.onMultiPv(search.command.id, lines, search.command.fen);
    }

    private void bestMove(Search search, String line) {
        if (search.unreported) {
            report(search);
        }
        String[] tokens = line.split(" +");
        String move = tokens.length > 1 && !tokens[1].equals("(none)") ? tokens[1] : null;
        // a search to a depth that ends with no move (mate or stalemate on the board) takes the error path
        if (move == null && search.command.depth > 0) {
            fail(search.onError);
            return;
        }
        ArrayList<EngineMove> lines = search.lines.isEmpty() ? null : new ArrayList<>(search.lines.values());
        listener.onBestMove(search.command.id, lines == null ? 0 : lines.size());
        listener.onBestMoves(search.command.id, lines, move);
    }
}
