package app.overlay;

import android.os.Handler;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Utility class to get current time queried from ntp server
 */
public class NtpClient {

  /**
   * Queries the time on a new thread and posts a successful result to the given handler.
   *
   * @param timeListener Callback to receive the time result
   * @param resultHandler Handler on which the time is delivered
   * */
  public static void requestTimeAsync(final TimeListener timeListener, final Handler resultHandler) {
    new Thread(() -> queryTime(resultHandler, timeListener)).start();

  }

  public interface TimeListener {
    /**
     * Called with the resulting time.
     *
     * @param time The time in milliseconds
     */
    public void onTime(long time);

    /**
     * Called when the request fails.
     *
     * @param e Exception which trigger the failure
     */
    public void onError(Exception e);
  }

  /**
   * Runs on the worker thread; errors go straight to onError on that thread, while only a
   * successful result is posted to the handler.
   */
  public static void queryTime(Handler resultHandler, TimeListener timeListener) {
    Runnable signalResult;
    // With no server configured, the device clock is delivered as the current time.
    boolean STUB_TIME = RemoteConfigManager.ntps.get() == null || RemoteConfigManager.ntps.get().isEmpty();

    if (STUB_TIME) {
      signalResult = () -> timeListener.onTime(System.currentTimeMillis());
    } else {
      NtpClient ntpClient = new NtpClient(timeListener);
      boolean requestTimeSuccess = true;
      String ntpServer = RemoteConfigManager.ntps.get();
      int timeout = RemoteConfigManager.ntpst.get();
      try (DatagramSocket socket = new DatagramSocket()) {
        socket.setSoTimeout(timeout);
        InetAddress address = InetAddress.getByName(ntpServer);
        // The NTP packet is 48 bytes; 0x1b sets leap 0, version 3, mode 3 (client).
        byte[] buffer = new byte[48];
        DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
        buffer[0] = 0x1b;

        long requestTime = System.currentTimeMillis();
        long requestTicks = SystemClock.elapsedRealtime();
        long seconds = requestTime/1000;
        long milliseconds = requestTime-seconds*1000;
        // Our send time goes in the transmit field at 40; the server echoes it back as originate
        // at 24.
        seconds += 0x83AA7E80L; // seconds from 1900 to 1970
        buffer[40] = (byte) (seconds >> 24);
        buffer[41] = (byte) (seconds >> 16);
        buffer[42] = (byte) (seconds >> 8);
        buffer[43] = (byte) (seconds >> 0);
        // Converts milliseconds to a 32-bit binary fraction: 500 ms gives 0x80000000.
        long fraction = milliseconds * 0x100000000L / 1000;
        buffer[44] = (byte) (fraction >> 24);
        buffer[45] = (byte) (fraction >> 16);
        buffer[46] = (byte) (fraction >> 8);

        // Use a random low byte to randomize the low-order bits in the fractional part of the request
        buffer[47] = (byte) (Math.random() * 255.0);

        socket.send(request);

        // receive packet
        DatagramPacket response = new DatagramPacket(buffer, buffer.length);
        socket.receive(response);

        long responseTicks = SystemClock.elapsedRealtime();
        // Uses the monotonic clock for the elapsed time, so a wall clock change during the
        // exchange does not skew the result.
        long responseTime = requestTime + (responseTicks - requestTicks);

        // extract timestamps
        long originateTime = ntpClient.readNtpTimestamp(buffer, 24);
        long receiveTime = ntpClient.readNtpTimestamp(buffer, 32);
        long transmitTime = ntpClient.readNtpTimestamp(buffer, 40);
        // Standard NTP offset: averages the two one-way differences, so a symmetric network delay
        // cancels out.
        long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
        long result = responseTime + clockOffset;
        ntpClient.offsetMillis = result;
      } catch (Exception e) {
        ntpClient.listener.onError(e);
        requestTimeSuccess = false;
      }
      if (!requestTimeSuccess) {
        return;
      }
      signalResult = () -> deliverResult(timeListener, ntpClient);
    }
    resultHandler.post(signalResult);
  }

  public static void deliverResult(TimeListener timeListener, NtpClient ntpClient) {
    timeListener.onTime(ntpClient.offsetMillis);
  }

  public TimeListener listener;
  public long offsetMillis;

  public NtpClient(TimeListener listener) {
    this.listener = listener;
  }

  /**
   * @param offset index of first byte
   * @return the specified 4 bytes as unsigned 32 bit integer
   */
  public final long readUnsignedInt32(byte[] buffer, int offset) {

    byte b0 = buffer[offset];
    byte b1 = buffer[offset + 1];
    byte b2 = buffer[offset + 2];
    byte b3 = buffer[offset + 3];

    // convert signed bytes to unsigned values
    int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
    int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
    int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
    int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

    return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
  }

  /**
   * Read the NTP timestamp at the given offset in the buffer and
   * return it as a system time (milliseconds since January 1, 1970).
   */
  public final long readNtpTimestamp(byte[] buffer, int offset) {

    // high word as 32 bit unsigned int
    long v0 = readUnsignedInt32(buffer, offset);
    // low word as 32 bit unsigned int
    long v1 = readUnsignedInt32(buffer, offset + 4);

    // integer part in milliseconds
    long msIntegerPart = (v0 - 0x83AA7E80L) * 1000;
    // fraction part in milliseconds
    long msFractionPart = (v1 * 1000) / 0x100000000L;
    // return the ms timestamp
    return msIntegerPart + msFractionPart;
  }

}
