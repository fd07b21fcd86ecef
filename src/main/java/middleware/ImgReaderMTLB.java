package middleware;

import java.awt.Image;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;

import jj2000.j2k.JJ2KExceptionHandler;
import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.input.ImgReader;

/**
 * This class creates a blockImageDataSource which take as input a java Image
 * It's just a reader which give data to JJ2000 part of the code
 *
 */

public class ImgReaderMTLB extends ImgReader {
	
    /**
     * Subtracted from every 8-bit sample so the unsigned 0..255 range becomes -128..127, e.g. a
     * red value of 200 becomes 72.
     */
    private int DC_OFFSET = 128;
    private Image img;
    private int rangeBits;
    private int[][] barr = new int[3][];
    private DataBlkInt intBlk;
    private DataBlkInt dbi = new DataBlkInt();
    private int [] buf;
    private PixelGrabber pg;
    
    /**
     * The image size comes from an ImageIcon, which waits for the image to load, so w and h are
     * valid before any block is read. Three components are always reported.
     */
    public ImgReaderMTLB(Image img) {
        this.img = img;
        this.rangeBits = 8;
        ImageIcon icon = new ImageIcon(img);
        this.w = icon.getIconWidth();
        this.h = icon.getIconHeight();
        this.nc = 3;
    }

    public boolean isOrigSigned(int c) {
        return false;
    }

    /**
     * Returns the component data in a contiguous int array with offset 0 and scanw equal to the
     * block width. A block that is not of type int is replaced by a new DataBlkInt, so callers
     * must use the returned block.
     */
    public DataBlk getCompData(DataBlk blk, int c) {
        Object dst = blk;
        if (((DataBlk) dst).getDataType() != 3)
            dst = new DataBlkInt(((DataBlk) dst).ulx, ((DataBlk) dst).uly, ((DataBlk) dst).w, ((DataBlk) dst).h);
        int[] data = (int[]) ((int[]) ((DataBlk) dst).getData());
        int uly = ((DataBlk) dst).uly;
        int uly2 = ((DataBlk) dst).uly;
        int width = ((DataBlk) dst).w;
        int height = ((DataBlk) dst).h;
        ((DataBlk) dst).setData(null);
        getInternCompData((DataBlk) dst, c);
        if (data == null)
            data = new int[width * height];
        // When the internal rows are already packed, one bulk copy of width*height values is
        // enough.
        if ((((DataBlk) dst).offset == 0) && (((DataBlk) dst).scanw == width)) {
            System.arraycopy(((DataBlk) dst).getData(), 0, data, 0, width * height);
        } else {
            // Copy row by row into a contiguous array
            for (int row = height - 1; row >= 0; row--) {
                System.arraycopy(((DataBlk) dst).getData(), ((DataBlk) dst).offset + row * ((DataBlk) dst).scanw, data, row * width, width);
            }
        }
        ((DataBlk) dst).setData(data);
        ((DataBlk) dst).offset = 0;
        ((DataBlk) dst).scanw = ((DataBlk) dst).w;
        return (DataBlk) dst;
    }

