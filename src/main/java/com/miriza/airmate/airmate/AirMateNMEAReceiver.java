package com.miriza.airmate.airmate;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Reads NMEA text from UDP datagrams and reports positions to a LocationListener on the UI thread.
 * ctx must be an AppCompatActivity; otherwise the cast fails and is only logged.
 */
public class AirMateNMEAReceiver
{
    private Context _ctx = null;
    private volatile boolean _isRunning = false;
    private int _port = 49002;

    private int _readOffset = 0;
    private int _sentenceOffset = 0;

    private Thread _thread = null;
    private LocationListener _locListener = null;
    private Location _currentLoc = new Location("nmea_receiver");

    private volatile DatagramSocket _socket = null;

    public AirMateNMEAReceiver(Context ctx, LocationListener locListener)
    {
        _ctx = ctx;
        _locListener = locListener;
    }

    /**
     * Returns false when already running or when the port is outside 1025-65535.
     */
    public boolean start(int port)
    {
        // disallow starting if already running or if port is outside limits
        if(!_isRunning && port>1024 && port<=65535)
        {
            _port = port;
            _isRunning = true;
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _readOffset =  0;
                    _sentenceOffset = 0;
                    _currentLoc.reset();

                    int bufferSize = 4096;
                    byte[] buffer = new byte[bufferSize];
                    DatagramPacket dgram = new DatagramPacket(buffer, bufferSize);

                    // xtra is the byte count of an unfinished sentence kept from earlier packets.
                    // The next string starts that many bytes before the new data to rejoin it.
                    int xtra = 0;

                    try {
                        // The loop ends on interrupt, or when stop() closes the socket and receive
                        // throws.
                        while(!Thread.interrupted()) {
                            if(_socket==null || _socket.isClosed()) {
                                _socket = new DatagramSocket(_port);
                                // stop() may have come before the socket existed
                                if(Thread.currentThread().isInterrupted()) break;
                            }

                            _socket.receive(dgram);
                            int len = dgram.getLength();
                            if(len==0) continue;

                            String inStr = new String(buffer, _readOffset-xtra, xtra+len);
                            _readOffset += len;

                            // parse data
                            parseNMEA(inStr);

                            // _sentenceOffset has advanced past every complete sentence, so the
                            // bytes beyond it are the unfinished tail.
                            xtra = Math.max(0, _readOffset-_sentenceOffset);
                            _sentenceOffset = _readOffset - xtra;
                            // if the unparsed remainder is small, move it to the start of the buffer
                            boolean bufferBig = xtra>=200;
                            if(!bufferBig) {
                                System.arraycopy(buffer, _sentenceOffset, buffer, 0, xtra);
                                _sentenceOffset = 0;
                                _readOffset = xtra;
                            } else if(_readOffset >= bufferSize) {
                                // buffer is full without a complete sentence: drop the remainder
                                _sentenceOffset = 0;
                                _readOffset = 0;
                                xtra = 0;
                            }

                            // The next receive writes after the kept bytes, into the space left
                            // before the buffer end.
                            dgram.setData(buffer, _readOffset, bufferSize - _readOffset);
                        }
                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), e.getMessage());
                    }

                    // This cleanup runs whether the loop ended by interrupt or by exception.
                    if(_socket != null && _socket.isBound()) {
                        _socket.close();
                    }

