/*
 * Queues work onto a Looper's thread. sendMessage and sendEmptyMessage hand a Message and this
 * handler to the Looper. The Looper later calls handleMessage on its thread and puts the Message
 * back into the shared static pool that obtainMessage draws from. post queues a Runnable the same
 * way, and postDelayed starts a new thread for each call that sleeps and then posts.
 */
package com.qualeno.core.util.thread;

import java.util.LinkedList;
import java.util.Queue;

public class Handler {

    private Looper mLooper;

    // Keep a global cache of Message objects for reuse
    public static final Object LOCK = new Object();
    public static Queue<Message> mFreeMessages = new LinkedList<Message>();

    public Handler(Looper looper) {
        mLooper = looper;
    }

    public static class Message {
        public int what;
        public Object obj;
        public Object extra0;
        public Object extra1;
    }

    /**
     * Reuses a pooled Message when one exists; pooled messages keep the fields set by their last
     * use, so callers set every field they read.
     */
    public static Message obtainMessage() {
        Message msg;
        synchronized (LOCK) {
            msg = mFreeMessages.poll();
        }
        if (msg == null)
            return new Message();
        else
            return msg;
    }

    static void returnMessage(Message msg) {
        synchronized (LOCK) {
            mFreeMessages.add(msg);
        }
    }

    public void handleMessage(Message message) {}

    public void sendMessage(Message message) {
        mLooper.addTask(this, message);
    }

    public void sendEmptyMessage(int what) {
        Message msg = obtainMessage();
        msg.what = what;
        sendMessage(msg);
    }

    public void post(Runnable r) {
        mLooper.addTask(r);
    }

    public void postDelayed(final Runnable r, final long delay) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                post(r);
            }
        });
        t.start();
    }
}
