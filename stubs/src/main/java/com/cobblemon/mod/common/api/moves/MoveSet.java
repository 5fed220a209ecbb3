// Stand-in for Cobblemon (move sets), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Up to four moves by slot; empty slots are null. */
public class MoveSet {
    public static final int MOVE_COUNT = 4;

    private final Move[] moves = new Move[MOVE_COUNT];

    public Move get(int index) {
        return index >= 0 && index < MOVE_COUNT ? moves[index] : null;
    }

    public void setMove(int index, Move move) {
        moves[index] = move;
    }

    /** The known moves in slot order, without empty slots. */
    public List<Move> getMoves() {
        List<Move> known = new ArrayList<>();
        for (Move move : moves) {
            if (move != null) {
                known.add(move);
            }
        }
        return known;
    }

    public void clear() {
        java.util.Arrays.fill(moves, null);
    }

    /** Refreshes the set after its moves were edited: PP back in range, empty slots moved to the end. */
    public void update() {
        List<Move> known = getMoves();
        clear();
        for (int index = 0; index < known.size(); index++) {
            Move move = known.get(index);
            move.setCurrentPp(move.getCurrentPp());
            moves[index] = move;
        }
    }

    public void healPP() {
        for (Move move : moves) {
            if (move != null) {
                move.setCurrentPp(move.getMaxPp());
            }
        }
    }

    public ListTag saveToNBT() {
        ListTag list = new ListTag();
        for (Move move : getMoves()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Move", move.getName());
            tag.putInt("PP", move.getCurrentPp());
            list.add(tag);
        }
        return list;
    }

    /** Moves no longer in the move table are dropped. */
    public void loadFromNBT(ListTag list) {
        clear();
        int slot = 0;
        for (int index = 0; index < list.size() && slot < MOVE_COUNT; index++) {
            CompoundTag tag = list.getCompound(index);
            MoveTemplate template = Moves.getByName(tag.getString("Move"));
            if (template != null) {
                moves[slot++] = new Move(template, tag.getInt("PP"));
            }
        }
    }
}
