/*
 * run is final, so every subclass gets the thread renaming and puts its work in execute. The
 * thread carries this name only while execute runs.
 */
package com.lorrelix.apkmanager.interfaces;

/**
 * A Runnable that names its thread while execute() runs, then gives the old name back.
 */
public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        try {
            execute();
        } finally {
            thread.setName(oldName);
        }
    }

    protected abstract void execute();
}
