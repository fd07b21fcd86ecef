/*
 * Checks that ImgReaderMTLB turns an RGB image into three components whose samples are each
 * channel value less 128. It covers whole-image blocks, inner blocks, an indexed palette image and
 * an image built by the AWT toolkit.
 */
package middleware;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jj2000.j2k.image.DataBlk;
import jj2000.j2k.image.DataBlkInt;

import org.junit.Test;

public class ImgReaderMTLBTest {

	/** Every sample of the block of component c, as its channel of img less 128. */
	static void assertBlock(BufferedImage img, DataBlk blk, int c) {
		// Samples are read at offset + y * scanw + x, so this also checks the start and stride of
		// inner blocks.
		int[] data = (int[]) blk.getData();
		// The shift 16 - 8 * c picks red for c = 0, green for c = 1 and blue for c = 2.
		for (int y = 0; y < blk.h; y++)
			for (int x = 0; x < blk.w; x++)
				assertEquals("component " + c + " at " + x + "," + y,
						(img.getRGB(blk.ulx + x, blk.uly + y) >> (16 - 8 * c) & 0xFF) - 128,
						data[blk.offset + y * blk.scanw + x]);
	}

	@Test
	public void givesEachChannelLess128ForWholeAndInnerBlocks() {
		BufferedImage img = MyEncoderTest.image(6, 4);
		ImgReaderMTLB reader = new ImgReaderMTLB(img);
		assertEquals(3, reader.getNumComps());
		assertBlock(img, reader.getCompData(new DataBlkInt(0, 0, 6, 4), 0), 0);
		assertBlock(img, reader.getCompData(new DataBlkInt(0, 0, 6, 4), 1), 1);
		// This reads an inner 3x2 block at (2,1) through getInternCompData, for blue.
		assertBlock(img, reader.getInternCompData(new DataBlkInt(2, 1, 3, 2), 2), 2);
		// A fresh reader is used so that an inner block is read before any whole block.
		assertBlock(img, new ImgReaderMTLB(img).getCompData(new DataBlkInt(1, 1, 3, 2), 0), 0);
	}

	@Test
	public void readsAnImageWithAPaletteAndAnImageFromTheToolkit() throws IOException {
		BufferedImage img = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_INDEXED);
		img.getGraphics().drawImage(MyEncoderTest.image(6, 4), 0, 0, null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// Expected values come from the indexed image itself, so the palette's colours are
		// compared rather than the source gradient.
		for (Image image : new Image[] { img, Toolkit.getDefaultToolkit().createImage(png.toByteArray()) }) {
			ImgReaderMTLB reader = new ImgReaderMTLB(image);
			for (int c = 0; c < 3; c++)
				assertBlock(img, reader.getCompData(new DataBlkInt(0, 0, 6, 4), c), c);
		}
	}
}
