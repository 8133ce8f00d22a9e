package com.miriza.airmate.airmate;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives UDP text datagrams on a port and pulls XGPS sentences out of them. Each parsed fix is
 * handed to the listener on the UI thread.
 */
public class AirMateForeFlightReceiver {
    private Context _ctx = null;
    private volatile boolean _isRunning = false;
    private int _port = 49002;
    private int _readOffset = 0 ;
    private int _sentenceOffset = 0 ;
    private Thread _thread = null;
    private LocationListener _locListener = null;
    private Location _currentLoc = new Location("ForeFlight_receiver");
    private volatile DatagramSocket _socket = null;

    public AirMateForeFlightReceiver(Context ctx, LocationListener locListener) {
        super();
        _ctx = ctx;
        _locListener = locListener;
    }

    /**
     * Returns false while already running, or for ports at or below 1024 or above 65535. The
     * socket is bound on the worker thread, so a bind failure only ends that thread and does not
     * show in this return value.
     */
    public boolean start(int port) {
        if (_isRunning || port <= 1024 || port > 65535)
            return false;

        _port = port;
        _isRunning = true;
        _thread = new Thread(new Runnable() {
            public void run() {
                int remDataBuffer = 0;
                _readOffset = 0;
                _sentenceOffset = 0;
                // Offsets and the location are reset on every run, because a previous run may have
                // stopped partway through the buffer.
                _currentLoc.reset();

                byte[] buffer = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    _socket = new DatagramSocket(_port);
                    while (!Thread.interrupted()) {
                        DatagramSocket socket = _socket;
                        if(socket == null || socket.isClosed())
                            break;

                        socket.receive(packet);
                        int packetDataRead = packet.getLength();
                        if (packetDataRead == 0)
                            continue;

                        // The string spans the unparsed tail left by earlier datagrams plus the
                        // new one. It runs from _sentenceOffset up to the end of the bytes just
                        // received, decoded with the default charset.
                        String packetStr = new String(buffer, _sentenceOffset, remDataBuffer + packetDataRead);
                        _readOffset += packetDataRead;

                        // headers: XGPS, XATT, XTRA
                        // We only process XGPS headers
                        // Message format: XGPS savvyAviation,longitude[deg],latitude[deg],alt[m],track[true deg],ground speed[m/s]<LF>
                        try {
                            parseForeFlight(packetStr);
                        } catch (NumberFormatException nfe) {
                            Log.d(getClass().getName(), "Corrupted XGPS sentence");
                        }

                        // Counts the bytes after the start of the last unconsumed sentence; they
                        // are carried into the next string.
                        remDataBuffer = Math.max(0, _readOffset - _sentenceOffset);

                        // We only want to keep the remaining data that was not parsed yet
                        if (_readOffset + 200 > 4096) {
                            System.arraycopy(buffer, _sentenceOffset, buffer, 0, _readOffset- _sentenceOffset);
                            _sentenceOffset = 0;
                            _readOffset = remDataBuffer;
                            if (_readOffset + 200 > 4096) {
                                // Nothing could be consumed, so the kept bytes are dropped
                                _readOffset = 0;
                                remDataBuffer = 0;
                            }
                        }

                        // The next datagram lands right after the kept bytes, and its maximum
                        // length shrinks to the free space.
                        packet.setData(buffer, _readOffset, 4096 - _readOffset);    // Tell it to continue reading from the buffer
                    }
                } catch (Exception ex) {
                    // Any exception ends the loop. This includes the one receive() throws when
                    // stop() closes the socket.
                    Log.e(getClass().getName(), ex.getMessage());
                }

                if(_socket != null && _socket.isBound())
                    _socket.close();

                _socket = null;
                _thread = null;
                _isRunning = false;
            }
        });

        _thread.start();

