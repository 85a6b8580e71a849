/*
 * Reads an MJPEG stream one JPEG frame at a time. readMjpegFrame marks the buffered stream and
 * scans for the JPEG start marker to measure the part header. It then rewinds, reads that header
 * and takes the frame length from its Content-Length, searching for the end marker when that value
 * cannot be parsed. It rewinds once more, skips the header and reads the frame into a reused
 * buffer. close only sets a flag, and the real close and the listener callback happen inside the
 * next readMjpegFrame call.
 */
package cz.beldeno.DoorbellViewer.Network;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream 
{
    private final String CONTENT_LENGTH = "Content-Length";
    private final static int HEADER_MAX_LENGTH = 100;
    /**
     * This size is used both for the BufferedInputStream buffer and as the mark limit, so reset
     * works only while no more than this many bytes have been read since the mark.
     */
    private final static int FRAME_MAX_LENGTH = 200000;
    private int mContentLength = -1;

    private OnClosedListener mListener;

    byte[] header = null;
    /**
     * This buffer is reused for every frame, and the returned stream wraps the whole array. The
     * next frame therefore overwrites the previous one, and bytes past the current content length
     * are left over from earlier frames.
     */
    byte[] frameData = null;

    protected final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    protected final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };

    int headerLen = -1;
    int headerLenPrev = -1;

    private boolean end = false;

    public MjpegInputStream(InputStream in, OnClosedListener listener) 
    {
    	super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    	mListener = listener;
    }

    /**
     * Reads byte by byte, at most FRAME_MAX_LENGTH bytes, and returns the number of bytes consumed
     * up to and including the sequence. It returns -1 if the sequence is not found or a read
     * fails. For example, with the bytes 0x41 0x42 0xFF 0xD8, a match ends at i=3 and the method
     * returns 4.
     */
    protected int getEndOfSeqeunce(DataInputStream in, byte[] sequence) 
    {
        int seqIndex = 0;
        byte c;
        int total = -1;

        for (int i = 0; i < FRAME_MAX_LENGTH; i++) 
        {
            try 
            {
                c = (byte) in.readUnsignedByte();

                if (c == sequence[seqIndex])
                {
                    seqIndex++;

                    if (seqIndex == sequence.length)
                    {
                        total = i + 1;
                        break;
                    }
                } 
                else
                {
                    seqIndex = 0;
                }
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                break;
            }
        }

        return total;
    }

    private int getEndOfSeqeunceSimplified(DataInputStream in, byte[] sequence) throws IOException 
    {
        int seqIndex = 0;
        byte c;

        // The estimate is whatever mContentLength already holds, which is the previous frame's
        // length. For example, 10000 skips 5000 bytes and then scans 10000 bytes for the marker,
        // up to offset 15000.
        int start = mContentLength/2;
        int end = mContentLength*3/2; // assume contentLength is off by 50%

        skipBytes(headerLen+start);

        for (int i = 0; i < end-start; i++) 
        {
            c = (byte) in.readUnsignedByte();
            
            if (c == sequence[seqIndex]) 
            {
                seqIndex++;
                if (seqIndex == sequence.length) return headerLen+start+i + 1;
            } 
            else
            {
                seqIndex = 0;
            }
        }
        return -1;
    }

    protected int getStartOfSequence(DataInputStream in, byte[] sequence)
    {
        int end = getEndOfSeqeunce(in, sequence);

        // The stream is left just after the marker, which is why callers reset. For example, an
        // end at 4 with a 2-byte marker means 2 header bytes precede the start marker.
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    /**
     * Properties treats each header line such as Content-Length: 5120 as a key/value pair split at
     * the colon. A missing key gives null, and Integer.parseInt then throws NumberFormatException,
     * which starts the marker search in the caller.
     */
    protected int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException 
    {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);

        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    public ByteArrayInputStream readMjpegFrame() throws IOException 
    {
        // The mark lets both the header scan and the length search rewind to the start of the
        // part.
        mark(FRAME_MAX_LENGTH);

        ByteArrayInputStream frame = null;

        int headerLen = getStartOfSequence(this, SOI_MARKER);

        // If no start marker is found within the limit, the method returns null, and it closes the
        // stream only when close was already requested.
        if (headerLen == -1)
        {
            if (end) 
            {
                super.close();
                mListener.onClose();
            }
        } 
        else
        {
            reset();

            // The header array is allocated again only when the header length changes between
            // frames.
            if (header == null || headerLen != headerLenPrev) 
            {
                header = new byte[headerLen];

                headerLenPrev = headerLen;
            }

            readFully(header);

            try 
            {
                mContentLength = parseContentLength(header);
            } 
            catch (NumberFormatException nfe) 
            {
                mContentLength = getEndOfSeqeunceSimplified(this,EOF_MARKER);

                if (mContentLength < 0) 
                {
                    reset();

                    // A full scan from the mark is the last fallback. Its count starts at the
                    // mark, so it includes the header bytes.
                    mContentLength = getEndOfSeqeunce(this,EOF_MARKER);
                }
            }
            catch (IllegalArgumentException iae) 
            {
                mContentLength = getEndOfSeqeunceSimplified(this,EOF_MARKER);
            
                if (mContentLength < 0) 
                {
                    reset();

                    mContentLength = getEndOfSeqeunce(this,EOF_MARKER);
                }
            }
            catch (IOException e) 
            {
                if (end) 
                {
                    super.close();
                    mListener.onClose();
                }

                return frame;
            }

            // Rewinds to the start of the part again, and the header is then skipped so that only
            // frame bytes are copied.
            reset();

            if (frameData == null)
            {
                frameData = new byte[FRAME_MAX_LENGTH];
            }

            // Grows the buffer for large frames. For example, a content length of 199950 plus 100
            // exceeds 200000, so a new 200050-byte array is used.
            if (mContentLength + HEADER_MAX_LENGTH > FRAME_MAX_LENGTH)
            {
                frameData = new byte[mContentLength + HEADER_MAX_LENGTH];
            }

            skipBytes(headerLen);

            readFully(frameData, 0, mContentLength);

            // A frame read after close was requested is dropped, and the stream is closed instead.
            if (!end) 
            {
                frame = new ByteArrayInputStream(frameData);
            } 
            else 
            {
                super.close();
                mListener.onClose();
            }
        }

        return frame;
    }

    /**
     * Marks the stream as ended. The underlying stream is closed and onClose() is called
     * on the next call to readMjpegFrame().
     */
    @Override
    public void close() 
    {
        end = true;
    }

    public void setOnClosedListener(OnClosedListener listener) 
    {
    	mListener = listener;
    }
    
    /**
     * onClose is called after the underlying stream is closed, on the thread that called
     * readMjpegFrame.
     */
    public interface OnClosedListener 
    {
        public void onClose();
    }
}
