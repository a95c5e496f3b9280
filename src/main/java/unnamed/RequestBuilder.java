package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds framed binary requests: marker, header with this builder's sessionId, command body, then
 * a zero long. Each builder returns null on IOException or OutOfMemoryError.
 */
public final class RequestBuilder {
    private StreamWriter header;
    private short sessionId;

    public RequestBuilder(short sessionId) {
        this.sessionId = sessionId;
        header = new StreamWriter();
    }
    
    /**
     * Command 1. The body is six longs, count, flags, then payload pairs and payload2 ints. Each
     * list is prefixed with a short length, so neither array may be null.
     */
    public final byte[] buildBulkRequest(short type, long id, short objectType, long first, 
                                         long second, long arriveTime, long expireTime,
                                         long risk, long profit, short count, int flags,
                                         LongPair[] payload, int[] payload2) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, type, (short) 1, id, objectType);            
            dw.writeLong(first);
            dw.writeLong(second);
            dw.writeLong(arriveTime);
            dw.writeLong(expireTime);
            dw.writeLong(risk);
            dw.writeLong(profit);
            dw.writeShort(count);
            dw.writeInt(flags);
            dw.writeShort(payload.length);
            for (int i = 0; i < payload.length; i++) {
                dw.writeLong(payload[i].first);
                dw.writeLong(payload[i].second);
            }
            dw.writeShort(payload2.length);
            for (int i = 0; i < payload2.length; i++) {
                dw.writeInt(payload2[i]);
            }   
            // Every builder ends the frame with this zero long.
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is logged as an error with code 7. IOException only yields null.
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 7);
            error = true;
        }
        // On failure both streams are closed and output is nulled, so the caller gets null rather
        // than a partial frame.
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;        
    } 

    /**
     * Command 6. Body: versionInfo, two hashes, histories, slips as majorId/componentId pairs, slot
     * hashes, each list short-count prefixed. Every histories element must be an ActionRecord.
     */
    public final byte[] buildSyncRequest(short requestType, long aHash, short type, 
                                         int versionInfo, long aIndexHash, long aBetHash, 
                                         Vector histories,
                                         Navigator[] aBettingSlips,
                                         Slot[] aGameSlots) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, (short) 6, aHash, type);
            dw.writeInt(versionInfo);
            dw.writeLong(aIndexHash);            
            dw.writeLong(aBetHash);            
            dw.writeShort(histories.size());
            ActionRecord hist = null;    
            for (int i = 0; i < histories.size(); i++) {
                hist = (ActionRecord) histories.elementAt(i);
                dw.writeLong(hist.id);
                dw.writeShort(hist.level);
                dw.writeFlag(hist.hidden);
                // A history with null items is sent with a count of 0.
                int count = (hist.items != null ? hist.items.length : 0);
                dw.writeShort(count);
                for (int j = 0; j < count; j++) {
                    dw.writeShort(hist.items[j].count);
                    dw.writeShort(hist.items[j].flags);
                    dw.writeLong(hist.items[j].componentId);
                    dw.writeBytes(hist.items[j].payload);
                }
            }
            dw.writeShort(aBettingSlips.length);
            for (int i = 0; i < aBettingSlips.length; i++) {
                dw.writeLong(aBettingSlips[i].majorId);
                dw.writeLong(aBettingSlips[i].componentId);
            }
            dw.writeShort(aGameSlots.length);
            for (int i = 0; i < aGameSlots.length; i++) {
                dw.writeInt(aGameSlots[i].hash);
            } 
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError here is logged with code 8.
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 8);
            error = true;
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;        
    }
    
    /**
     * Command 2. The header hash is always 0, and value goes out as a short-length string after
     * the two hashes.
     */
    public final byte[] buildStringRequest(short requestType, short type, 
                                           long aIndexHash, long aBetHash, String value) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, (short) 2, 0L, type);            
            dw.writeLong(aIndexHash);
            dw.writeLong(aBetHash);
            dw.writeShortString(value);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError here is logged with code 6.
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 6);
            error = true;
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;        
    }

    /**
     * Writes the marker long, then the header. The caller's type fills the aSessionId argument,
     * followed by this builder's sessionId.
     */
    private DataWriter newWriter(ByteArrayOutputStream output, short type, short command,             
                                 long aHash, short aSessionId) throws IOException {
        DataWriter dw = null;
        dw = new DataWriter(output);
        StreamWriter.writeNoneLong(dw);
        StreamWriter.writeFrameHeader(dw, type, command, aHash, aSessionId, sessionId);
        return dw;        
    }
    
    /**
     * Header-only request for any command. OutOfMemoryError is logged with the command number in
     * the message and code 11.
     */
    private byte[] buildTypedRequest(short requestType, long aHash, short type, 
                                     short command) {        
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, command, aHash, type);                        
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            Logger.getInstance().logEntry((byte) 1, (short) 1000,
                                          "request type: " + command, 11);
            error = true;            
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;
    }

    public final byte[] buildEmptyRequest(short requestType, long aHash,  
                                          short type) {
        // Command 5 carries no body.
        return buildTypedRequest(requestType, aHash, type, (short) 5); 
    }

    /**
     * Command 8. name is a short-length string followed by bytes. Here IOException is logged with
     * code 9 and OutOfMemoryError is not.
     */
    public final byte[] buildNamedDataRequest(short requestType, long aHash,  
                                              short type, String name, byte[] bytes) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, (short) 8, aHash, type);
            dw.writeShortString(name);
            dw.writeBytes(bytes);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 9);
        } catch (OutOfMemoryError e) {
            error = true;
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;    
    }

    /**
     * Command 4. Writes count, then count pairs of id and short-length bytes. ids and values must
     * hold at least count entries.
     */
    public final byte[] buildArrayRequest(short requestType, long aHash,  
                                          short type, short count,
                                          short[] ids, byte[][] values) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, (short) 4, aHash, type);
            dw.writeShort(count);
            for (int i = 0; i < count; i++) {
                dw.writeShort(ids[i]);
                dw.writeShortBytes(values[i]);
            }
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
            // IOException is logged with code 9 and OutOfMemoryError is not.
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 9);
        } catch (OutOfMemoryError e) {
            error = true;
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;    
    }

    /**
     * Command 7 with bytes as the whole body. OutOfMemoryError is logged with code 10.
     */
    public final byte[] buildDataRequest(short requestType, long aHash,  
                                         short type, byte[] bytes) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, (short) 7, aHash, type);
            dw.writeBytes(bytes);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 10);
            error = true;            
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;
        
    }

    /**
     * Command 10 with one long as the body. Its OutOfMemoryError log code 10 is shared with
     * buildDataRequest.
     */
    public final byte[] buildLongRequest(short requestType, long aHash,  
                                         short type, long value) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestType, (short) 10, aHash, type);
            dw.writeLong(value);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 10);
            error = true;            
        }
        if (error) {
            if (dw != null) {
                try {
                    dw.close();
                } catch (IOException e2) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e2) {
                }
                output = null;
            }            
        }
        if (output != null)
            return output.toByteArray();
        else
            return null;
    }
}
