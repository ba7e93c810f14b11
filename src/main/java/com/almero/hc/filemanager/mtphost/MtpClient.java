/*
 * Wraps Android's USB host and MTP APIs so the file manager can reach attached MTP devices by
 * their USB device name. A broadcast receiver registered in the constructor opens a device when it
 * is attached or when permission is granted, closes and forgets it when it is detached, and tells
 * each registered Listener. getDeviceList also opens any device that already has permission and is
 * not yet open. Open devices live in mDevices, and most per-device operations first look the name
 * up there and return null, false, -1 or 0 when it is absent. One volatile byte counter, shared by
 * all devices, records import and send progress; getCurrImportFileSize reads it and stopImportFile
 * ends a partial_importFile between chunks.
 */
package com.almero.hc.filemanager.mtphost;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.almero.hc.filemanager.search.engine.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MtpClient {

    private Context mContext;

    private ArrayList<Listener> mListeners = new ArrayList<Listener>();

    public interface Listener {
        void deviceAdded(MtpDevice device);
        void deviceRemoved(MtpDevice device);
    }

    private final UsbManager mUsbManager;
    private final PendingIntent mPermissionIntent;
    /**
     * Overwritten by every broadcast the receiver handles, so it names the device of the latest
     * USB intent, which need not be open.
     */
    protected UsbDevice mUsbDevice;
    /**
     * Reassigned on each openDeviceLocked attempt that has permission, so it may be null or belong
     * to the most recently opened device; disconnectUsbTransfer sends on whichever connection it
     * holds.
     */
    private UsbDeviceConnection connection;
    /**
     * Only the attach and detach broadcasts change this flag; it does not follow closeSession or
     * failed opens.
     */
    public boolean isMtpConnected;

    /**
     * Keyed by UsbDevice.getDeviceName(). The receiver and close hold this map's lock, while
     * getDevice and getDeviceList read it without the lock.
     */
    protected final HashMap<String, MtpDevice> mDevices = new HashMap<String, MtpDevice>();
    private final ArrayList<String> mRequestPermissionDevices = new ArrayList<String>();
    /**
     * Names whose permission was refused or whose open failed; a detach of that device removes the
     * name again.
     */
    private final ArrayList<String> mIgnoredDevices = new ArrayList<String>();

    private static final String ACTION_USB_PERMISSION =
            "android.mtp.MtpClient.action.USB_PERMISSION";
    private static final int MTP_REQ_CANCEL = 0x40;
    /**
     * Upper bound for each getPartialObject call in partial_importFile, so a stop request waits
     * for at most one 256 KiB read.
     */
    private static final int IMPORT_BUFFER_SIZE = 256 * 1024;

    // Bytes of the current import, read by progress threads; set to stop the import.
    private volatile long mCurrImportFileSize;
    private volatile boolean mStopImport;

    /**
     * The receiver is registered on this context, so close must be called on the same instance to
     * unregister it; the permission PendingIntent broadcasts ACTION_USB_PERMISSION, which that
     * receiver also handles.
     */
    public MtpClient(Context context) {
        mContext = context;
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
    }


    /**
     * Every branch runs while holding mDevices, so opening, removal and listener callbacks never
     * interleave with close. An attach and a granted permission take the same path: reuse the open
     * device or try to open it, and notify listeners only when a device results, including again
     * for one already open.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	Log.i("Filemanager","MtpClient mUsbReceiver onReceive()");
            String action = intent.getAction();
            mUsbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String deviceName = mUsbDevice.getDeviceName();
            synchronized (mDevices) {
                MtpDevice device = mDevices.get(deviceName);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                	Log.i("Filemanager","MtpClient onReceive ATTACHED");
                	isMtpConnected = true;
                	
                        // openDeviceLocked returns null when permission is not yet held, so
                        // attaching an unpermitted device notifies no listener.
                        if (device == null) {
                            device = openDeviceLocked(mUsbDevice);
                        }
                        if (device != null) {
                            for (Listener listener: mListeners) {
                                listener.deviceAdded(device);
                            }
                        }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                	Log.i("Filemanager","MtpClient onReceive DETACHED");
                	isMtpConnected = false;
                    // A detached device that was never opened is only logged, and its name stays
                    // in the permission and ignore lists.
                    if (device != null) {
                    	Log.i("Filemanager","MtpClient onReceive mtpDevice!=null");
                        endSession(device);
                        mDevices.remove(deviceName);
                        mRequestPermissionDevices.remove(deviceName);
                        mIgnoredDevices.remove(deviceName);
                        for (Listener listener: mListeners) {
                            listener.deviceRemoved(device);
                        }
                    } else {
                    	Log.i("Filemanager","MtpClient onReceive mtpDevice==null");
                    }
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                	Log.i("Filemanager","MtpClient onReceive PERMISSION");
                    // The pending request ends either way; a refusal keeps the name in
                    // mIgnoredDevices until the device detaches.
                    mRequestPermissionDevices.remove(deviceName);
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permission) {
                            if (device == null) {
                                device = openDeviceLocked(mUsbDevice);
                            }
                            if (device != null) {
                                for (Listener listener: mListeners) {
                                    listener.deviceAdded(device);
                                }
                            }
                    } else {
                        mIgnoredDevices.add(deviceName);
                    }
                }              
            }
        }
    };

    private void endSession(MtpDevice device) {
        device.close();
    }

    /*
     * Returns true if any attached USB interface is a still image capture (PTP) device.
     */
    public boolean isCamera(){
    	final UsbManager usbManager = (UsbManager)mUsbManager;
    	// Returns at the first interface matching all three values; if no device is attached, or
    	// none matches, the result is false after logging each interface's values.
    	for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
    		int intfCount = usbDevice.getInterfaceCount();
    		for(int intfCnt=0; intfCnt<intfCount; intfCnt++)
    		{
    			UsbInterface intf = usbDevice.getInterface(intfCnt);

    			if(intf.getInterfaceClass()==6 && intf.getInterfaceSubclass()==1 && intf.getInterfaceProtocol()==1)
    			{
    				Log.i("Filemanager","MtpClient isCamera() == true");
    				return true;
    			}
    			else
    			{
    				Log.i("Filemanager","MtpClient intf.getInterfaceClass() = " +Integer.toString(intf.getInterfaceClass()));
    				Log.i("Filemanager","MtpClient intf.getInterfaceSubclass() = " +Integer.toString(intf.getInterfaceSubclass()));
    				Log.i("Filemanager","MtpClient intf.getInterfaceProtocol() = " +Integer.toString(intf.getInterfaceProtocol()));
    			}
    		} 
    	}
    	Log.i("Filemanager","MtpClient isCamera() = false");
    	return false;
    }

    /**
     * Opens a device only when permission is already held and never requests it. On success the
     * MtpDevice is stored under its name and returned. If openDevice gives no connection or open()
     * fails, the name goes into mIgnoredDevices and null is returned; missing permission also
     * returns null but records nothing. The receiver calls it while holding mDevices.
     */
    private MtpDevice openDeviceLocked(UsbDevice device) {
    	Log.i("Filemanager","MtpClient openDeviceLocked()");
        String deviceName = device.getDeviceName();
        if (mUsbManager.hasPermission(device)) {
            connection = mUsbManager.openDevice(device);
            if (connection != null) {
            	Log.i("Filemanager","MtpClient openDeviceLocked connection!=null");
                MtpDevice mtpDevice = new MtpDevice(device);
                if (mtpDevice.open(connection)) {
                	Log.i("Filemanager","MtpClient openDeviceLocked open==true");
                    mDevices.put(device.getDeviceName(), mtpDevice);
                    return mtpDevice;
                } else {
                	Log.i("Filemanager","MtpClient openDeviceLocked open==false");
                    mtpDevice.close();
                    mIgnoredDevices.add(deviceName);
                }
            } else {
            	Log.i("Filemanager","MtpClient openDeviceLocked connection==null");
                MtpDevice mtpDevice = new MtpDevice(device);
                mtpDevice.close();
                mIgnoredDevices.add(deviceName);
            }
        }
        return null;
    }

    public void close() {
        // Unregistering first means no later broadcast can reopen a device after the map is
        // cleared; mContext is then nulled, so an instance is closed only once.
        mContext.unregisterReceiver(mUsbReceiver);
        synchronized (mDevices) {
            for (MtpDevice device : mDevices.values()) {
                endSession(device);
            }
            mDevices.clear();
        }
        mContext = null;
    }

    public void addListener(Listener listener) {
        // A listener already present by equals is not added twice, so each one gets a single
        // callback per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public MtpDevice getDevice(String deviceName) {
        return mDevices.get(deviceName);
    }

    public MtpDevice getDevice(int id) {
        // Turns a numeric USB device id into the same name key that mDevices uses.
        return mDevices.get(UsbDevice.getDeviceName(id));
    }

    public List<MtpDevice> getDeviceList() {
    	Log.i("Filemanager","MtpClient getDeviceList()");
    	Log.i("Filemanager","MtpClient getDeviceList size=" +Integer.toString(mUsbManager.getDeviceList().size()));
        // Opens every attached device that has permission and is missing from mDevices; devices
        // without permission are skipped quietly and no listener hears of the ones opened here.
        for (UsbDevice device: mUsbManager.getDeviceList().values()) {
        	Log.i("Filemanager","MtpClient getDeviceList DeviceName=" +device.getDeviceName());
            if (mDevices.get(device.getDeviceName()) == null) {
                openDeviceLocked(device);
            }
        }
        // A copy of the map's values, so later opens or removals do not change the list already
        // returned.
        return new ArrayList<MtpDevice>(mDevices.values());
    }

    public List<MtpStorageInfo> getStorageList(String deviceName) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return null;
        }
        int storageIds[] = device.getStorageIds();
        if (storageIds == null) {
            return null;
        }
        int count = storageIds.length;
        ArrayList<MtpStorageInfo> list = new ArrayList<MtpStorageInfo>(count);
        for (int i = 0; i < count; i++) {
            MtpStorageInfo info = device.getStorageInfo(storageIds[i]);
            // One unreadable storage makes the whole result null rather than a partial list.
            if (info == null) {
                return null;
            }
            list.add(info);
        }
        return list;
    }

    public long getCurrImportFileSize(String deviceName) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return 0;
        }
        // The counter is not per device: any known name returns the progress of whichever import
        // or send last ran.
        return mCurrImportFileSize;
    }

    public MtpObjectInfo getObjectInfo(String deviceName, int handle) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
        	Log.e("Filemanager","getObjectInfo() device == null");
            return null;
        }
        Log.i("Filemanager","MtpClient getObjectInfo handle=" +Integer.toString(handle));
        return device.getObjectInfo(handle);
    }

    public boolean deleteObject(String deviceName, int handle) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return false;
        }
        return device.deleteObject(handle);
    }

    public List<MtpObjectInfo> getObjectList(String deviceName, int storageId, int objectHandle) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return null;
        }
        // A caller's 0 stands for the storage root and is passed as -1, the value getObjectHandles
        // takes for root-level objects, since 0 there would list every object; format 0 applies no
        // format filter.
        int handles[] = device.getObjectHandles(storageId, 0, objectHandle == 0 ? -1 : objectHandle);
        if (handles == null) {
            return null;
        }
        int count = handles.length;
        ArrayList<MtpObjectInfo> list = new ArrayList<MtpObjectInfo>(count);
        for (int i = 0; i < count; i++) {
            MtpObjectInfo info = device.getObjectInfo(handles[i]);
            // One failed lookup discards the whole list and returns null.
            if (info == null) {
                return null; 
            }
            list.add(info);
        }
        return list;
    }

    /**
     * Same listing as the three-argument overload, but it also adds totals into holder, which
     * needs at least three slots and is never reset here: [0] counts folders, [1] counts other
     * objects, [2] sums their compressed sizes. For example, a folder plus files of 10 and 20
     * bytes adds 1, 2 and 30. If a lookup fails midway, the counts already added stay in holder.
     */
    public List<MtpObjectInfo> getObjectList(String deviceName, int storageId, int objectHandle, long []holder) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return null;
        }
        int handles[] = device.getObjectHandles(storageId, 0, objectHandle == 0 ? -1 : objectHandle);
        if (handles == null) {
            return null;
        }
        int count = handles.length;
        ArrayList<MtpObjectInfo> list = new ArrayList<MtpObjectInfo>(count);
        for (int i = 0; i < count; i++) {
            MtpObjectInfo info = device.getObjectInfo(handles[i]);
            if (info == null) {
                return null; 
            }
            list.add(info);
            if (info.getFormat() == 0x3001) {	//folder
            	holder[0]++;
            } else {
            	holder[2]+=info.getCompressedSizeLong();
            	holder[1]++;
            }
        }
        return list;
    }

    public byte[] getObject(String deviceName, int handle, int expectedSize) {
        MtpDevice device = getDevice(deviceName);
        
        if (device == null) {
            return null;
        }
        return device.getObject(handle, expectedSize);
    }

    public byte[] getThumbnail(String deviceName, int handle) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return null;
        }
        return device.getThumbnail(handle);
    }

    public boolean importFile(String deviceName, int handle, String destPath) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return false;
        }
        return device.importFile(handle, destPath);
    }

    public boolean partial_importFile(String deviceName, int handle, String destPath, int size) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
        	return false;
        }
        // The info is fetched only for the log lines; a null result does not stop the import.
        MtpObjectInfo info = getObjectInfo(deviceName, handle);
        if (info != null) {
        	Log.d("Filemanager", "MtpClient partial_importFile()");
        	Log.i("Filemanager", "handle=" + handle);
        	Log.i("Filemanager", "destPath=" + destPath);
        }
        // size is the unsigned 32-bit compressed size; the object is read in pieces so that
        // getCurrImportFileSize can report progress and stopImportFile can end the loop.
        long total = Utils.convertFromUint32ToLong(size);
        // Both shared fields are reset before the first chunk, so a stop requested before this
        // call has no effect on it.
        mCurrImportFileSize = 0;
        mStopImport = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[IMPORT_BUFFER_SIZE];
            // Each pass reads the smaller of the buffer size and the bytes still missing, starting
            // at the current offset; for a 600 KiB object the reads are 256, 256 and 88 KiB. The
            // stop flag is checked once per pass, so a stop takes effect after the read in
            // progress.
            while (mCurrImportFileSize < total) {
                if (mStopImport) {
                    return false;
                }
                long read = device.getPartialObject(handle, mCurrImportFileSize,
                        Math.min(buffer.length, total - mCurrImportFileSize), buffer);
                // A zero or negative read ends the import with false; the bytes already written
                // stay in destPath.
                if (read <= 0) {
                    return false;
                }
                out.write(buffer, 0, (int)read);
                mCurrImportFileSize += read;
            }
            return true;
        } catch (IOException e) {
            Log.e("Filemanager", "MtpClient partial_importFile() failed", e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopImportFile(String deviceName) {
        // deviceName is not used; only partial_importFile checks this flag.
        mStopImport = true;
    }

    public int sendObjectInfo(String deviceName, int storageId, int parent, int format, long size, String name) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
        	return -1;
        }
        
       	Log.i("Filemanager","MtpClient sendObjectInfo()");
        // A parent of 0 is the storage root. MTP sizes are 32-bit, so 4 GB or more is sent as
        // 0xFFFFFFFF.
        MtpObjectInfo info = new MtpObjectInfo.Builder()
                .setStorageId(storageId)
                .setParent(parent)
                .setFormat(format)
                .setCompressedSize(Math.min(size, 0xFFFFFFFFL))
                .setName(name)
                .build();
        // The device answers with the info it created, and its handle is what sendObject needs
        // next; -1 means the device returned nothing.
        info = device.sendObjectInfo(info);
        return (info == null) ? -1 : info.getObjectHandle();
    }

    public boolean sendObject(String deviceName, int handle, long fileSize, int fd) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
        	return false;
        }
   	
        Log.i("Filemanager","MtpClient sendObject() handle=" +Integer.toString(handle));
        Log.i("Filemanager","MtpClient sendObject() fileSize=" +Long.toString(fileSize));
        Log.i("Filemanager","MtpClient sendObject() fd=" +Integer.toString(fd));

        // fd stays the caller's, so a duplicate of it is sent and closed here. The byte count
        // is only known once the single send returns.
        mCurrImportFileSize = 0;
        // Callers polling progress see 0 for the whole send and fileSize only after a successful
        // one; a failed send leaves 0.
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.fromFd(fd);
            boolean result = device.sendObject(handle, fileSize, pfd);
            if (result) {
                mCurrImportFileSize = fileSize;
            }
            return result;
        } catch (IOException e) {
            Log.e("Filemanager", "MtpClient sendObject() failed", e);
            return false;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * SetObjectPropValue
     * @param deviceName String
     * @param handle int
     * @param property int
     * @param value String
     * @return boolean
     */
    public boolean setObjectPropValue(String deviceName, int handle, int property, String value) {
        MtpDevice device = getDevice(deviceName);
        if (device == null) {
            return false;
        }
        return false;
    }
    
    /**
     * Issues a class control request on the last opened connection, with the cancel byte as its
     * one-byte data and a timeout of 0, which waits without limit.
     */
    public void disconnectUsbTransfer(){
        //send MTP cancel request to the device
        byte[] buffer = new byte[1];
        buffer[0] =MTP_REQ_CANCEL;
        connection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | 0x01,
                      100,
                      0,
                      0,
                      buffer,
                      buffer.length,
                      0);
    }
    
    /**
     * Closes and forgets the device without telling listeners or marking it ignored, so
     * getDeviceList can open it again while it has permission.
     */
    public void closeSession(String deviceName){
    	MtpDevice device = getDevice(deviceName);
        if (device == null) {
        	return;
        	}
        device.close();
        mDevices.remove(deviceName);
    }
}
