/*
 * Carries event notifications from one process to another over Android Binder as a fixed set of
 * one-way calls. The events cover connection, frame size, shared stream descriptors, capture
 * results, settings and status, recording, card formatting, playback loading and control, file and
 * thumbnail downloads, review history and upgrade progress. Stub is the receiving side: onTransact
 * checks the interface token, unmarshals the arguments in a fixed order and dispatches to the
 * abstract methods a subclass implements. Proxy is the sending side: each method writes the same
 * token and arguments in that same order and transacts with FLAG_ONEWAY, so no reply is read. Both
 * sides share the DESCRIPTOR string, the transaction codes and the argument order, and these must
 * stay in step.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.util.List;

/**
 * Callback contract. Through Proxy every method is one-way: the caller returns once the
 * transaction is handed to the binder driver, and a RemoteException there reports a delivery
 * failure, not an error thrown inside the handler. When asInterface returns a local Stub, the same
 * calls are plain Java calls on the caller's thread instead, so handler exceptions and handler
 * duration reach the caller directly.
 */
public interface IDvrServiceCallback extends IInterface {
    /**
     * The presence value travels as a bare int. Nothing in this interface gives meaning to
     * particular values, so any int the sender passes is delivered unchanged.
     */
    void onConnected(int dvrPresence) throws RemoteException;

    void onDisconnected(int dvrPresence) throws RemoteException;

    /**
     * Both values are ints written width first. Swapping the order on only one side would exchange
     * them silently, because the parcel holds no names, only positions.
     */
    void onSized(int width, int height) throws RemoteException;

    /**
     * fd may arrive as null. The sender writes a 0 flag in place of the descriptor, and the
     * receiver passes null through. The five ints always follow the flag in the order type,
     * format, gop, width, height.
     */
    void onShareSrcOpened(ParcelFileDescriptor fd, int type, int format, int gop, int width, int height) throws RemoteException;

    void onShareSrcClosed() throws RemoteException;

    void onShareSrcUpdated() throws RemoteException;

    /**
     * Same wire layout as onShareSrcOpened, under its own transaction code. The two streams are
     * told apart only by that code, not by anything in the payload.
     */
    void onShareYUVOpened(ParcelFileDescriptor fd, int type, int format, int gop, int width, int height) throws RemoteException;

    void onShareYUVClosed() throws RemoteException;

    void onShareYUVUpdated() throws RemoteException;

    /**
     * filename is written with writeString and read with readString, so a null sent by the caller
     * reaches the handler as null rather than as an empty string.
     */
    void onCaptureMjpegCompletion(String filename) throws RemoteException;

    void onCaptureVideoCompletion(String filename) throws RemoteException;

    void onException() throws RemoteException;

    void onInitialized() throws RemoteException;

    void onFirmwareVersion(String version) throws RemoteException;

    void onFirmwareEdition(String edition) throws RemoteException;

    /**
     * settings is nullable end to end through a presence flag. Its fields travel in whatever
     * layout DvrSettings.writeToParcel and DvrSettings.CREATOR agree on, which this file relies on
     * but does not define.
     */
    void onDvrSettings(DvrSettings settings) throws RemoteException;

    void onDvrStatus(DvrStatus status) throws RemoteException;

    void onDvrRecording(int state, int type) throws RemoteException;

    void onFormatTFPrepared() throws RemoteException;

    void onFormatTFCompletion() throws RemoteException;

    void onLoadPlaybackPrepared(int type) throws RemoteException;

    void onLoadPlaybackError(int type) throws RemoteException;

    /**
     * A null list is sent as a count of -1 and rebuilt as null by createTypedArrayList. An empty
     * list arrives as an empty ArrayList, so handlers may see either a null or an empty list.
     */
    void onLoadPlaybackCompletion(int type, List<MediaItem> pathes) throws RemoteException;

    void onLoadPlaybackExit(int type) throws RemoteException;

    void onPlaybackPlaying(int type, int offset) throws RemoteException;

    void onPlaybackStarted() throws RemoteException;

    void onPlaybackPaused() throws RemoteException;

    void onPlaybackStopped() throws RemoteException;

    void onDownloadFilePrepared(String path) throws RemoteException;

    void onDownloadFileError(String path) throws RemoteException;

    void onDownloadFileCompletion(String path) throws RemoteException;

    /**
     * Both progress values are plain ints passed through unscaled. No ratio is computed here, so a
     * zero duration reaches the handler unchanged.
     */
    void onDownloadFileProgress(int current, int duration) throws RemoteException;

