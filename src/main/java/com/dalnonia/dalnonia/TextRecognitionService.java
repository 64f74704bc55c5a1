/*
 * Runs text recognition on a bitmap either in the calling process or, when the device ABI starts
 * with x86, inside this bound service through Messenger messages. On the service path,
 * recognizeViaService writes the compressed bitmap to a content URI, packs the URI and the nine
 * matrix values into a Bundle, binds, and waits on a lock and condition until the reply or a
 * disconnect signals it. On the service side, OcrRequestHandler decodes the image, calls
 * recognizeInProcess and replies with a status boolean and the serialized RecognizedText. The
 * run-image-processing preference is cleared while the service side recognizes, and the caller
 * checks it again after its wait.
 */
package com.dalnonia.dalnonia;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import app.overlay.AppUtils;
import app.overlay.CrashLogger;
import app.overlay.OcrHelper;
import app.overlay.Preferences;
import app.overlay.RecognizedTextConverter;
import app.overlay.ThumbnailRequest;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.protobuf.InvalidProtocolBufferException;


import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that runs OCR requests received through a {@link Messenger}.
 */
public class TextRecognitionService extends Service {

    public static final String TAG = TextRecognitionService.class.getSimpleName();

    /**
     * Service-side handler, one per bind from onBind; each message carries the request Bundle
     * built by recognizeViaService.
     */
    public static class OcrRequestHandler extends Handler {
        public TextRecognitionService service;

