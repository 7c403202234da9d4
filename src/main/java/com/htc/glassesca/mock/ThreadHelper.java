/*
 * Runs posted Runnables one at a time on a single, lazily started worker thread. Both post methods
 * add to one static queue under its lock and start a new ThreadHelper only when mThread is null.
 * The worker takes jobs from the front, and once the queue is empty it clears mThread and exits
 * under the same lock, so the next post starts a fresh thread. postToFront places a job ahead of
 * the waiting jobs but not ahead of one already running.
 */
package com.htc.glassesca.mock;

import android.os.Looper;
import android.util.Pair;

import com.htc.viveglass.sdk.Log;

import java.util.LinkedList;

/**
 * 負責於背景執行 Runnable 的 Helper, 此執行緒不須要被關閉
 *
 */

public class ThreadHelper extends Thread {

    private final static String TAG = "ThreadHelper";
    /**
     * Also serves as the lock that guards mThread.
     */
    private final static LinkedList<Pair<Runnable, String>> mCmdQueue = new LinkedList<Pair<Runnable, String>>();
    private static ThreadHelper mThread = null;

    private ThreadHelper() {
        super("ThreadHelper");
    }

    private ThreadHelper(String des) {
        super("ThreadHelper:" + des);
    }

    // 設定cmd到queue的最前面
    public static void postToFront(final Runnable job, final String des) {
        // A null description drops the job; it is only logged.
        if (des == null) {
            Log.d(TAG, "postToFront des is null");
            return;
        }
        synchronized (mCmdQueue) {
            mCmdQueue.addFirst(new Pair<>(job, des));
            if (mThread == null) {
                Log.d(TAG, "postToFront " + des + " threat.start");
                // The thread name carries the description of the post that started it.
                mThread = new ThreadHelper(des);
                mThread.start();
            } else {
                Log.d(TAG, "postToFront " + des + " threat is runniung");
            }
        }
    }

    public static void postToBackGround(final Runnable job, final String des) {
        if (des == null) {
            Log.d(TAG, "postToBackGround des is null");
            return;
        }
        synchronized (mCmdQueue) {
            mCmdQueue.add(new Pair<>(job, des));
            if (mThread == null) {
                mThread = new ThreadHelper(des);
                mThread.start();
            }
        }
    }

    public static void postToBackGround(final Runnable job) {
        postToBackGround(job, "default");
    }

    /**
     * True only on the main looper's thread; it plays no part in posting.
     */
    public static boolean isForeGroundThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void run() {
        while (true) {
            Pair<Runnable, String> cmd = null;
            synchronized (mCmdQueue) {
                try {
                    // removeFirst throws NoSuchElementException on an empty list; it is caught and
                    // cmd stays null.
                    cmd = mCmdQueue.removeFirst();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
            if (cmd != null) {
                // The job runs outside the lock, so other threads can post while it runs. A job
                // that throws does not end the worker, so the jobs queued after it still run.
                try {
                    cmd.first.run();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }

            // Checking emptiness and clearing mThread under the posting lock means a concurrent
            // post either is seen here or finds mThread null and starts a new worker, so no queued
            // job is left without a thread.
            synchronized (mCmdQueue) {
                if (mCmdQueue.size() == 0) {
                    mThread = null;
                    return;
                }
            }
        }
    }
}