    /**
     * Fills all three colour planes with one PixelGrabber pass and hands back plane c. A later
     * request that lies inside the last grabbed area reuses the cached planes without grabbing
     * again.
     */
    public DataBlk getInternCompData(DataBlk blk, int c) {
        Object dst = blk;

        // Blocks that are not int typed are redirected to one reused int block, so its data is
        // overwritten by the next call.
        if (((DataBlk) dst).getDataType() != 3) {
            if (this.intBlk == null)
                this.intBlk = new DataBlkInt(((DataBlk) dst).ulx, ((DataBlk) dst).uly, ((DataBlk) dst).w, ((DataBlk) dst).h);
            else {
                this.intBlk.ulx = ((DataBlk) dst).ulx;
                this.intBlk.uly = ((DataBlk) dst).uly;
                this.intBlk.w = ((DataBlk) dst).w;
                this.intBlk.h = ((DataBlk) dst).h;
            }
            dst = this.intBlk;
        }

        int i = c;

        // A new grab is needed when plane c is absent or the requested rectangle reaches outside
        // the cached one held in dbi.
        if ((this.barr[i] == null) || (this.dbi.ulx > ((DataBlk) dst).ulx) || (this.dbi.uly > ((DataBlk) dst).uly) || (this.dbi.ulx + this.dbi.w < ((DataBlk) dst).ulx + ((DataBlk) dst).w) || (this.dbi.uly + this.dbi.h < ((DataBlk) dst).uly + ((DataBlk) dst).h))
        {
            if ((this.barr[i] == null) || (this.barr[i].length < ((DataBlk) dst).w * ((DataBlk) dst).h))
                this.barr[i] = new int[((DataBlk) dst).w * ((DataBlk) dst).h];
            ((DataBlk) dst).setData(this.barr[i]);

            // All three planes are sized here because one grab fills red, green and blue together,
            // whichever component was asked for.
            int second = (i + 1) % 3;
            if ((this.barr[second] == null) || (this.barr[second].length < ((DataBlk) dst).w * ((DataBlk) dst).h))
                this.barr[second] = new int[((DataBlk) dst).w * ((DataBlk) dst).h];
            int third = (i + 2) % 3;
            if ((this.barr[third] == null) || (this.barr[third].length < ((DataBlk) dst).w * ((DataBlk) dst).h))
                this.barr[third] = new int[((DataBlk) dst).w * ((DataBlk) dst).h];

            this.dbi.ulx = ((DataBlk) dst).ulx;
            this.dbi.uly = ((DataBlk) dst).uly;
            this.dbi.w = ((DataBlk) dst).w;
            this.dbi.h = ((DataBlk) dst).h;

            if (this.buf == null)
                this.buf = new int[((DataBlk) dst).h * ((DataBlk) dst).w];
            int[] red = this.barr[0];
            int[] green = this.barr[1];
            int[] blue = this.barr[2];

            try {
                // The last argument true asks for default RGB pixels, so each int packs the
                // channels as 0xAARRGGBB and the shifts below pick R, G and B.
                this.pg = new PixelGrabber(this.img, ((DataBlk) dst).ulx, ((DataBlk) dst).uly, ((DataBlk) dst).w, ((DataBlk) dst).h, true);
                // Waits for the pixels, which an image from the Toolkit delivers on another thread
                this.pg.grabPixels();
                this.buf = ((int[]) (int[]) this.pg.getPixels());
                // The loop runs over the grabbed pixel array, whose length must not exceed the w*h
                // planes allocated above.
                for (int idx = 0; idx < this.buf.length; idx++) {
                    red[idx] = ((byte) (this.buf[idx] >> 16) & 0xFF) - this.DC_OFFSET;
                    green[idx] = ((byte) (this.buf[idx] >> 8) & 0xFF) - this.DC_OFFSET;
                    blue[idx] = ((byte) this.buf[idx] & 0xFF) - this.DC_OFFSET;
                }
            } catch (RuntimeException | InterruptedException e) {
                // Runtime failures and interruptions during the grab are passed to the JJ2000
                // handler instead of reaching the caller.
                JJ2KExceptionHandler.handleException(e);
            }
            this.barr[0] = red;
            this.barr[1] = green;
            this.barr[2] = blue;
            ((DataBlk) dst).setData(this.barr[i]);
            ((DataBlk) dst).offset = 0;
            ((DataBlk) dst).scanw = ((DataBlk) dst).w;
        } else {
            // Requested block lies within the previously grabbed one
            ((DataBlk) dst).setData(this.barr[i]);
            ((DataBlk) dst).offset = (((DataBlk) dst).uly - this.dbi.uly) * this.dbi.w + (((DataBlk) dst).ulx - this.dbi.ulx);
            ((DataBlk) dst).scanw = this.dbi.w;
        }
        ((DataBlk) dst).progressive = false;

        return (DataBlk) dst;
    }

    /**
     * Zero fractional bits: samples are plain integers.
     */
    public int getFixedPoint(int c) {
        return 0;
    }

    /**
     * Always 8 bits per component, matching the byte channels taken from the image.
     */
    public int getNomRangeBits(int c) {
        return this.rangeBits;
    }

    public void close() {
        this.img = null;
    }
}
