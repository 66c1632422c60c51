/*
 * Keeps tasks and their due uptimes in two parallel lists under the tasks lock. runTasks moves
 * every due task into running inside the lock, then runs them outside it. Posting threads
 * therefore never wait on a task, and tasks posted meanwhile go to the queue for the next call.
 */
package com.cmcm.gl.engine.c3dengine;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Queue of tasks for the render thread. Any thread may post; each frame runs the tasks that are
 * due, in posting order. A task posted while the queue runs waits for the next frame.
 */
public class EngineThread {
    private static EngineThread instance;
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    private final ArrayList<Long> dueTimes = new ArrayList<Long>();
    private final ArrayList<Runnable> running = new ArrayList<Runnable>();

    public EngineThread() {
        // The most recently built queue becomes the shared instance.
        instance = this;
    }

    /**
     * The engine's queue; before an engine exists, a queue of its own.
     */
    public static EngineThread getInstance() {
        if (instance == null) {
            new EngineThread();
        }
        return instance;
    }

    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        synchronized (tasks) {
            tasks.add(task);
            dueTimes.add(SystemClock.uptimeMillis() + delayMillis);
        }
        requestFrame(delayMillis);
    }

    /**
     * Asks for a frame after delayMillis so the task gets run; a bare queue has no frames.
     */
    protected void requestFrame(long delayMillis) {
    }

    public void runTasks() {
        long now = SystemClock.uptimeMillis();
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (dueTimes.get(i) <= now) {
                    running.add(tasks.remove(i));
                    // Stepping i back keeps the loop on the task that just shifted into slot i:
                    // with A and B both due, removing A at 0 moves B to 0, and B is read next.
                    dueTimes.remove(i--);
                }
            }
        }
        for (int i = 0; i < running.size(); i++) {
            running.get(i).run();
        }
        running.clear();
    }
}
