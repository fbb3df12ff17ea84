/*
 * Stand-in written for this project: replaces the outside library's DnCRecursiveAction, with only
 * the members the project calls. A fork/join action over the range [start, start+length): while
 * continueDividing(length) is true the range is halved, the second half forked as a new action from
 * getNextAction; what is left is run by computeAction. getResult() waits for the whole action.
 */
package com.pb.sawdust.util.concurrent;

import java.util.concurrent.RecursiveAction;

public abstract class DnCRecursiveAction extends RecursiveAction {

    private static final long serialVersionUID = 1L;

    private final long start;
    private final long length;
    // the next action in the chain of forked actions that the action which forked this one joins
    private final DnCRecursiveAction next;

    protected DnCRecursiveAction(long start, long length) {
        this(start, length, null);
    }

    protected DnCRecursiveAction(long start, long length, DnCRecursiveAction next) {
        this.start = start;
        this.length = length;
        this.next = next;
    }

    /** Runs the work for the range [start, start+length). */
    protected abstract void computeAction(long start, long length);

    /** A new action of the same kind for the range [start, start+length). */
    protected abstract DnCRecursiveAction getNextAction(long start, long length, DnCRecursiveAction next);

    /** Whether a range of this length should be split further. */
    protected abstract boolean continueDividing(long length);

    @Override
    protected void compute() {
        long first = length;
        DnCRecursiveAction forked = null;
        while (first > 1 && continueDividing(first)) {
            long half = first / 2;
            forked = getNextAction(start + half, first - half, forked);
            forked.fork();
            first = half;
        }
        computeAction(start, first);
        for (DnCRecursiveAction a = forked; a != null; a = a.next)
            a.join();
    }

    /** Waits until this action and every action forked from it have finished. */
    public void getResult() {
        join();
    }
}
