package com.selnevik.chesstactics.pgn.parser;

import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.MoveHistory;
import com.selnevik.chesstactics.board.Piece;
import com.selnevik.chesstactics.board.PieceType;
import com.selnevik.chesstactics.board.PlacedPiece;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.board.Square;
import com.selnevik.chesstactics.pgn.game.PgnGame;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the main line of a PGN game from the starting position. Tags, comments,
 * move numbers and NAGs are skipped; the result or the first move that is not
 * legal ends the game.
 */
public class PgnParser {

    // piece, from-file, from-rank, capture, target, promotion
    private static final Pattern SAN = Pattern.compile("([KQRBN])?([a-h])?([1-8])?x?([a-h][1-8])(?:=?([QRBN]))?");

    private final String pgn;

    public PgnParser(String pgn) {
        this.pgn = pgn;
    }

    /**
     * @return the game, or null when no move could be read
     */
    public PgnGame parse() {
        Board board = new Board();
        board.loadFen(Board.START_FEN);
        MoveHistory history = new MoveHistory();

        for (String token : tokens()) {
            if (token.equals("1-0") || token.equals("0-1") || token.equals("1/2-1/2") || token.equals("*")) break;

            ChessMove move = toMove(board, history, token);
            if (move == null) break;

            history.makeMove(move, board, false);
            board.applyMove(move);
        }

        if (!history.hasMoves()) return null;
        return new PgnGame(history);
    }

    private List<String> tokens() {
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < pgn.length()) {
            char c = pgn.charAt(i);
            if (c == '[' || c == '{' || c == ';') {
                // tag pair, comment, or comment to the end of the line
                int end = pgn.indexOf(c == '[' ? ']' : c == '{' ? '}' : '\n', i);
                if (end == -1) break;
                text.append(' ');
                i = end + 1;
            } else {
                text.append(c);
                i++;
            }
        }

        List<String> out = new ArrayList<>();
        for (String token : text.toString().split("\\s+")) {
            // move numbers "12." and "12..." may stand before the move
            token = token.replaceFirst("^\\d*\\.+", "");
            if (token.length() > 0 && !token.startsWith("$")) out.add(token);
        }
        return out;
    }

    private ChessMove toMove(Board board, MoveHistory history, String san) {
        Side side = board.getSideToMove();
        san = san.replaceAll("[+#!?]+$", "");

        PieceType type;
        int fromFile = -1;
        int fromRank = -1;
        Square to;
        Piece promotion = null;

        if (san.matches("[O0]-[O0](-[O0])?")) {
            type = PieceType.KING;
            fromFile = 4;
            fromRank = (side == Side.WHITE) ? 0 : 7;
            to = new Square(fromRank, san.length() == 3 ? 6 : 2);
        } else {
            Matcher m = SAN.matcher(san);
            if (!m.matches()) return null;

            type = (m.group(1) == null) ? PieceType.PAWN : Piece.fromSymbol(m.group(1)).type;
            if (m.group(2) != null) fromFile = m.group(2).charAt(0) - 'a';
            if (m.group(3) != null) fromRank = m.group(3).charAt(0) - '1';
            to = Board.parseSquare(m.group(4));
            if (m.group(5) != null) promotion = new Piece(side, Piece.fromSymbol(m.group(5)).type);

            // a pawn named without its file moves straight ahead
            if (type == PieceType.PAWN && fromFile == -1) fromFile = to.file;

            boolean promoting = type == PieceType.PAWN && (to.rank == 0 || to.rank == 7);
            if (promoting != (promotion != null)) return null;
        }

        Square from = null;
        for (PlacedPiece placed : board.piecesOf(type, side)) {
            Square sq = placed.getSquare();
            if ((fromFile != -1 && sq.file != fromFile) || (fromRank != -1 && sq.rank != fromRank)) continue;

            boolean reaches = false;
            for (Square target : new ChessMove(board, history).legalMoves(sq, board, side)) {
                if (target.isSamePosition(to)) reaches = true;
            }
            if (!reaches) continue;

            // more than one piece can go there: the move is ambiguous
            if (from != null) return null;
            from = sq;
        }
        if (from == null) return null;

        return ChessMove.create(board, history, from, to, promotion, promotion != null);
    }
}
