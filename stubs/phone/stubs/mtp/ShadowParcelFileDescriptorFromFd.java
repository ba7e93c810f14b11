/*
 * Stand-in for ParcelFileDescriptor.fromFd(int), which Robolectric's own ShadowParcelFileDescriptor
 * lacks, needed when the app hands an MTP send a plain int fd
 * (MtpManager.exportFile: pF.getFd() -> MtpClient.sendObject -> ParcelFileDescriptor.fromFd).
 * In AOSP it is a native dup (fcntl F_DUPFD_CLOEXEC), which under Robolectric returns 0, so the
 * "duplicate" would be standard input. Here it opens the file behind /proc/self/fd/N again, in
 * that descriptor's read/write mode and at its position (a real dup would go on sharing the
 * position afterwards; this one does not). getFd() gives that real N, since the test JVM opens
 * java.io to Robolectric (surefire's argLine).
 * Everything else is Robolectric's ShadowParcelFileDescriptor, which this extends: a shadow
 * listed in robolectric.properties replaces the built-in one for the same class, so this one
 * must keep all of its behaviour.
 */
package stubs.mtp;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorFromFd extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        File file = new File("/proc/self/fd/" + fd);
        if (!file.exists()) {
            throw new IOException("fcntl failed: EBADF (Bad file descriptor)");
        }
        int flags = 0;
        long pos = 0;
        for (String line : Files.readAllLines(new File("/proc/self/fdinfo/" + fd).toPath())) {
            if (line.startsWith("flags:")) {
                flags = Integer.parseInt(line.substring(6).trim(), 8) & 3; // O_ACCMODE
            } else if (line.startsWith("pos:")) {
                pos = Long.parseLong(line.substring(4).trim());
            }
        }
        int mode = (flags == 1) ? ParcelFileDescriptor.MODE_WRITE_ONLY
                : (flags == 2) ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_READ_ONLY;
        ParcelFileDescriptor copy = ParcelFileDescriptor.open(file.getCanonicalFile(), mode);
        RandomAccessFile to = ReflectionHelpers.getField(Shadow.extract(copy), "file");
        to.seek(pos);
        return copy;
    }
}
