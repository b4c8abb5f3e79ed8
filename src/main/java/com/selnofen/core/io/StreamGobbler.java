package com.selnofen.core.io;

import com.selnofen.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reads lines from an input stream on its own thread and passes them to a list or an IOnLineListener.
 */
public class StreamGobbler implements IStreamGobbler {

    static {
        new Logger();
    }

    private BufferedReader reader = null; // input
    private List<String> lines = null; // output to a list
    private IOnLineListener listener = null; // output to a listener
    private Thread thread = null;

    /**
     * Only one of list or listener is set by each constructor. run skips the one left null.
     */
    public StreamGobbler(InputStream in, IOnLineListener out)throws NullPointerException {
        this.reader = new BufferedReader(new InputStreamReader(in));
        this.listener = out;
    }

    public StreamGobbler(InputStream in, List<String> out)throws NullPointerException {
        this.reader = new BufferedReader(new InputStreamReader(in));
        this.lines = out;
    }

    @Override
    public void start() {
        // A new thread is made on every call, and join waits only for the most recent one.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void join() throws InterruptedException {
        thread.join();
    }

    @Override
    public void run() {
        String line;
        try {
            // Lines and listener callbacks come from the gobbler thread. Read the list only after
            // join.
            while ((line = reader.readLine()) != null) {
                if (lines != null) {
                    lines.add(line);
                }
                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException e) {
            // ignore it
        }
        // The reader is closed even when reading stopped on an IOException.
        try {
            reader.close();
        } catch (IOException e) {
            // ignore it
        }
    }
}