    void onDownloadThumbnailPrepared(String path) throws RemoteException;

    void onDownloadThumbnailError(String path) throws RemoteException;

    void onDownloadThumbnailCompletion(String path) throws RemoteException;

    /**
     * current is the only long in the contract. It is marshalled as 8 bytes between the int type
     * and the optional item, and readers must use readLong at exactly that position.
     */
    void onReviewHistory(int type, long current, ReviewItem item) throws RemoteException;

    void onUpgradeError(int what, String file) throws RemoteException;

    void onUpgradeReady() throws RemoteException;

    /**
     * Values travel by position only. The second argument arrives as the handler's second
     * parameter, whatever name either side gives it.
     */
    void onUpgradeUpload(int offset, int total) throws RemoteException;

    void onUpgradeExecute() throws RemoteException;

    /**
     * Receiving half. A subclass supplies the callback bodies, and incoming transactions reach
     * them through onTransact. Because Stub is itself a Binder, the object can be passed across
     * processes and wrapped on the other side by asInterface.
     */
    public static abstract class Stub extends Binder implements IDvrServiceCallback {
        /**
         * Identity token for this contract. Proxy writes it at the head of every call,
         * enforceInterface checks it on arrival, and asInterface uses it for the local lookup, so
         * all three break if it differs between the two peers.
         */
        private static final String DESCRIPTOR = "com.zallalor.binddvr.IDvrServiceCallback";

        /**
         * Wire codes start at 1 and are shared with Proxy. Renumbering, reordering or inserting a
         * code changes which handler a given sender reaches, so both peers need the same table.
         * Codes not listed here fall through to the base Binder handling.
         */
        static final int TRANSACTION_onConnected = 1;
        static final int TRANSACTION_onDisconnected = 2;
        static final int TRANSACTION_onSized = 3;
        static final int TRANSACTION_onShareSrcOpened = 4;
        static final int TRANSACTION_onShareSrcClosed = 5;
        static final int TRANSACTION_onShareSrcUpdated = 6;
        static final int TRANSACTION_onShareYUVOpened = 7;
        static final int TRANSACTION_onShareYUVClosed = 8;
        static final int TRANSACTION_onShareYUVUpdated = 9;
        static final int TRANSACTION_onCaptureMjpegCompletion = 10;
        static final int TRANSACTION_onCaptureVideoCompletion = 11;
        static final int TRANSACTION_onException = 12;
        static final int TRANSACTION_onInitialized = 13;
        static final int TRANSACTION_onFirmwareVersion = 14;
        static final int TRANSACTION_onFirmwareEdition = 15;
        static final int TRANSACTION_onDvrSettings = 16;
        static final int TRANSACTION_onDvrStatus = 17;
        static final int TRANSACTION_onDvrRecording = 18;
        static final int TRANSACTION_onFormatTFPrepared = 19;
        static final int TRANSACTION_onFormatTFCompletion = 20;
        static final int TRANSACTION_onLoadPlaybackPrepared = 21;
        static final int TRANSACTION_onLoadPlaybackError = 22;
        static final int TRANSACTION_onLoadPlaybackCompletion = 23;
        static final int TRANSACTION_onLoadPlaybackExit = 24;
        static final int TRANSACTION_onPlaybackPlaying = 25;
        static final int TRANSACTION_onPlaybackStarted = 26;
        static final int TRANSACTION_onPlaybackPaused = 27;
        static final int TRANSACTION_onPlaybackStopped = 28;
        static final int TRANSACTION_onDownloadFilePrepared = 29;
        static final int TRANSACTION_onDownloadFileError = 30;
        static final int TRANSACTION_onDownloadFileCompletion = 31;
        static final int TRANSACTION_onDownloadFileProgress = 32;
        static final int TRANSACTION_onDownloadThumbnailPrepared = 33;
        static final int TRANSACTION_onDownloadThumbnailError = 34;
        static final int TRANSACTION_onDownloadThumbnailCompletion = 35;
        static final int TRANSACTION_onReviewHistory = 36;
        static final int TRANSACTION_onUpgradeError = 37;
        static final int TRANSACTION_onUpgradeReady = 38;
        static final int TRANSACTION_onUpgradeUpload = 39;
        static final int TRANSACTION_onUpgradeExecute = 40;

