/*
 * Builds file thumbnails on background threads, one at a time, and tells a Handler which list
 * position to refresh. startThread starts an instance right away only when none is running;
 * otherwise it queues the instance in the shared mThreadList. When run ends, its finally block
 * starts the newest queued instance, so requests run last-in first-out. Once the queue is empty,
 * the finally block clears mCurrentThread instead.
 */
package com.almero.hc.filemanager;

import android.mtp.MtpObjectInfo;
import android.os.Handler;
import android.os.Message;

import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.Utils;

import java.io.File;
import java.util.LinkedList;

public class ThumbnailCreator extends Thread {
    private File mFile;
    private MtpObjectInfo mMtpObjInfo;
    private FileItem mFileItem;
    private Handler mHandler;
    private int mPosition;

    private static Global mGlobal;

    private static ThumbnailCreator mCurrentThread = null;

    private static LinkedList<ThumbnailCreator> mThreadList = new LinkedList<ThumbnailCreator>();

    private static boolean mIsCancel;

    public ThumbnailCreator(Global global, FileItem item, Handler handle,
            int position) {
        // mGlobal is static, so each new instance replaces the Global that every later run uses.
        mGlobal = global;
        mFileItem = item;
        mFile = item.getFile() == null ? null : item.getFile();
        mMtpObjInfo = item.getMtpObjInfo() != null ? item.getMtpObjInfo()
                : null;
        mPosition = position;
        mHandler = handle;
    }

    /**
     * Once the queue passes 100 entries, the 50 oldest are dropped: adding a 101st leaves 51, and
     * the dropped requests never run.
     */
    private static synchronized void enStack(ThumbnailCreator thread) {
        mThreadList.addLast(thread);
        if (mThreadList.size() > 100) {
            for (int i = 0; i < 50; i++) {
                mThreadList.removeFirst();
            }
        }
    }

    /**
     * Takes from the tail, the most recently queued request, and returns null when the queue is
     * empty.
     */
    private static synchronized ThumbnailCreator deStack() {
        return (mThreadList == null || mThreadList.size() <= 0) ? null
                : (mThreadList.removeLast());
    }

    public synchronized void startThread() {
        // Holding the class lock makes the check and set of mCurrentThread atomic with the handoff
        // in run's finally block, which takes the same lock.
        synchronized (ThumbnailCreator.class) {
            if (mCurrentThread != null) {
                enStack(this);
            } else {
                mCurrentThread = this;
                mCurrentThread.start();
            }
        }
    }

    /**
     * Static, so it mutes notifications for all instances; thumbnails are still built and cached.
     */
    public static void setCancel(boolean isCancel) {
        mIsCancel = isCancel;
    }

    @Override
    protected synchronized void finalize() throws Throwable {
        if (mFile != null)
            mFile = null;
        if (mMtpObjInfo != null)
            mMtpObjInfo = null;
        if (mFileItem != null)
            mFileItem = null;
        if (mHandler != null)
            mHandler = null;
        super.finalize();
    }

    @Override
    public synchronized void run() {
        try {
            if (mFileItem != null) {
                boolean needUpdate = false;

                String key = Utils.makeChcheKey(mFileItem);

                // A bitmap already in the memory cache still counts as an update, so its row is
                // redrawn. On a miss, the row is redrawn only if addThumbnailBitmap returns
                // non-null.
                if (mGlobal.getCacheanager().getBitmapFromMemCache(key) == null) {
                    if (mGlobal.getCacheanager().addThumbnailBitmap(mFileItem) != null)
                        needUpdate = true;
                } else {
                    needUpdate = true;
                }

                // Posts are thinned while the queue is long: with 3 waiting it posts, with 7 it
                // skips, and with 10 it posts again.
                if (needUpdate
                        && (!mIsCancel)
                        && (mThreadList.size() < 5 || mThreadList.size() % 5 == 0)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // The message carries the list position in arg1 and is delivered to
                            // mHandler itself.
                            Message msg = mHandler.obtainMessage();
                            msg.arg1 = mPosition;
                            msg.sendToTarget();
                        }
                    });
                }
            }
        } finally {
            // Running this in finally keeps the chain going even when the thumbnail work throws.
            synchronized (ThumbnailCreator.class) {
                if (mThreadList != null && mThreadList.size() > 0) {
                    ThumbnailCreator tct = deStack();
                    if (tct != null) {
                        mCurrentThread = tct;
                        tct.start();
                    }
                } else if (mCurrentThread != null) {
                    mCurrentThread = null;
                }
            }
        }
    }
}
