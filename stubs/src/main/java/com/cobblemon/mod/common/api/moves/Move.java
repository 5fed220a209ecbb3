// Stand-in for Cobblemon (moves), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.moves;

/** A move a Pokemon knows: its template and the PP left. */
public class Move {
    private final MoveTemplate template;
    private int currentPp;

    public Move(MoveTemplate template, int currentPp) {
        this.template = template;
        setCurrentPp(currentPp);
    }

    public MoveTemplate getTemplate() {
        return template;
    }

    public String getName() {
        return template.getName();
    }

    public int getCurrentPp() {
        return currentPp;
    }

    public void setCurrentPp(int currentPp) {
        this.currentPp = Math.max(0, Math.min(getMaxPp(), currentPp));
    }

    public int getMaxPp() {
        return template.getPp();
    }
}
