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
        DataBlk dst = blk;
        if (dst.getDataType() != DataBlk.TYPE_INT)
            dst = new DataBlkInt(dst.ulx, dst.uly, dst.w, dst.h);
        int[] data = (int[]) dst.getData();
        int width = dst.w;
        int height = dst.h;
        dst.setData(null);
        getInternCompData(dst, c);
        if (data == null)
            data = new int[width * height];
        // When the internal rows are already packed, one bulk copy of width*height values is
        // enough.
        if ((dst.offset == 0) && (dst.scanw == width)) {
            System.arraycopy(dst.getData(), 0, data, 0, width * height);
        } else {
            // Copy row by row into a contiguous array
            for (int row = height - 1; row >= 0; row--) {
                System.arraycopy(dst.getData(), dst.offset + row * dst.scanw, data, row * width, width);
            }
        }
        dst.setData(data);
        dst.offset = 0;
        dst.scanw = dst.w;
        return dst;
    }

    /**
     * Fills all three colour planes with one PixelGrabber pass and hands back plane c. A later
     * request that lies inside the last grabbed area reuses the cached planes without grabbing
     * again.
     */
    public DataBlk getInternCompData(DataBlk blk, int c) {
        DataBlk dst = blk;

        // Blocks that are not int typed are redirected to one reused int block, so its data is
        // overwritten by the next call.
        if (dst.getDataType() != DataBlk.TYPE_INT) {
            if (this.intBlk == null)
                this.intBlk = new DataBlkInt(dst.ulx, dst.uly, dst.w, dst.h);
            else {
                this.intBlk.ulx = dst.ulx;
                this.intBlk.uly = dst.uly;
                this.intBlk.w = dst.w;
                this.intBlk.h = dst.h;
            }
            dst = this.intBlk;
        }

        // A new grab is needed when plane c is absent or the requested rectangle reaches outside
        // the cached one held in dbi.
        if ((this.barr[c] == null) || (this.dbi.ulx > dst.ulx) || (this.dbi.uly > dst.uly) || (this.dbi.ulx + this.dbi.w < dst.ulx + dst.w) || (this.dbi.uly + this.dbi.h < dst.uly + dst.h))
        {
            if ((this.barr[c] == null) || (this.barr[c].length < dst.w * dst.h))
                this.barr[c] = new int[dst.w * dst.h];
            dst.setData(this.barr[c]);

            // All three planes are sized here because one grab fills red, green and blue together,
            // whichever component was asked for.
            int second = (c + 1) % 3;
            if ((this.barr[second] == null) || (this.barr[second].length < dst.w * dst.h))
                this.barr[second] = new int[dst.w * dst.h];
            int third = (c + 2) % 3;
            if ((this.barr[third] == null) || (this.barr[third].length < dst.w * dst.h))
                this.barr[third] = new int[dst.w * dst.h];

            this.dbi.ulx = dst.ulx;
            this.dbi.uly = dst.uly;
            this.dbi.w = dst.w;
            this.dbi.h = dst.h;

            if (this.buf == null)
                this.buf = new int[dst.h * dst.w];
            int[] red = this.barr[0];
            int[] green = this.barr[1];
            int[] blue = this.barr[2];

            try {
                // The last argument true asks for default RGB pixels, so each int packs the
                // channels as 0xAARRGGBB and the shifts below pick R, G and B.
                this.pg = new PixelGrabber(this.img, dst.ulx, dst.uly, dst.w, dst.h, true);
                // Waits for the pixels, which an image from the Toolkit delivers on another thread
                this.pg.grabPixels();
                this.buf = (int[]) this.pg.getPixels();
                // The loop runs over the grabbed pixel array, whose length must not exceed the w*h
                // planes allocated above.
                for (int idx = 0; idx < this.buf.length; idx++) {
                    red[idx] = ((this.buf[idx] >> 16) & 0xFF) - this.DC_OFFSET;
                    green[idx] = ((this.buf[idx] >> 8) & 0xFF) - this.DC_OFFSET;
                    blue[idx] = (this.buf[idx] & 0xFF) - this.DC_OFFSET;
                }
            } catch (RuntimeException | InterruptedException e) {
                // Runtime failures and interruptions during the grab are passed to the JJ2000
                // handler instead of reaching the caller.
                JJ2KExceptionHandler.handleException(e);
            }
            this.barr[0] = red;
            this.barr[1] = green;
            this.barr[2] = blue;
            dst.setData(this.barr[c]);
            dst.offset = 0;
            dst.scanw = dst.w;
        } else {
            // Requested block lies within the previously grabbed one
            dst.setData(this.barr[c]);
            dst.offset = (dst.uly - this.dbi.uly) * this.dbi.w + (dst.ulx - this.dbi.ulx);
            dst.scanw = this.dbi.w;
        }
        dst.progressive = false;

        return dst;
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
