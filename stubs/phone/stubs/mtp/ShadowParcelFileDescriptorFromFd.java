/*
 * Stand-in for the int-descriptor calls of android.os.ParcelFileDescriptor that Robolectric's own
 * ShadowParcelFileDescriptor lacks, needed when the app hands an MTP send a plain int fd
 * (MtpManager.exportFile: pF.getFd() -> MtpClient.sendObject -> ParcelFileDescriptor.fromFd):
 *  - fromFd(int): in AOSP a native dup (fcntl F_DUPFD_CLOEXEC). Under Robolectric that native call
 *    returns 0, so the "duplicate" is standard input. Here it opens the same file again, in the
 *    same read/write mode and at the same position (a real dup would go on sharing the position
 *    afterwards; this one does not). The file is the one behind a descriptor whose getFd() gave
 *    that number, or else /proc/self/fd/N.
 *  - getFd() and close(): Robolectric reaches into java.io.FileDescriptor by reflection, which
 *    JDK 17 refuses unless the test JVM runs with --add-opens java.base/java.io=ALL-UNNAMED
 *    (this pom's surefire argLine has no such flag). Without it, getFd() gives a made-up number
 *    (from 100000 up) that fromFd understands, and close() closes the file and marks the
 *    descriptor closed instead of failing. With the flag, both are Robolectric's own.
 * Everything else is Robolectric's ShadowParcelFileDescriptor, which this extends: a shadow
 * listed in robolectric.properties replaces the built-in one for the same class, so this one
 * must keep all of its behaviour.
 */
package stubs.mtp;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorFromFd extends ShadowParcelFileDescriptor {

    private static final int ACCESS_MODE_MASK =
            ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WRITE_ONLY;
    private static final AtomicInteger sNextMadeUpFd = new AtomicInteger(100000);
    /** Descriptors by the number their getFd() gave. */
    private static final Map<Integer, ShadowParcelFileDescriptorFromFd> sByFd = new HashMap<>();

    private int mMadeUpFd = -1;

    @Implementation
    @Override
    protected int getFd() {
        int fd;
        try {
            fd = super.getFd();
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException e) {
            // No access to FileDescriptor.fd on this JVM.
            synchronized (sByFd) {
                if (mMadeUpFd < 0) {
                    mMadeUpFd = sNextMadeUpFd.getAndIncrement();
                }
                fd = mMadeUpFd;
            }
        }
        if (origFile() != null) {
            synchronized (sByFd) {
                sByFd.put(fd, this);
            }
        }
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        synchronized (sByFd) {
            for (Iterator<ShadowParcelFileDescriptorFromFd> it = sByFd.values().iterator();
                    it.hasNext();) {
                if (it.next() == this) {
                    it.remove();
                }
            }
        }
        try {
            super.close();
        } catch (RuntimeException e) {
            if (!isModuleAccessError(e)) {
                throw e;
            }
            // The file is closed by now; only AOSP's release of the raw FileDescriptor, which
            // Robolectric does by reflection into java.io, was refused by the JVM.
            ReflectionHelpers.setField(this, "closed", true);
        }
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        ShadowParcelFileDescriptorFromFd source;
        synchronized (sByFd) {
            source = sByFd.get(fd);
        }
        File file = (source == null) ? new File("/proc/self/fd/" + fd) : source.origFile();
        if (file == null || !file.exists()) {
            throw new IOException("fcntl failed: EBADF (Bad file descriptor)");
        }
        int mode = (source == null) ? ParcelFileDescriptor.MODE_READ_ONLY
                : (source.origMode() & ACCESS_MODE_MASK);
        if (mode == 0) {
            mode = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        ParcelFileDescriptor copy = ParcelFileDescriptor.open(file, mode);
        if (source != null) {
            RandomAccessFile from = source.openFile();
            RandomAccessFile to = ((ShadowParcelFileDescriptorFromFd) org.robolectric.shadow.api.Shadow
                    .extract(copy)).openFile();
            if (from != null && to != null) {
                to.seek(from.getFilePointer());
            }
        }
        return copy;
    }

    private static boolean isModuleAccessError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof java.lang.reflect.InaccessibleObjectException
                    || t instanceof IllegalAccessException) {
                return true;
            }
        }
        return false;
    }

    private File origFile() {
        return ReflectionHelpers.getField(this, "origFile");
    }

    private int origMode() {
        Integer mode = ReflectionHelpers.getField(this, "origMode");
        return (mode == null) ? 0 : mode;
    }

    private RandomAccessFile openFile() {
        return ReflectionHelpers.getField(this, "file");
    }
}