                    _socket = null;
                    _thread = null;
                    _isRunning = false;
                }
            });

            _thread.start();

            return(true);
        }

        return(false);
    }

    public void stop()
    {
        if(_isRunning && _thread!=null)
        {
            // Interrupting ends a thread that has not opened its socket yet; closing the socket
            // unblocks receive in the thread. State is then cleared after at most 1 s, whether or
            // not the thread has finished.
            _thread.interrupt();
            if(_socket!=null && _socket.isBound()) {
                _socket.close();
            }

            try {
                _thread.join(1000); // wait up to 1 second
            } catch (Exception ex) {
                // do nothing
            }

            _socket = null;
            _thread = null;
            _isRunning = false;
        }
    }

    private void parseNMEA(String data)
    {
        String[] nmeaSentences = data.split("\\n"); // NMEA sentences are \r\n delimited

        for (String nmeaSentence: nmeaSentences)
        {
            // log
            Log.i(this.getClass().getName(), nmeaSentence);

            // split using the comma delimiter
            String[] nmeaWords = nmeaSentence.trim().split(",");
            if(nmeaWords.length==0) continue;

            boolean validSentence;

            // does it end with a checksum?
            String checksum = nmeaWords[nmeaWords.length-1];
            if(checksum.matches("^.*\\*..$")) { // does the last word end with "*" followed by any two characters?
                validSentence = true;
                // The +1 counts the '\n' removed by split.
                _sentenceOffset += nmeaSentence.length()+1; // accumulate the length of each complete sentence
            } else {
                // everything else is rejected
                validSentence = false;
            }

            // Every sentence that passes the checksum test notifies the listener, including types
            // other than GGA and RMC, which leave the position unchanged. The same _currentLoc
            // instance is passed each time.
            if(validSentence)
            {
                // parse out particular NMEA sentences...
                if (nmeaWords[0].equalsIgnoreCase("$GPGGA")) {
                    parseGGA(nmeaWords);
                } else if (nmeaWords[0].equalsIgnoreCase("$GPRMC")) {
                    parseRMC(nmeaWords);
                }

                // if there is a listener, notify that we have a valid nmea pos
                if(_locListener!=null)
                {
                    // notify main UI thread of this new location
                    try {
                        ((AppCompatActivity)_ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _locListener.onLocationChanged(_currentLoc);
                            }
                        });
                    } catch (Exception ex) {
                        Log.w(this.getClass().getName(), ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * GGA fields: 2/3 latitude and N/S, 4/5 longitude and E/W, 9 altitude. On a parse error the
     * fields already set are kept.
     */
    private void parseGGA(String[] nmeaWords)
    {
        try {
            _currentLoc.setLatitude(convertLatitude(nmeaWords[2], nmeaWords[3]));
            _currentLoc.setLongitude(convertLongitude(nmeaWords[4], nmeaWords[5]));
            _currentLoc.setAltitude( Double.parseDouble(nmeaWords[9]) );
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.getMessage());
        }
    }

    /**
     * RMC fields: 3/4 latitude, 5/6 longitude, 7 speed, 8 bearing. The speed comes in knots and is
     * stored in m/s; the others are stored as parsed.
     */
    private void parseRMC(String[] nmeaWords)
    {
        try {
            _currentLoc.setLatitude(convertLatitude(nmeaWords[3], nmeaWords[4]));
            _currentLoc.setLongitude(convertLongitude(nmeaWords[5], nmeaWords[6]));
            _currentLoc.setSpeed( Float.parseFloat(nmeaWords[7]) * 0.514444f );
            _currentLoc.setBearing( Float.parseFloat(nmeaWords[8]) );
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
        }
    }

    public boolean isRunning() { return(_isRunning); }

    // convert recv'd latitude in form ddmm.mmmm to double
    private double convertLatitude(String latitudeStr, String hemisphereStr)
    {
        // Example: "4807.038" gives 48 + 7.038/60 = 48.1173. Input shorter than two characters
        // throws, and the caller catches it.
        double from_min = Double.parseDouble(latitudeStr.substring(2)) / 60.0;
        double ddd = Double.parseDouble(latitudeStr.substring(0, 2));
        double retLat = ddd + from_min;

        // Any other hemisphere letter leaves the value positive.
        if(hemisphereStr.equalsIgnoreCase("S")) {	// make negative for southern hemisphere
            retLat = -retLat;
        }

        return(retLat);
    }

    // convert recv'd longitude in form dddmm.mmmm to double
    private double convertLongitude(String longitudeStr, String hemisphereStr)
    {
        // Example: "01131.000" gives 11 + 31/60 = 11.5167.
        double from_min = Double.parseDouble(longitudeStr.substring(3)) / 60.0;
        double ddd = Double.parseDouble(longitudeStr.substring(0, 3));
        double retLong = ddd + from_min;

        if(hemisphereStr.equalsIgnoreCase("W")) {	// make negative for western hemisphere
            retLong = -retLong;
        }

        return(retLong);
    }
}
