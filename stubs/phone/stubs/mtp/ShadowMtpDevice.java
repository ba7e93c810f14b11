/*
 * Stand-in for android.mtp.MtpDevice, the AOSP MTP/PTP host that talks to a camera or phone over
 * USB through native code (libmtp in the platform). These machines have no USB device, so the
 * "device" is a folder on this machine:
 *
 *   device folder             the MTP device; its name is the device model
 *     <subfolder>/            one storage per subfolder (ids 0x00010001, 0x00020001, ... given on
 *                             first sight), with the subfolder's real capacity and free space
 *       files and folders     the storage's objects; each gets a stable int handle on first sight
 *
 * The device folder comes from setDeviceFolder(File), or else from the system property
 * "fm.mtp.dir". open() succeeds only while that folder exists; every other call, as in AOSP, fails
 * (null, false, or IOException) on a device that is not open. One folder serves every UsbDevice.
 * Robolectric does not call resetters of shadows listed in robolectric.properties, so a test that
 * wants fresh handles calls reset(), which also forgets the folder set by setDeviceFolder.
 *
 * Public methods are shadowed, not the native_* ones: open() in AOSP needs a connection
 * context, a user restriction check and a real file descriptor that Robolectric lacks.
 * getDeviceName(), getDeviceId() and toString() run AOSP's own code (getDeviceId goes through
 * ShadowUsbDeviceIds). MTP semantics kept from AOSP: parent 0 or 0xFFFFFFFF is the storage root
 * (root objects report parent 0), storage id 0xFFFFFFFF means all storages, format 0 means all
 * formats, sizes are unsigned 32-bit (4 GB and more reads as 0xFFFFFFFF), dates are milliseconds,
 * and sendObject must directly follow the sendObjectInfo that made its handle.
 */
package stubs.mtp;

import android.hardware.usb.UsbDeviceConnection;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpDeviceInfo;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(MtpDevice.class)
public class ShadowMtpDevice {

    /** System property naming the device folder when setDeviceFolder was not called. */
    public static final String DEVICE_DIR_PROPERTY = "fm.mtp.dir";

    private static final long UINT32_MAX = 0xFFFFFFFFL;
    private static final int ALL = 0xFFFFFFFF;
    private static final int COPY_BUFFER = 64 * 1024;

    private static final Object sLock = new Object();
    private static File sDeviceFolder;
    private static final Map<String, Integer> sHandleByPath = new HashMap<>();
    private static final Map<Integer, File> sFileByHandle = new HashMap<>();
    private static int sNextHandle = 1;
    private static final Map<String, Integer> sStorageIdByName = new HashMap<>();
    private static int sNextStorage = 1;

    private boolean mOpen;
    private UsbDeviceConnection mConnection;
    private long mTransaction;
    private long mSendInfoTransaction = -2;
    private int mSendInfoHandle = -1;

    /** Sets the folder that stands for the MTP device; null falls back to "fm.mtp.dir". */
    public static void setDeviceFolder(File folder) {
        synchronized (sLock) {
            sDeviceFolder = folder;
        }
    }

    public static File getDeviceFolder() {
        synchronized (sLock) {
            if (sDeviceFolder != null) {
                return sDeviceFolder;
            }
            String dir = System.getProperty(DEVICE_DIR_PROPERTY);
            return (dir == null || dir.isEmpty()) ? null : new File(dir);
        }
    }

    /** Forgets every handle and storage id, and the folder given to setDeviceFolder. */
    public static void reset() {
        synchronized (sLock) {
            sDeviceFolder = null;
            sHandleByPath.clear();
            sFileByHandle.clear();
            sNextHandle = 1;
            sStorageIdByName.clear();
            sNextStorage = 1;
        }
    }

    /** The handle the device gives this file or folder (assigned now if new), or -1. */
    public static int handleOf(File file) {
        synchronized (sLock) {
            return (storageRootOf(file) == null) ? -1 : handleFor(file);
        }
    }

