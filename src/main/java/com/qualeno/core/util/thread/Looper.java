/*
 * Runs queued tasks one at a time, in FIFO order, on one worker thread per Looper. Handler
 * messages and Runnables are wrapped in pooled task objects and added under mQueueLock, then the
 * worker is woken through mWaitLock. The worker waits while the queue is empty, drains it, and
 * exits once stop clears the running flag. start must come before addTask, because tasks added
 * while not running are dropped.
 */
package com.qualeno.core.util.thread;

import com.qualeno.core.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class Looper {

    final Queue<LooperTask> mMessageQueue = new LinkedList<>();
    /**
     * Queue access goes through mQueueLock, while mWaitLock is only the monitor the worker waits
     * on and producers notify.
     */
    final Object mQueueLock = new Object();
    final Object mWaitLock = new Object();
    private final Object mRunLock = new Object();
    private Runnable mTask;
    private Thread mLooperThread;
    private boolean mRunning = false;
    private static Looper mainLooper = null;

    /**
     * Creates the shared instance lazily but does not start it.
     */
    public static Looper getMainLooper() {
        if (mainLooper == null)
            mainLooper = new Looper();
        return mainLooper;
    }

    final boolean isRunning() {
        synchronized (mRunLock) {
            return mRunning;
        }
    }

    /**
     * The notify wakes a worker waiting on an empty queue so it rechecks isRunning and leaves its
     * loop; tasks already queued by then are run by the drain loop first. Clearing mTask lets a
     * later start create a new thread.
     */
    public void stop() {
        synchronized (mRunLock) {
            mRunning = false;
        }
        synchronized (mWaitLock) {
            mWaitLock.notify();
        }
        mTask = null;
    }

    public void start() {
        // A second start without a stop in between returns here, so it does not create a second
        // worker thread.
        if (mTask != null)
            return;
        // the main loop task
        mTask = new Runnable() {
            @Override
            public void run() {
                // The thread sleeps on mWaitLock while the queue is empty and the looper runs, then
                // runs queued tasks until the queue is empty.
                while (isRunning()) {
                    synchronized (mWaitLock) {
                        boolean empty;
                        synchronized (mQueueLock) {
                            empty = mMessageQueue.isEmpty();
                        }
                        // Checking emptiness and isRunning while holding mWaitLock means a notify
                        // from addTask or stop cannot slip in between the check and wait(), so no
                        // wake-up is lost.
                        if (empty && isRunning()) {
                            try {
                                mWaitLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    while (!mMessageQueue.isEmpty()) {
                        LooperTask task;
                        synchronized (mQueueLock) {
                            task = mMessageQueue.poll();
                        }
                        if (task != null) {
                            // Catching here keeps the worker alive after a task throws; the failed
                            // task's Message and task object are then not returned to their pools.
                            try {
                                task.runTask();
                            } catch (Exception e) {
                                Log.e(e, "An exception was thrown on the SDK main thread");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.d("Main Thread was destroyed.");
            }
        };
        // Set before the thread starts so the loop's first isRunning check passes.
        mRunning = true;
        mLooperThread = new Thread(mTask);
        mLooperThread.start();
    }

    /**
     * While not running, the message is dropped without being returned to the Message pool.
     */
    public void addTask(Handler h, Handler.Message message) {
        if (mRunning) {
            LooperTask task = MessageTask.obtain(h, message);

            synchronized (mQueueLock) {
                mMessageQueue.add(task);
            }
            synchronized (mWaitLock) {
                mWaitLock.notify();
            }
        }
    }

    public void addTask(Runnable r) {
        if (mRunning) {
            LooperTask task = RunnableTask.obtain(r);

            synchronized (mQueueLock) {
                mMessageQueue.add(task);
            }
            synchronized (mWaitLock) {
                mWaitLock.notify();
            }
        }
    }

    interface LooperTask {
        void runTask();
    }

    /**
     * The pool is static, shared by every Looper, and synchronized on the pool object itself;
     * RunnableTask uses the same scheme.
     */
    static class MessageTask implements LooperTask {
        private Handler mHandler;
        private Handler.Message mMessage;

        // Stores a global cache of previously used MessageTask objects
        private static final Queue<MessageTask> mMessageTaskPool = new LinkedList<>();

        private MessageTask() {
        }

        private void set(Handler h, Handler.Message msg) {
            mHandler = h;
            mMessage = msg;
        }

        public static MessageTask obtain(Handler h, Handler.Message msg) {
            MessageTask task;
            synchronized (mMessageTaskPool) {
                task = mMessageTaskPool.poll();
            }

            if (task == null)
                task = new MessageTask();

            task.set(h, msg);
            return task;
        }

        private static void returnTask(MessageTask task) {
            task.set(null, null);

            synchronized (mMessageTaskPool) {
                mMessageTaskPool.add(task);
            }
        }

        /**
         * Order matters: the handler runs first, then the Message and this task go back to their
         * pools, so a handler must not keep the Message after it returns.
         */
        @Override
        public void runTask() {
            mHandler.handleMessage(mMessage);
            Handler.returnMessage(mMessage);
            returnTask(this);
        }
    }

    static class RunnableTask implements LooperTask {
        private Runnable task;

        // Stores a global cache of previously used RunnableTask objects
        private static final Queue<RunnableTask> mRunnableTaskPool = new LinkedList<>();

        private RunnableTask() {
        }

        private void set(Runnable t) {
            task = t;
        }

        public static RunnableTask obtain(Runnable t) {
            RunnableTask deserialTask;
            synchronized (mRunnableTaskPool) {
                deserialTask = mRunnableTaskPool.poll();
            }

            if (deserialTask == null)
                deserialTask = new RunnableTask();

            deserialTask.set(t);
            return deserialTask;
        }

        private static void returnTask(RunnableTask deserialTask) {
            deserialTask.set(null);

            synchronized (mRunnableTaskPool) {
                mRunnableTaskPool.add(deserialTask);
            }
        }

        @Override
        public void runTask() {
            task.run();
            returnTask(this);
        }
    }
}