        public OcrRequestHandler(TextRecognitionService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays empty when recognition is skipped or throws, so the reply then has neither a
            // status nor a result key.
            Bundle data = new Bundle();

            // Runs only while the preference is set. It is cleared for the duration of the work
            // and restored in finally, so if the process ends before finally runs the flag is left
            // cleared, which recognizeViaService checks after its wait.
            if (Preferences.isRunImgProc(service.getApplicationContext())) {
                try {
                    Preferences.setRunImgProc(service.getApplicationContext(), false);
                    handleRequest(service.getApplicationContext(), msg.getData(), data);
                }
                catch (Exception ex) {
                    CrashLogger.logException(ex, TAG, "OCR", null);
                }
                finally {
                    Preferences.setRunImgProc(service.getApplicationContext(), true);
                }
            }

            // The reply is sent even when nothing was recognized, so the waiting caller is woken
            // instead of waiting for its timeout. The reply is a copy: the request is still being
            // dispatched, and a caller in this process would receive the same message object.
            try {
                Message reply = Message.obtain(msg);
                reply.setData(data);
                msg.replyTo.send(reply);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Client-side handler that records the service reply into the arrays and builder shared with
     * the thread waiting in recognizeViaService.
     */
    public static class OcrReplyHandler extends Handler {

        public final Lock lock;
        public final Condition condition;
        public final boolean[] completedFlag;
        public final ScreenInfoProto$RecognizedText.Builder resultBuilder;
        public final boolean statusResult[];

        public OcrReplyHandler(Lock lock,
                               Condition condition,
                               boolean[] statusResult,
                               ScreenInfoProto$RecognizedText.Builder resultBuilder,
                               boolean[] completedFlag) {
            this.lock = lock;
            this.condition = condition;
            // The arrays are stored crosswise: the statusResult parameter becomes the
            // completedFlag field and the reverse. With the argument order OcrServiceConnection
            // uses, the caller's statusResult array is therefore the done flag, and its
            // completedFlag array holds the reported status.
            this.completedFlag = statusResult;
            this.resultBuilder = resultBuilder;
            this.statusResult = completedFlag;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The arrays and builder are written while holding the same lock the waiter uses,
                // so the waiter sees them once await returns.
                lock.lock();

                final Bundle data = msg.getData();

                if (data.containsKey("result")) {
                    final byte[] bytes = data.getByteArray("result");

                    if (bytes != null) {
                        // mergeFrom adds to whatever the caller's builder already holds; a decode
                        // failure skips the flag updates and the signal below.
                        resultBuilder.mergeFrom(bytes);
                    }
                }

                if (data.containsKey("status")) {
                    // A reply without this key, as when the service skipped or failed, leaves the
                    // caller's status at its initial false.
                    statusResult[0] = data.getBoolean("status");
                }

                // Set even for an empty reply, which ends the caller's wait loop.
                completedFlag[0] = true;

                condition.signal();
            }
            catch (InvalidProtocolBufferException exception) {
                CrashLogger.logException(exception, TAG, "OCR decoding", null);
            }
            finally {
                lock.unlock();
            }
        }
    }

    /**
     * Carries one request: on connection it sends the Bundle with a reply Messenger, and on
     * disconnection it wakes the waiter itself.
     */
    public static class OcrServiceConnection implements ServiceConnection {

        public final int messageWhat;
        public final Bundle requestData;
        public final Lock lock;
        public final Condition condition;
        public final boolean statusResult[];
        public final ScreenInfoProto$RecognizedText.Builder resultBuilder;
        public final boolean[] completedFlag;
        /**
         * Read by recognizeViaService to decide whether to unbind; false until onServiceConnected
         * runs.
         */
        public boolean connected = false;

        public OcrServiceConnection(int messageWhat,
                                    Bundle requestData,
                                    Lock lock,
                                    Condition condition,
                                    boolean statusResult[],
                                    ScreenInfoProto$RecognizedText.Builder resultBuilder,
                                    boolean completedFlag[])
        {
            this.messageWhat = messageWhat;
            this.requestData = requestData;
            this.lock = lock;
            this.condition = condition;
            this.statusResult = statusResult;
            this.resultBuilder = resultBuilder;
            this.completedFlag = completedFlag;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            this.connected = true;

            Messenger serviceMessenger = new Messenger(service);
            // OcrRequestHandler ignores what, arg1 and arg2 and reads only the data and replyTo.
            Message msg = Message.obtain(null, messageWhat, 0, 0);
            msg.setData(requestData);
            // A fresh reply handler per connection. Handler's no-argument constructor binds it to
            // the looper of the thread running this callback, the main thread.
            msg.replyTo = new Messenger(new OcrReplyHandler(lock, condition, statusResult, resultBuilder, completedFlag));

            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Sets the caller's done flag (statusResult) and clears its status, so a service that
            // goes away mid-request ends the wait with a false result.
            connected = false;

            try {
                lock.lock();

                statusResult[0] = true;
                completedFlag[0] = false;

                condition.signal();
            }
            finally {
                lock.unlock();
            }
        }
    }

    public TextRecognitionService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own Messenger and handler, on the main looper of the service process.
        Messenger messenger = new Messenger(new OcrRequestHandler(this));
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // :INTER-PROCESS-COMMUNICATION:

    public static void handleRequest(Context context, Bundle data, Bundle result) {
        // Null data leaves result empty. Matrix values arrive under the keys matrix:0 to matrix:8,
        // and a missing key leaves that entry 0.
        if (data != null) {
            final Uri uri = Uri.parse(data.getString("uri"));
            final float matrixValues[] = new float[9];

            for (int index = 0; index < 9; ++index) {
                final String dataKey = "matrix:" + index;
                if (data.containsKey(dataKey)) {
                    matrixValues[index] = data.getFloat(dataKey);
                }
            }

            final Matrix invertedMatrix = new Matrix();
            invertedMatrix.setValues(matrixValues);

            // The limits 1080 and 1920 are passed to ThumbnailRequest.decodeImageUri; a null
            // bitmap leaves result empty, so the caller gets no status.
            Bitmap input = ThumbnailRequest.decodeImageUri(context, uri, 1080, 1920);

            if (input != null) {
                // run recognizer
                ScreenInfoProto$RecognizedText.Builder resultBuilder = ScreenInfoProto$RecognizedText.newBuilder();
                boolean status = recognizeInProcess(context, input, invertedMatrix, resultBuilder);

                // These are the keys OcrReplyHandler reads. When nothing was merged, the result is
                // the serialized empty message.
                result.putBoolean("status", status);

                final byte[] byteArray = resultBuilder.build().toByteArray();

                result.putByteArray("result", byteArray);
            }
        }
    }

    /**
     * Returns false without any work while the preference is cleared. On x86 ABIs the bitmap goes
     * to the service through a content URI and the call blocks until the reply or a disconnect;
     * otherwise recognizeInProcess runs directly. Either way, results are merged into
     * resultBuilder.
     */
    public static boolean recognizeViaService(Context context,
                                              Bitmap input,
                                              Matrix matrix,
                                              ScreenInfoProto$RecognizedText.Builder resultBuilder)
    {
        boolean status = false;

        if (!Preferences.isRunImgProc(context)) {
            return status;
        }

        // a small hack: serialize, deserialize process is happening through Uri.
        if (Build.CPU_ABI.startsWith("x86")) {
            // image will be compressed with this factor.
            int qualityFactor = 90;
            // Quality 90 is passed to AppUtils.compressBitmap; DataContentProvider stores the
            // bytes and returns the URI that addresses them.
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            AppUtils.compressBitmap(input, qualityFactor, contentStream);
            Uri uri = DataContentProvider.saveGenPayload(context, contentStream.toByteArray());

            // failed to persist the bitmap, just escape.
            if (uri == null) {
                if (uri != null) {
                    context.getContentResolver().delete(uri, null, null);
                }

                return status;
            }

            try {
                // pass the bitmap uri.
                final Bundle data = new Bundle();
                data.putString("uri", uri.toString());

                // Flattened under the same matrix:index keys that handleRequest reads back.
                float values[] = new float[9];
                matrix.getValues(values);

                for (int index = 0; index < 9; index += 1) {
                    data.putFloat("matrix:" + index, values[index]);
                }

                // init service call.
                Intent intent = new Intent(context, TextRecognitionService.class);
                // The lock, condition and two one-element arrays are shared with the connection
                // and the reply handler; the arrays let those callbacks write values this method
                // reads after the wait.
                ReentrantLock lock = new ReentrantLock();
                Condition condition = lock.newCondition();
                final boolean[] statusResult = new boolean[1];
                final boolean[] completedFlag = new boolean[1];

                OcrServiceConnection ocrServiceConnection =
                        new OcrServiceConnection(0, data, lock, condition, statusResult, resultBuilder, completedFlag);

                // If bindService fails, the wait is skipped and the value returned below is the
                // initial false.
                if (context.bindService(intent, ocrServiceConnection, Context.BIND_AUTO_CREATE)) {
                    try {
                        lock.lock();

                        // Waits in two-second slices. A signal ends the wait, and a timed-out
                        // slice rechecks the done flag (statusResult, see OcrReplyHandler's
                        // constructor).
                        while (!statusResult[0]) {
                            if (condition.await(2L, TimeUnit.SECONDS)) {
                                break;
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        // do nothing.
                    }
                    finally {
                        lock.unlock();
                    }
                }

                try {
                    // Unbinds only after a connection callback has run; onServiceDisconnected
                    // clears this flag again.
                    if (ocrServiceConnection.connected) {
                        context.unbindService(ocrServiceConnection);
                    }
                }
                catch (Exception ex) {
                    // the service may already be unbound.
                }

                // completedFlag holds the status the service reported. A cleared preference at
                // this point is logged as OCR disabled by a crash, and the method then returns
                // false.
                if (Preferences.isRunImgProc(context)) {
                    return completedFlag[0];
                }

                CrashLogger.logException(new IllegalArgumentException("The OCR was disabled due to crash"), TAG, "OCR disabled", null);

            } finally {
                // Deletes the temporary payload whether the call succeeded, failed or threw.
                context.getContentResolver().delete(uri, null, null);
            }
        }
        else {
            status = recognizeInProcess(context, input, matrix, resultBuilder);
        }

        return status;
    }

    /**
     * Returns true only when warmup succeeded, the recognizer was available and operational, and a
     * non-null proto was merged into resultBuilder. Any exception during detection is logged and
     * gives false.
     */
    public static boolean recognizeInProcess(Context context,
                                             Bitmap input,
                                             Matrix matrix,
                                             ScreenInfoProto$RecognizedText.Builder resultBuilder)
    {
        boolean                 status  = true;
        SparseArray<TextBlock>  results = null;

        Frame frame = new Frame.Builder().setBitmap(input).build();
        ScreenInfoProto$RecognizedText text = null;

        // The new instance is not kept; the code below uses only OcrHelper's static members.
        new OcrHelper(context);

        // A null builder counts as failure.
        if ((!OcrHelper.waitForWarmup()) || (resultBuilder == null)) {
            status = false;
        }
        else {
            try {
                OcrHelper.stateLock.lock();

                OcrHelper.gpsTextRecognizer.isOperational();

                // check availability with the lock.
                if (OcrHelper.available && (OcrHelper.gpsTextRecognizer != null) && OcrHelper.gpsTextRecognizer.isOperational()) {
                    results = OcrHelper.gpsTextRecognizer.detect(frame);

                    // Converts the detected blocks to the proto, passing the matrix through.
                    text = RecognizedTextConverter.toProto(results, matrix);
                }
            }
            catch (Exception e) {
                CrashLogger.logException(e, "qv", "REC caught", null);
            }
            finally {
                OcrHelper.stateLock.unlock();
            }

            if (text != null) {
                // Merges into the builder, keeping anything it already held.
                resultBuilder.mergeFrom(text);
            }
            else {
                status = false;
            }
        }

        return status;
    }
}