    // ---- session ----

    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        synchronized (sLock) {
            File folder = getDeviceFolder();
            if (folder == null || !folder.isDirectory()) {
                // As in AOSP, a failed open closes the connection.
                if (connection != null) {
                    connection.close();
                }
                return false;
            }
            // The connection is kept only so close() can close it; the stub never uses its file
            // descriptor. The real class runs its session over that descriptor.
            mConnection = connection;
            mOpen = true;
            return true;
        }
    }

    @Implementation
    protected void close() {
        synchronized (sLock) {
            if (mOpen && mConnection != null) {
                mConnection.close();
            }
            mConnection = null;
            mOpen = false;
        }
    }

    @Implementation
    protected MtpDeviceInfo getDeviceInfo() {
        synchronized (sLock) {
            File folder = openFolder();
            if (folder == null) {
                return null;
            }
            // The real class fills these fields from the device's answer. Here each one is either
            // fixed or taken from the folder: the manufacturer is always "Robolectric", the
            // version "1.0", the model the folder name, and the serial a hash of the folder's
            // path. No events or device properties are listed.
            MtpDeviceInfo info = ReflectionHelpers.callConstructor(MtpDeviceInfo.class);
            ReflectionHelpers.setField(info, "mManufacturer", "Robolectric");
            ReflectionHelpers.setField(info, "mModel", folder.getName());
            ReflectionHelpers.setField(info, "mVersion", "1.0");
            ReflectionHelpers.setField(info, "mSerialNumber",
                    String.format(Locale.ROOT, "%08X", folder.getAbsolutePath().hashCode()));
            ReflectionHelpers.setField(info, "mOperationsSupported", new int[] {
                    MtpConstants.OPERATION_GET_DEVICE_INFO, MtpConstants.OPERATION_OPEN_SESSION,
                    MtpConstants.OPERATION_CLOSE_SESSION, MtpConstants.OPERATION_GET_STORAGE_I_DS,
                    MtpConstants.OPERATION_GET_STORAGE_INFO, MtpConstants.OPERATION_GET_OBJECT_HANDLES,
                    MtpConstants.OPERATION_GET_OBJECT_INFO, MtpConstants.OPERATION_GET_OBJECT,
                    MtpConstants.OPERATION_GET_THUMB, MtpConstants.OPERATION_DELETE_OBJECT,
                    MtpConstants.OPERATION_SEND_OBJECT_INFO, MtpConstants.OPERATION_SEND_OBJECT,
                    MtpConstants.OPERATION_GET_PARTIAL_OBJECT,
                    MtpConstants.OPERATION_GET_PARTIAL_OBJECT_64 });
            ReflectionHelpers.setField(info, "mEventsSupported", new int[0]);
            ReflectionHelpers.setField(info, "mDevicePropertySupported", new int[0]);
            return info;
        }
    }

    // ---- storages ----

    @Implementation
    protected int[] getStorageIds() {
        synchronized (sLock) {
            if (!transaction()) {
                return null;
            }
            List<File> roots = storageRoots();
            int[] ids = new int[roots.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = storageIdOf(roots.get(i));
            }
            return ids;
        }
    }

    @Implementation
    protected MtpStorageInfo getStorageInfo(int storageId) {
        synchronized (sLock) {
            if (!transaction()) {
                return null;
            }
            File root = storageRoot(storageId);
            if (root == null) {
                return null;
            }
            MtpStorageInfo info = ReflectionHelpers.callConstructor(MtpStorageInfo.class);
            ReflectionHelpers.setField(info, "mStorageId", storageId);
            ReflectionHelpers.setField(info, "mMaxCapacity", root.getTotalSpace());
            ReflectionHelpers.setField(info, "mFreeSpace", root.getUsableSpace());
            // The description is the subfolder's name and the volume identifier is the storage id
            // in hex, whereas the real class reports whatever the device sends.
            ReflectionHelpers.setField(info, "mDescription", root.getName());
            ReflectionHelpers.setField(info, "mVolumeIdentifier",
                    String.format(Locale.ROOT, "%08X", storageId));
            return info;
        }
    }

    // ---- objects ----

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
        synchronized (sLock) {
            if (!transaction()) {
                return null;
            }
            List<File> parents = new ArrayList<>();
            if (objectHandle == 0 || objectHandle == ALL) {
                if (storageId == ALL) {
                    parents.addAll(storageRoots());
                } else {
                    File root = storageRoot(storageId);
                    if (root == null) {
                        return null;
                    }
                    parents.add(root);
                }
            } else {
                File parent = fileOf(objectHandle);
                if (parent == null || !parent.isDirectory()) {
                    return null;
                }
                if (storageId != ALL && storageId != storageIdOf(storageRootOf(parent))) {
                    return new int[0];
                }
                parents.add(parent);
            }
            List<Integer> handles = new ArrayList<>();
            for (File parent : parents) {
                for (File child : sortedChildren(parent)) {
                    if (format == 0 || format == formatOf(child)) {
                        handles.add(handleFor(child));
                    }
                }
            }
            int[] result = new int[handles.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = handles.get(i);
            }
            return result;
        }
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        synchronized (sLock) {
            if (!transaction()) {
                return null;
            }
            File file = fileOf(objectHandle);
            return (file == null) ? null : infoOf(objectHandle, file);
        }
    }

    @Implementation
    protected long getParent(int objectHandle) {
        synchronized (sLock) {
            if (!transaction()) {
                return -1;
            }
            File file = fileOf(objectHandle);
            return (file == null) ? -1 : parentHandleOf(file);
        }
    }

    @Implementation
    protected long getStorageId(int objectHandle) {
        synchronized (sLock) {
            if (!transaction()) {
                return -1;
            }
            File file = fileOf(objectHandle);
            return (file == null) ? -1 : storageIdOf(storageRootOf(file));
        }
    }

    @Implementation
    protected long getObjectSizeLong(int handle, int format) throws IOException {
        synchronized (sLock) {
            if (!transaction()) {
                throw new IOException("Failed to get object size.");
            }
            File file = fileOf(handle);
            if (file == null || file.isDirectory()) {
                throw new IOException("Failed to get object size.");
            }
            return file.length();
        }
    }

    // ---- reading ----

    @Implementation
    protected byte[] getObject(int objectHandle, int objectSize) {
        if (objectSize < 0) {
            throw new IllegalArgumentException("objectSize should not be negative");
        }
        File file;
        synchronized (sLock) {
            if (!transaction()) {
                return null;
            }
            file = fileOf(objectHandle);
        }
        if (file == null || !file.isFile()) {
            return null;
        }
        // As the native code does: an array of the size asked for, filled from the object.
        byte[] bytes = new byte[objectSize];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            readAt(in, 0, bytes, objectSize);
        } catch (IOException e) {
            return null;
        }
        return bytes;
    }

    @Implementation
    protected long getPartialObject(int objectHandle, long offset, long size, byte[] buffer)
            throws IOException {
        checkUint32(offset, "offset");
        return readPartial(objectHandle, offset, size, buffer);
    }

    @Implementation
    protected long getPartialObject64(int objectHandle, long offset, long size, byte[] buffer)
            throws IOException {
        if (offset < 0) {
            throw new IllegalArgumentException("Offset argument must not be a negative value.");
        }
        return readPartial(objectHandle, offset, size, buffer);
    }

    @Implementation
    protected byte[] getThumbnail(int objectHandle) {
        File file;
        synchronized (sLock) {
            if (!transaction()) {
                return null;
            }
            file = fileOf(objectHandle);
        }
        // An image is its own thumbnail; other objects have none, and the device call fails.
        if (file == null || !file.isFile() || !isImage(formatOf(file))) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean importFile(int objectHandle, String destPath) {
        File file;
        synchronized (sLock) {
            if (!transaction()) {
                return false;
            }
            file = fileOf(objectHandle);
        }
        if (file == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(destPath)) {
            copy(in, out, -1);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean importFile(int objectHandle, ParcelFileDescriptor descriptor) {
        File file;
        synchronized (sLock) {
            if (!transaction()) {
                return false;
            }
            file = fileOf(objectHandle);
        }
        if (descriptor == null || file == null || !file.isFile()) {
            return false;
        }
        // The caller keeps the descriptor: the stream over it is flushed, not closed.
        try (InputStream in = new FileInputStream(file)) {
            FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
            copy(in, out, -1);
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // ---- changing ----

    @Implementation
    protected boolean deleteObject(int objectHandle) {
        synchronized (sLock) {
            if (!transaction()) {
                return false;
            }
            File file = fileOf(objectHandle);
            return file != null && deleteTree(file);
        }
    }

    @Implementation
    protected MtpObjectInfo sendObjectInfo(MtpObjectInfo info) {
        synchronized (sLock) {
            if (!transaction() || info == null) {
                return null;
            }
            String name = info.getName();
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) {
                return null;
            }
            int parentHandle = info.getParent();
            File parent;
            if (parentHandle == 0 || parentHandle == ALL) {
                parent = storageRoot(info.getStorageId());
            } else {
                parent = fileOf(parentHandle);
                if (parent != null && info.getStorageId() != ALL
                        && info.getStorageId() != storageIdOf(storageRootOf(parent))) {
                    parent = null;
                }
            }
            if (parent == null || !parent.isDirectory()) {
                return null;
            }
            File target = new File(parent, name);
            if (info.getFormat() == MtpConstants.FORMAT_ASSOCIATION) {
                if (!target.mkdir()) {
                    return null;
                }
            } else {
                if (target.isDirectory() || info.getCompressedSizeLong() > parent.getUsableSpace()) {
                    return null;
                }
                try {
                    new FileOutputStream(target).close();
                } catch (IOException e) {
                    return null;
                }
            }
            int handle = handleFor(target);
            mSendInfoTransaction = mTransaction;
            mSendInfoHandle = handle;
            return new MtpObjectInfo.Builder(info).setObjectHandle(handle).build();
        }
    }

    @Implementation
    protected boolean sendObject(int objectHandle, long size, ParcelFileDescriptor descriptor) {
        File file;
        synchronized (sLock) {
            if (!transaction()) {
                return false;
            }
            // As in AOSP: a sendObject request must follow the sendObjectInfo request.
            boolean follows = mSendInfoTransaction + 1 == mTransaction
                    && mSendInfoHandle == objectHandle;
            mSendInfoTransaction = -2;
            mSendInfoHandle = -1;
            if (!follows) {
                return false;
            }
            file = fileOf(objectHandle);
        }
        if (file == null || !file.isFile() || descriptor == null || size < 0) {
            return false;
        }
        boolean ok;
        try (OutputStream out = new FileOutputStream(file)) {
            FileDescriptor fd = descriptor.getFileDescriptor();
            // The caller keeps the descriptor, so the stream over it is not closed.
            ok = copy(new FileInputStream(fd), out, size) == size;
        } catch (IOException | RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            synchronized (sLock) {
                deleteTree(file);
            }
        }
        return ok;
    }

    // ---- helpers ----

    /** Counts one MTP transaction; false if the device is not open. */
    private boolean transaction() {
        if (!mOpen || openFolder() == null) {
            return false;
        }
        mTransaction++;
        return true;
    }

    private File openFolder() {
        if (!mOpen) {
            return null;
        }
        File folder = getDeviceFolder();
        return (folder != null && folder.isDirectory()) ? folder : null;
    }

    private long readPartial(int objectHandle, long offset, long size, byte[] buffer)
            throws IOException {
        checkUint32(size, "size");
        if (buffer == null || size > buffer.length) {
            throw new IllegalArgumentException("Destination buffer is too small.");
        }
        File file;
        synchronized (sLock) {
            if (!transaction()) {
                throw new IOException("Failed to read device data.");
            }
            file = fileOf(objectHandle);
        }
        if (file == null || !file.isFile()) {
            throw new IOException("Failed to read device data.");
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return readAt(in, offset, buffer, (int) size);
        }
    }

    private static void checkUint32(long value, String what) {
        if (value < 0 || value > UINT32_MAX) {
            throw new IllegalArgumentException(what + " must be in the range of uint32");
        }
    }

    private static int readAt(RandomAccessFile in, long offset, byte[] buffer, int size)
            throws IOException {
        if (offset >= in.length()) {
            return 0;
        }
        in.seek(offset);
        int total = 0;
        while (total < size) {
            int n = in.read(buffer, total, size - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** Copies up to limit bytes (all if limit is negative); returns the count copied. */
    private static long copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER];
        long total = 0;
        while (limit < 0 || total < limit) {
            int want = (limit < 0) ? buffer.length : (int) Math.min(buffer.length, limit - total);
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    private static String key(File file) {
        return file.getAbsoluteFile().toPath().normalize().toString();
    }

    private static List<File> storageRoots() {
        File folder = getDeviceFolder();
        List<File> roots = new ArrayList<>();
        if (folder != null) {
            for (File child : sortedChildren(folder)) {
                if (child.isDirectory()) {
                    roots.add(child);
                }
            }
        }
        for (File root : roots) {
            storageIdOf(root);
        }
        return roots;
    }

    private static int storageIdOf(File root) {
        if (root == null) {
            return -1;
        }
        Integer id = sStorageIdByName.get(root.getName());
        if (id == null) {
            id = (sNextStorage++ << 16) | 1;
            sStorageIdByName.put(root.getName(), id);
        }
        return id;
    }

    private static File storageRoot(int storageId) {
        for (File root : storageRoots()) {
            if (storageIdOf(root) == storageId) {
                return root;
            }
        }
        return null;
    }

    /** The storage folder that holds this object, or null if it lies in none. */
    private static File storageRootOf(File file) {
        File folder = getDeviceFolder();
        if (folder == null) {
            return null;
        }
        String base = key(folder);
        File current = new File(key(file));
        File parent = current.getParentFile();
        while (parent != null && !key(parent).equals(base)) {
            current = parent;
            parent = current.getParentFile();
        }
        // The object must lie below a storage folder, not be one.
        if (parent == null || key(current).equals(key(file)) || !current.isDirectory()) {
            return null;
        }
        return current;
    }

    private static int handleFor(File file) {
        String k = key(file);
        Integer handle = sHandleByPath.get(k);
        if (handle == null) {
            handle = sNextHandle++;
            sHandleByPath.put(k, handle);
            sFileByHandle.put(handle, new File(k));
        }
        return handle;
    }

    /** The object with this handle, or null if the handle is unknown or its file has gone. */
    private static File fileOf(int handle) {
        File file = sFileByHandle.get(handle);
        if (file == null) {
            return null;
        }
        if (!file.exists() || storageRootOf(file) == null) {
            forget(file);
            return null;
        }
        return file;
    }

    private static void forget(File file) {
        String k = key(file);
        String prefix = k + File.separator;
        for (Iterator<Map.Entry<String, Integer>> it = sHandleByPath.entrySet().iterator();
                it.hasNext();) {
            Map.Entry<String, Integer> e = it.next();
            if (e.getKey().equals(k) || e.getKey().startsWith(prefix)) {
                sFileByHandle.remove(e.getValue());
                it.remove();
            }
        }
    }

    private static boolean deleteTree(File file) {
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= deleteTree(child);
                }
            }
        }
        ok &= file.delete();
        if (!file.exists()) {
            forget(file);
        }
        return ok;
    }

    private static List<File> sortedChildren(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return new ArrayList<>();
        }
        Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
        return new ArrayList<>(Arrays.asList(children));
    }

    private static int parentHandleOf(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        File root = storageRootOf(file);
        if (parent == null || root == null || key(parent).equals(key(root))) {
            return 0;
        }
        return handleFor(parent);
    }

    private static MtpObjectInfo infoOf(int handle, File file) {
        int format = formatOf(file);
        long modified = file.lastModified();
        // When the file system gives no creation time, the creation date is the modification date.
        // A real device supplies its own date.
        long created = modified;
        try {
            created = Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .creationTime().toMillis();
        } catch (IOException | RuntimeException e) {
            // keep the modification time
        }
        MtpObjectInfo.Builder b = new MtpObjectInfo.Builder()
                .setObjectHandle(handle)
                .setStorageId(storageIdOf(storageRootOf(file)))
                .setFormat(format)
                .setParent(parentHandleOf(file))
                .setName(file.getName())
                .setDateCreated(created)
                .setDateModified(modified);
        if (format == MtpConstants.FORMAT_ASSOCIATION) {
            b.setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER);
        } else {
            long size = Math.min(file.length(), UINT32_MAX);
            b.setCompressedSize(size);
            if (isImage(format)) {
                int[] dims = imageSize(file);
                // Here the thumbnail fields repeat the image's own format, byte size and
                // dimensions, and the pixel depth is always 24. A real device reports a separate
                // thumbnail and its own depth.
                b.setThumbFormat(format)
                        .setThumbCompressedSize(size)
                        .setThumbPixWidth(dims[0])
                        .setThumbPixHeight(dims[1])
                        .setImagePixWidth(dims[0])
                        .setImagePixHeight(dims[1])
                        .setImagePixDepth(24);
            }
        }
        return b.build();
    }

    private static boolean isImage(int format) {
        return format == MtpConstants.FORMAT_EXIF_JPEG || format == MtpConstants.FORMAT_JFIF
                || format == MtpConstants.FORMAT_PNG || format == MtpConstants.FORMAT_GIF
                || format == MtpConstants.FORMAT_BMP;
    }

    /** Width and height from the image header, or 0 and 0. */
    private static int[] imageSize(File file) {
        try (javax.imageio.stream.ImageInputStream in =
                     javax.imageio.ImageIO.createImageInputStream(file)) {
            Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReaders(in);
            if (in != null && readers.hasNext()) {
                javax.imageio.ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[] { reader.getWidth(0), reader.getHeight(0) };
                } finally {
                    reader.dispose();
                }
            }
        } catch (Throwable e) {
            // no size
        }
        return new int[] { 0, 0 };
    }

    /** MTP format of a file or folder, from the file name's extension. */
    public static int formatOf(File file) {
        if (file.isDirectory()) {
            return MtpConstants.FORMAT_ASSOCIATION;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = (dot < 0) ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": case "jpe": return MtpConstants.FORMAT_EXIF_JPEG;
            case "jfif": return MtpConstants.FORMAT_JFIF;
            case "png": return MtpConstants.FORMAT_PNG;
            case "gif": return MtpConstants.FORMAT_GIF;
            case "bmp": return MtpConstants.FORMAT_BMP;
            case "tif": case "tiff": return MtpConstants.FORMAT_TIFF;
            case "dng": return MtpConstants.FORMAT_DNG;
            case "heic": case "heif": return MtpConstants.FORMAT_HEIF;
            case "mp3": return MtpConstants.FORMAT_MP3;
            case "wav": return MtpConstants.FORMAT_WAV;
            case "aif": case "aiff": return MtpConstants.FORMAT_AIFF;
            case "wma": return MtpConstants.FORMAT_WMA;
            case "ogg": case "oga": return MtpConstants.FORMAT_OGG;
            case "aac": return MtpConstants.FORMAT_AAC;
            case "flac": return MtpConstants.FORMAT_FLAC;
            case "avi": return MtpConstants.FORMAT_AVI;
            case "mpg": case "mpeg": return MtpConstants.FORMAT_MPEG;
            case "mp4": case "m4v": case "m4a": return MtpConstants.FORMAT_MP4_CONTAINER;
            case "3gp": case "3gpp": case "3g2": return MtpConstants.FORMAT_3GP_CONTAINER;
            case "wmv": return MtpConstants.FORMAT_WMV;
            case "asf": return MtpConstants.FORMAT_ASF;
            case "txt": return MtpConstants.FORMAT_TEXT;
            case "htm": case "html": return MtpConstants.FORMAT_HTML;
            case "xml": return MtpConstants.FORMAT_XML_DOCUMENT;
            case "doc": case "docx": return MtpConstants.FORMAT_MS_WORD_DOCUMENT;
            case "xls": case "xlsx": return MtpConstants.FORMAT_MS_EXCEL_SPREADSHEET;
            case "ppt": case "pptx": return MtpConstants.FORMAT_MS_POWERPOINT_PRESENTATION;
            case "m3u": return MtpConstants.FORMAT_M3U_PLAYLIST;
            case "pls": return MtpConstants.FORMAT_PLS_PLAYLIST;
            case "wpl": return MtpConstants.FORMAT_WPL_PLAYLIST;
            default: return MtpConstants.FORMAT_UNDEFINED;
        }
    }
}