        return true;
    }

    public void stop() {
        if (!_isRunning || _thread == null) return;

        // Interrupting ends a worker that has not bound its socket yet; closing the socket unblocks
        // receive() on it. The join waits at most 500 ms, and the fields below are cleared whether
        // or not the thread has ended.
        _thread.interrupt();
        if (_socket != null && _socket.isBound())
            _socket.close();

        try {
            _thread.join(500);
        } catch (Exception ex) {
            ;
        }

        _socket = null;
        _thread = null;
        _isRunning = false;
    }

    /**
     * A sentence is taken only when another XATT, XTRA or XGPS header follows it, so the last
     * sentence waits for a later datagram. _sentenceOffset becomes that following header's buffer
     * position, which is its string index plus baseOffset.
     */
    private void parseForeFlight(String packet) {
        String[] sentenceHeaders = {"XATT", "XTRA", "XGPS"};
        int endOfHeaderIndex, endOfStringIndex;
        int beginOfXGPSIndex = packet.indexOf("XGPS");
        int baseOffset = _sentenceOffset;

        while (beginOfXGPSIndex != -1) {
            // An XGPS sentence is only processed once another sentence header follows it,
            // so that it is known to be complete

            // Find end of XGPS packet.
            endOfHeaderIndex = -1;
            endOfStringIndex = -1;
            for (String header : sentenceHeaders) {
                // The search starts past the current header's first character, so that header
                // cannot match itself.
                endOfStringIndex = packet.indexOf(header, beginOfXGPSIndex + 3);
                if (endOfStringIndex != -1 && (-1 == endOfHeaderIndex || endOfStringIndex < endOfHeaderIndex)) {
                    endOfHeaderIndex = endOfStringIndex;
                }
            }

            if (-1 == endOfHeaderIndex)
                break;      // no other packet follow it

            _sentenceOffset = baseOffset + endOfHeaderIndex;

            // Field 0 holds the header and source name. Only 6-field and 11-field sentences are
            // used.
            String[] xgpsData = packet.substring(beginOfXGPSIndex, endOfHeaderIndex).split(",");
            beginOfXGPSIndex =  packet.indexOf("XGPS", endOfHeaderIndex);

            if (xgpsData.length == 0) {
                Log.d(getClass().getName(), "Corrupted XGPS sentence");
                continue;
            }
            else if (xgpsData.length == 11) {
                // In the 11-field form each number is split at a comma instead of a decimal point,
                // so the fields are rejoined in pairs: "2","35" gives 2.35. A field that fails to
                // parse throws out of this method; the caller logs it and keeps receiving.
                _currentLoc.setLongitude(Double.parseDouble(xgpsData[1] + "." + xgpsData[2]));
                _currentLoc.setLatitude(Double.parseDouble(xgpsData[3] + "." + xgpsData[4]));
                _currentLoc.setAltitude(Double.parseDouble(xgpsData[5] + "." + xgpsData[6]));
                _currentLoc.setBearing(Float.parseFloat(xgpsData[7] + "." + xgpsData[8]));
                _currentLoc.setSpeed(Float.parseFloat(xgpsData[9] + "." + xgpsData[10]));
            } else if (xgpsData.length == 6) {
                // parseDouble and parseFloat ignore surrounding whitespace, so the trailing line
                // feed on the speed field is accepted.
                _currentLoc.setLongitude(Double.parseDouble(xgpsData[1]));
                _currentLoc.setLatitude(Double.parseDouble(xgpsData[2]));
                _currentLoc.setAltitude(Double.parseDouble(xgpsData[3]));
                _currentLoc.setBearing(Float.parseFloat(xgpsData[4]));
                _currentLoc.setSpeed(Float.parseFloat(xgpsData[5]));
            }
            else {
                Log.d(getClass().getName(), "Corrupted XGPS sentence");
                continue;
            }

            if (_locListener != null) {
                try {
                    final Location fix = new Location(_currentLoc);
                    ((AppCompatActivity)_ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locListener.onLocationChanged(fix);
                        }
                    });
                } catch (Exception ex) {
                    Log.w(getClass().getName(), ex.getMessage());
                }
            }
        }
    }

    public boolean isRunning() { return _isRunning; }
}