        /**
         * Registers this object under DESCRIPTOR. queryLocalInterface on this binder then returns
         * the Stub itself, which is what lets asInterface skip the Proxy when both ends share a
         * process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the callback interface. It returns the local object when there
         * is one and a marshalling Proxy otherwise, so callers use either the same way.
         */
        public static IDvrServiceCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing, so callers must check
            // the result.
            if ((obj == (null))) {
                return null;
            }
            // queryLocalInterface finds a registered interface only when the binder lives in this
            // process. For a remote binder it finds none, and control goes on to the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local object registered under the same
            // descriptor that does not implement this interface; such an object is wrapped in a
            // Proxy instead of being cast.
            if (((iin != (null)) && (iin instanceof IDvrServiceCallback))) {
                return ((IDvrServiceCallback) iin);
            }
            // A new Proxy is created on each call. Two calls with the same binder give distinct
            // Proxy objects that share one mRemote.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // Stub is its own Binder, so the binder handed to other processes is this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Reserved framework code used to ask a binder for its descriptor. It is answered
                // without a token check, because the caller does not yet know which interface it
                // is talking to.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnected: {
                    // Reads the token written by the Proxy. A mismatch raises SecurityException
                    // before any argument is read, so a caller speaking another interface cannot
                    // reach these handlers.
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    this.onConnected(arg0);
                    return true;
                }
                case TRANSACTION_onDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    this.onDisconnected(arg0);
                    return true;
                }
                case TRANSACTION_onSized: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onSized(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onShareSrcOpened: {
                    data.enforceInterface(DESCRIPTOR);
                    // Presence flag: 0 means no descriptor follows and arg0 stays null; any other
                    // value means a ParcelFileDescriptor follows. For example, the Proxy writes 1
                    // and then the descriptor, so this reads 1 and rebuilds it. Skipping the flag
                    // would shift every later int read by one slot.
                    ParcelFileDescriptor arg0 = null;
                    if ((0 != data.readInt())) {
                        arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    }
                    // Read order must match the Proxy's write order exactly, here type, format,
                    // gop, width, height. Ints carry no tags, so a mismatch delivers wrong values
                    // without any error.
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    int arg4 = data.readInt();
                    int arg5 = data.readInt();
                    this.onShareSrcOpened(arg0, arg1, arg2, arg3, arg4, arg5);
                    return true;
                }
                case TRANSACTION_onShareSrcClosed: {
                    // Events without arguments still carry the token, so the check runs even
                    // though nothing else is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareSrcClosed();
                    return true;
                }
                case TRANSACTION_onShareSrcUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareSrcUpdated();
                    return true;
                }
                case TRANSACTION_onShareYUVOpened: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor arg0 = null;
                    if ((0 != data.readInt())) {
                        arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    }
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    int arg4 = data.readInt();
                    int arg5 = data.readInt();
                    this.onShareYUVOpened(arg0, arg1, arg2, arg3, arg4, arg5);
                    return true;
                }
                case TRANSACTION_onShareYUVClosed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareYUVClosed();
                    return true;
                }
                case TRANSACTION_onShareYUVUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareYUVUpdated();
                    return true;
                }
                case TRANSACTION_onCaptureMjpegCompletion: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the sender wrote a null string, so arg0 may be
                    // null here.
                    String arg0 = data.readString();
                    this.onCaptureMjpegCompletion(arg0);
                    return true;
                }
                case TRANSACTION_onCaptureVideoCompletion: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onCaptureVideoCompletion(arg0);
                    return true;
                }
                case TRANSACTION_onException: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onException();
                    return true;
                }
                case TRANSACTION_onInitialized: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onInitialized();
                    return true;
                }
                case TRANSACTION_onFirmwareVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onFirmwareVersion(arg0);
                    return true;
                }
                case TRANSACTION_onFirmwareEdition: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onFirmwareEdition(arg0);
                    return true;
                }
                case TRANSACTION_onDvrSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same presence-flag scheme as the descriptor case. When the flag is 0, the
                    // handler receives null and DvrSettings.CREATOR is never invoked.
                    DvrSettings arg0 = null;
                    if ((0 != data.readInt())) {
                        arg0 = DvrSettings.CREATOR.createFromParcel(data);
                    }
                    this.onDvrSettings(arg0);
                    return true;
                }
                case TRANSACTION_onDvrStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    DvrStatus arg0 = null;
                    if ((0 != data.readInt())) {
                        arg0 = DvrStatus.CREATOR.createFromParcel(data);
                    }
                    this.onDvrStatus(arg0);
                    return true;
                }
                case TRANSACTION_onDvrRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onDvrRecording(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onFormatTFPrepared: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFormatTFPrepared();
                    return true;
                }
                case TRANSACTION_onFormatTFCompletion: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFormatTFCompletion();
                    return true;
                }
                case TRANSACTION_onLoadPlaybackPrepared: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    this.onLoadPlaybackPrepared(arg0);
                    return true;
                }
                case TRANSACTION_onLoadPlaybackError: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    this.onLoadPlaybackError(arg0);
                    return true;
                }
                case TRANSACTION_onLoadPlaybackCompletion: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // createTypedArrayList reads a count and then that many MediaItem records
                    // through the CREATOR. A count of -1 yields null, so arg1 may be null or
                    // empty.
                    List<MediaItem> arg1 = data.createTypedArrayList(MediaItem.CREATOR);
                    this.onLoadPlaybackCompletion(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onLoadPlaybackExit: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    this.onLoadPlaybackExit(arg0);
                    return true;
                }
                case TRANSACTION_onPlaybackPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onPlaybackPlaying(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onPlaybackStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPlaybackStarted();
                    return true;
                }
                case TRANSACTION_onPlaybackPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPlaybackPaused();
                    return true;
                }
                case TRANSACTION_onPlaybackStopped: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPlaybackStopped();
                    return true;
                }
                case TRANSACTION_onDownloadFilePrepared: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onDownloadFilePrepared(arg0);
                    return true;
                }
                case TRANSACTION_onDownloadFileError: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onDownloadFileError(arg0);
                    return true;
                }
                case TRANSACTION_onDownloadFileCompletion: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onDownloadFileCompletion(arg0);
                    return true;
                }
                case TRANSACTION_onDownloadFileProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onDownloadFileProgress(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onDownloadThumbnailPrepared: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onDownloadThumbnailPrepared(arg0);
                    return true;
                }
                case TRANSACTION_onDownloadThumbnailError: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onDownloadThumbnailError(arg0);
                    return true;
                }
                case TRANSACTION_onDownloadThumbnailCompletion: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg0 = data.readString();
                    this.onDownloadThumbnailCompletion(arg0);
                    return true;
                }
                case TRANSACTION_onReviewHistory: {
                    data.enforceInterface(DESCRIPTOR);
                    // Layout for this event: int type, then long current, then the presence flag,
                    // then the ReviewItem if the flag is non-zero. Each read consumes its slot in
                    // that order.
                    int arg0 = data.readInt();
                    long arg1 = data.readLong();
                    ReviewItem arg2 = null;
                    if ((0 != data.readInt())) {
                        arg2 = ReviewItem.CREATOR.createFromParcel(data);
                    }
                    this.onReviewHistory(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onUpgradeError: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // The int code is read before the nullable string, matching the Proxy, which
                    // writes what and then file.
                    String arg1 = data.readString();
                    this.onUpgradeError(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onUpgradeReady: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUpgradeReady();
                    return true;
                }
                case TRANSACTION_onUpgradeUpload: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    int arg1 = data.readInt();
                    this.onUpgradeUpload(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onUpgradeExecute: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUpgradeExecute();
                    return true;
                }
            }
            // Codes not matched above go to Binder's own handling, which serves the framework's
            // reserved codes and reports anything else as unhandled by returning false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending half, used when the receiver lives in another process. Each method packs its
         * arguments into a fresh Parcel in the order Stub.onTransact reads them and sends the
         * matching transaction code.
         */
        private static class Proxy implements IDvrServiceCallback {
            /**
             * Binder of the remote Stub. It is set once in the constructor, and every method
             * transacts on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this wrapper, so passing the result on
                // again refers to the original receiver.
                return mRemote;
            }

            /**
             * Returns the same token the methods write into every call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onConnected(int dvrPresence) throws RemoteException {
                // Parcels come from a shared pool. The finally block returns this one even when
                // transact throws, so a failed send does not leak it.
                Parcel _data = Parcel.obtain();
                try {
                    // The token must come first, because enforceInterface on the receiving side
                    // reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dvrPresence);
                    // FLAG_ONEWAY sends without waiting, so the reply is null and nothing is read
                    // back. A RemoteException, such as the receiver having died, can still be
                    // thrown here and propagates to the caller after the parcel is recycled.
                    mRemote.transact(Stub.TRANSACTION_onConnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDisconnected(int dvrPresence) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dvrPresence);
                    mRemote.transact(Stub.TRANSACTION_onDisconnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onSized(int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_onSized, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareSrcOpened(ParcelFileDescriptor fd, int type, int format, int gop, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null descriptor is sent as a bare 0 flag; otherwise a 1 flag is followed
                    // by the descriptor. This is the layout Stub checks before calling
                    // ParcelFileDescriptor.CREATOR.
                    if (fd != null) {
                        _data.writeInt(1);
                        // Flags 0 means the write does not ask for the descriptor to be closed
                        // afterwards, so the caller still holds its descriptor after the call.
                        fd.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // These five ints follow the flag in the same positions Stub reads them.
                    // Changing the order here without changing onTransact would hand gop to format
                    // and so on.
                    _data.writeInt(type);
                    _data.writeInt(format);
                    _data.writeInt(gop);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_onShareSrcOpened, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareSrcClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Only the token is sent; the transaction code alone tells the receiver which
                    // event happened.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onShareSrcClosed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareSrcUpdated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onShareSrcUpdated, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareYUVOpened(ParcelFileDescriptor fd, int type, int format, int gop, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (fd != null) {
                        _data.writeInt(1);
                        fd.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(type);
                    _data.writeInt(format);
                    _data.writeInt(gop);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_onShareYUVOpened, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareYUVClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onShareYUVClosed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareYUVUpdated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onShareYUVUpdated, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCaptureMjpegCompletion(String filename) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null filename is written as a null string and comes back out as null on
                    // the receiving side.
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_onCaptureMjpegCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCaptureVideoCompletion(String filename) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filename);
                    mRemote.transact(Stub.TRANSACTION_onCaptureVideoCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onException() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onException, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onInitialized() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onInitialized, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFirmwareVersion(String version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(version);
                    mRemote.transact(Stub.TRANSACTION_onFirmwareVersion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFirmwareEdition(String edition) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(edition);
                    mRemote.transact(Stub.TRANSACTION_onFirmwareEdition, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDvrSettings(DvrSettings settings) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag-then-object layout as the descriptor case. The receiver relies on
                    // the flag to decide whether to invoke DvrSettings.CREATOR.
                    if (settings != null) {
                        _data.writeInt(1);
                        settings.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onDvrSettings, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDvrStatus(DvrStatus status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (status != null) {
                        _data.writeInt(1);
                        status.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onDvrStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDvrRecording(int state, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_onDvrRecording, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFormatTFPrepared() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onFormatTFPrepared, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onFormatTFCompletion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onFormatTFCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLoadPlaybackPrepared(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_onLoadPlaybackPrepared, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLoadPlaybackError(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_onLoadPlaybackError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLoadPlaybackCompletion(int type, List<MediaItem> pathes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // writeTypedList writes the element count and then each item's own parcel
                    // form. A null list becomes a count of -1, which createTypedArrayList turns
                    // back into null.
                    _data.writeTypedList(pathes);
                    mRemote.transact(Stub.TRANSACTION_onLoadPlaybackCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onLoadPlaybackExit(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_onLoadPlaybackExit, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPlaybackPlaying(int type, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(offset);
                    mRemote.transact(Stub.TRANSACTION_onPlaybackPlaying, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPlaybackStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onPlaybackStarted, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPlaybackPaused() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onPlaybackPaused, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPlaybackStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onPlaybackStopped, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadFilePrepared(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onDownloadFilePrepared, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadFileError(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onDownloadFileError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadFileCompletion(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onDownloadFileCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadFileProgress(int current, int duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as raw ints in the order current, duration; no scaling or bounds check
                    // happens on either side.
                    _data.writeInt(current);
                    _data.writeInt(duration);
                    mRemote.transact(Stub.TRANSACTION_onDownloadFileProgress, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadThumbnailPrepared(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onDownloadThumbnailPrepared, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadThumbnailError(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onDownloadThumbnailError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDownloadThumbnailCompletion(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_onDownloadThumbnailCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReviewHistory(int type, long current, ReviewItem item) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // type, current and the item flag go in this exact order. The long occupies 8
                    // bytes, so reading it with readInt on the other side would misalign the flag
                    // and the item.
                    _data.writeInt(type);
                    _data.writeLong(current);
                    if (item != null) {
                        _data.writeInt(1);
                        item.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onReviewHistory, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUpgradeError(int what, String file) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written before the string, matching the Stub's read order of what
                    // and then file.
                    _data.writeInt(what);
                    _data.writeString(file);
                    mRemote.transact(Stub.TRANSACTION_onUpgradeError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUpgradeReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onUpgradeReady, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUpgradeUpload(int offset, int left) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in argument order; the Stub reads them back by position into the
                    // handler's two int parameters.
                    _data.writeInt(offset);
                    _data.writeInt(left);
                    mRemote.transact(Stub.TRANSACTION_onUpgradeUpload, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onUpgradeExecute() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // Only the token travels with this final event code; the receiver gets no
                    // arguments.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onUpgradeExecute, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
