/*
 * Encodes generated gradient images with MyEncoder into a temporary folder and checks the results.
 * Lossless output must decode exactly with the JJ2000 decoder, and a lossy rate must give a
 * smaller file with close pixels. Indexing must keep wavelet and coded code-block sources without
 * changing the written bytes. The test also checks that -Alayers sets the layer count in the COD
 * marker and that malformed -Alayers values are refused. encode stores its encoder in last so that
 * tests can read those sources after the run.
 */
package middleware;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.analysis.CBlkWTData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyEncoderTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The encoder of the last encode */
	MyEncoder last;

	/** An image of smooth gradients with some detail, each pixel 0xRRGGBB. */
	static BufferedImage image(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | ((x ^ y) & 0xFF));
		return img;
	}

	File encode(BufferedImage img, String name, String indexing, String... options) throws IOException {
		File out = new File(dir.getRoot(), name);
		MyEncoder encoder = new MyEncoder(Jp2Write.parameters(out.getPath(), options), img, indexing);
		encoder.run();
		// Kept so that the calling test can inspect this encoder's code-block sources after the
		// run.
		last = encoder;
		return out;
	}

	/** Decodes a JP2 file of n pixels with the JJ2000 decoder and gives them as 0xFFRRGGBB. */
	int[] decode(File jp2, int n) throws IOException {
		File ppm = new File(jp2.getPath() + ".ppm");
		ParameterList pl = new ParameterList(Jp2Write.defaults(Decoder.getAllParameters()));
		pl.put("i", jp2.getPath());
		pl.put("o", ppm.getPath());
		new Decoder(pl).run();
		byte[] data = Files.readAllBytes(ppm.toPath());
		int[] rgb = new int[n];
		// The pixels are the last n * 3 bytes of the PPM, one byte per sample, so p skips the
		// header whatever its length.
		for (int i = 0, p = data.length - n * 3; i < n; i++, p += 3)
			rgb[i] = 0xFF << 24 | (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF);
		return rgb;
	}

	@Test
	public void losslessDefaultRateDecodesExactlyAndLossyIsSmallerAndClose() throws IOException {
		BufferedImage img = image(100, 60);
		int[] pixels = img.getRGB(0, 0, 100, 60, null, 0, 100);
		// With indexing off and -lossless on, decoding must give back every pixel unchanged.
		File lossless = encode(img, "lossless.jp2", "false", "-lossless", "on");
		assertArrayEquals(pixels, decode(lossless, pixels.length));

		File lossy = encode(img, "lossy.jp2", "false", "-rate", "1");
		assertTrue(lossy.length() < lossless.length());
		int[] decoded = decode(lossy, pixels.length);
		for (int i = 0; i < pixels.length; i++)
			for (int shift = 0; shift < 24; shift += 8)
				assertEquals(pixels[i] >> shift & 0xFF, decoded[i] >> shift & 0xFF, 24);
	}

	@Test
	public void indexingKeepsCodeBlocksAndWritesTheSameFile() throws IOException {
		BufferedImage img = image(80, 40);
		File plain = encode(img, "plain.jp2", "false", "-rate", "2");
		// With indexing off, neither code-block source is kept.
		assertNull(last.getWaveletData());
		assertNull(last.getCodedCoefficients());

		// Upper-case TRUE still turns indexing on, since the calls below need non-null sources,
		// and the file must match the plain one byte for byte.
		File indexed = encode(img, "indexed.jp2", "TRUE", "-rate", "2");
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(indexed.toPath()));
		// Both sources are set to the first tile before any code-blocks are pulled.
		last.getWaveletData().setTile(0, 0);
		last.getCodedCoefficients().setTile(0, 0);
		CBlkWTData oblong = null;
		for (int c = 0; c < 3; c++) {
			assertNotNull(last.getCodedCoefficients().getNextCodeBlock(c, null));
			// This drains every wavelet code-block of the component and keeps the last non-square
			// one, so row and column order can be told apart.
			for (CBlkWTData cblk; (cblk = last.getWaveletData().getNextCodeBlock(c, null)) != null;)
				if (cblk.w != cblk.h)
					oblong = cblk;
		}

		// MyCodeBlock over a real wavelet code-block: h rows of w columns
		MyCodeBlock block = new MyCodeBlock(oblong);
		assertEquals(oblong.h, block.getData().length);
		assertEquals(oblong.w, block.getData()[0].length);
		// Writing to the last row and column would show a swap of w and h.
		block.setSignificanceValue(7, oblong.h - 1, oblong.w - 1);
		assertEquals(7, block.getData()[oblong.h - 1][oblong.w - 1]);
	}

	@Test
	public void alayersGivesTheLayersAskedFor() throws IOException {
		byte[] jp2 = Files.readAllBytes(encode(image(256, 256), "layers.jp2", "true",
				"-rate", "2", "-Alayers", "0.5 +2 1").toPath());
		// Scans for the first COD marker, 0xFF 0x52.
		int cod = 0;
		while (!(jp2[cod] == (byte) 0xFF && jp2[cod + 1] == 0x52))
			cod++;
		// COD: marker, length (2), Scod, progression order, then the number of layers (2)
		assertEquals(5, (jp2[cod + 6] & 0xFF) << 8 | (jp2[cod + 7] & 0xFF));
	}

	@Test
	public void malformedAlayersIsRefused() {
		// Each case pairs an -Alayers value with text its error message must contain.
		for (String[] bad : new String[][] { { "+2", "without previous rate" }, { "sl 1", "must be used alone" } }) {
			try {
				MyPostCompRateAllocator.createInstance(null, Jp2Write.parameters("x.jp2", "-Alayers", bad[0]), 2, null, null);
				fail("accepted -Alayers " + bad[0]);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(bad[1]));
			}
		}
	}
}
