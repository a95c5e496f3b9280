/*
 * Every public builder creates a fresh ByteArrayOutputStream, starts it through newWriter with its
 * own command number, writes the command body, and ends with the zero-long terminator. An
 * IOException or OutOfMemoryError sets an error flag, after which the writer and stream are closed
 * and null is returned instead of bytes. Most builders log an OutOfMemoryError to the shared
 * Logger at level 1, module 1000, with a code per builder, and leave an IOException unlogged; the
 * named-data and array builders do the reverse, logging the IOException with code 9. Other
 * exceptions, such as from null arrays or bad casts, are not caught and leave the method.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds framed binary requests: marker, header with this builder's protocolVersion, command
 * body, then a zero long. Each builder returns null on IOException or OutOfMemoryError.
 */
public final class RequestBuilder {
    private StreamWriter header;
    /**
     * Set once in the constructor and written into every frame header this builder produces.
     */
    private short protocolVersion;

    public RequestBuilder(short protocolVersion) {
        this.protocolVersion = protocolVersion;
        header = new StreamWriter();
    }
    
    /**
     * Command 1. The body is six longs, pagesAmount, cacheSize, then the pages' id pairs and the
     * resource hashes. Each list is prefixed with a short length, so neither array may be null.
     */
    public final byte[] buildBulkRequest(short requestId, long appKey, short type, long appId, 
                                         long pageId, long currentAppId, long currentPageId,
                                         long dataVersion, long layoutVersion, short pagesAmount,
                                         int cacheSize, LongPair[] pages, int[] resources) {
        // Set by either catch; it decides whether the streams are closed and null is returned.
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            // Command 1 is fixed here; the header fields come from the parameters.
            dw = newWriter(output, requestId, (short) 1, appKey, type);            
            dw.writeLong(appId);
            dw.writeLong(pageId);
            dw.writeLong(currentAppId);
            dw.writeLong(currentPageId);
            dw.writeLong(dataVersion);
            dw.writeLong(layoutVersion);
            dw.writeShort(pagesAmount);
            dw.writeInt(cacheSize);
            // The count goes ahead of the entries so the reader knows how many id pairs follow; a
            // null pages array throws NullPointerException, which neither catch handles.
            dw.writeShort(pages.length);
            for (int i = 0; i < pages.length; i++) {
                dw.writeLong(pages[i].first);
                dw.writeLong(pages[i].second);
            }
            dw.writeShort(resources.length);
            for (int i = 0; i < resources.length; i++) {
                dw.writeInt(resources[i]);
            }   
            // The terminating zero long closes the body; every builder ends this way.
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 7);
            error = true;
        }
        // Closing a ByteArrayOutputStream has no effect; nulling output is what makes the method
        // return null.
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
        // toByteArray returns a new array holding everything written, marker through terminator.
        if (output != null)
            return output.toByteArray();
        else
            return null;        
    } 

    /**
     * Command 6. Body: cacheSize, pageId, appId, actions, pages as majorId/componentId pairs,
     * resource hashes, each list short-count prefixed. Every actions element must be an
     * ActionRecord.
     */
    public final byte[] buildSyncRequest(short requestId, long appKey, short type, 
                                         int cacheSize, long pageId, long appId, 
                                         Vector actions,
                                         Navigator[] pages,
                                         Slot[] resources) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            // Command 6 uses the same header layout as every other builder.
            dw = newWriter(output, requestId, (short) 6, appKey, type);
            dw.writeInt(cacheSize);
            dw.writeLong(pageId);            
            dw.writeLong(appId);            
            dw.writeShort(actions.size());
            ActionRecord action = null;    
            for (int i = 0; i < actions.size(); i++) {
                // An element that is not an ActionRecord throws ClassCastException, which is not
                // caught and leaves the method.
                action = (ActionRecord) actions.elementAt(i);
                dw.writeLong(action.id);
                dw.writeShort(action.level);
                dw.writeFlag(action.hidden);
                // An action with null items is sent with a count of 0.
                int count = (action.items != null ? action.items.length : 0);
                dw.writeShort(count);
                for (int j = 0; j < count; j++) {
                    // Each item is written as count, flags, componentId and payload, in that
                    // order.
                    dw.writeShort(action.items[j].count);
                    dw.writeShort(action.items[j].flags);
                    dw.writeLong(action.items[j].componentId);
                    dw.writeBytes(action.items[j].payload);
                }
            }
            // Pages and resources follow the actions, each prefixed by its length as a short.
            dw.writeShort(pages.length);
            for (int i = 0; i < pages.length; i++) {
                dw.writeLong(pages[i].majorId);
                dw.writeLong(pages[i].componentId);
            }
            dw.writeShort(resources.length);
            for (int i = 0; i < resources.length; i++) {
                dw.writeInt(resources[i].hash);
            } 
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            // Code 8 marks an out-of-memory failure in this builder.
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
     * Command 2. The header's appKey is always 0, and value goes out as a short-length string after
     * clientKey and downloadId.
     */
    public final byte[] buildStringRequest(short requestId, short type, 
                                           long clientKey, long downloadId, String value) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            // The header carries appKey 0 and command 2 whatever the caller has.
            dw = newWriter(output, requestId, (short) 2, 0L, type);            
            dw.writeLong(clientKey);
            dw.writeLong(downloadId);
            dw.writeShortString(value);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            // Code 6 marks an out-of-memory failure in this builder.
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
     * Writes the marker long, then the header, which ends with this builder's protocolVersion.
     */
    private DataWriter newWriter(ByteArrayOutputStream output, short requestId, short command,             
                                 long appKey, short type) throws IOException {
        // The marker must come before the header, so callers get a writer already positioned at
        // the start of the body.
        DataWriter dw = new DataWriter(output);
        StreamWriter.writeNoneLong(dw);
        StreamWriter.writeFrameHeader(dw, requestId, command, appKey, type, protocolVersion);
        return dw;        
    }
    
    /**
     * Builds a header-only request for any command: marker, header and terminator with no body.
     * The out-of-memory log entry names the command, so a failure for command 5 logs "request
     * type: 5" with code 11.
     */
    private byte[] buildTypedRequest(short requestId, long appKey, short type, 
                                     short command) {        
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestId, command, appKey, type);                        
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

    public final byte[] buildEmptyRequest(short requestId, long appKey,  
                                          short type) {
        // Command 5 with an empty body.
        return buildTypedRequest(requestId, appKey, type, (short) 5); 
    }

    /**
     * Command 8: a short-length name string followed by the raw bytes.
     */
    public final byte[] buildNamedDataRequest(short requestId, long appKey,  
                                              short type, String name, byte[] bytes) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestId, (short) 8, appKey, type);
            dw.writeShortString(name);
            dw.writeBytes(bytes);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
            // Here an IOException is logged with code 9 and memory exhaustion is not.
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
     * Command 4: the caller's count is written, then count pairs of id and short-prefixed value.
     * With count 2 the body is 2, ids[0], values[0], ids[1], values[1]. Arrays shorter than count
     * throw ArrayIndexOutOfBoundsException, which is not caught; a count of 0 or less writes no
     * pairs.
     */
    public final byte[] buildArrayRequest(short requestId, long appKey,  
                                          short type, short count,
                                          short[] ids, byte[][] values) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            dw = newWriter(output, requestId, (short) 4, appKey, type);
            dw.writeShort(count);
            for (int i = 0; i < count; i++) {
                dw.writeShort(ids[i]);
                dw.writeShortBytes(values[i]);
            }
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
            // Shares code 9 with buildNamedDataRequest, so the log entry alone does not show which
            // of the two failed.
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

    public final byte[] buildDataRequest(short requestId, long appKey,  
                                         short type, byte[] bytes) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            // Command 7: the body is just the bytes.
            dw = newWriter(output, requestId, (short) 7, appKey, type);
            dw.writeBytes(bytes);
            StreamWriter.writeZeroLong(dw);
        } catch (IOException e) {
            error = true;
        } catch (OutOfMemoryError e) {
            // Code 10, which buildLongRequest also uses for the same failure.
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

    public final byte[] buildLongRequest(short requestId, long appKey,  
                                         short type, long value) {
        boolean error = false;
        ByteArrayOutputStream output = null;
        DataWriter dw = null;
        try {
            output = new ByteArrayOutputStream();
            // Command 10: the body is a single long value.
            dw = newWriter(output, requestId, (short) 10, appKey, type);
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
