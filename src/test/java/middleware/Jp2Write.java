package middleware;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.entropy.encoder.CBlkRateDistStats;
import jj2000.j2k.entropy.encoder.CodedCBlkDataSrcEnc;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.analysis.CBlkWTDataSrc;

/**
 * Example caller: encodes an image file into a JP2 file with MyEncoder, as a host program does.
 * Usage: Jp2Write <image file> <output .jp2> <indexing: true|false> [JJ2000 encoder options...]
 */
public class Jp2Write {

	/** A list of every option of a JJ2000 getAllParameters() table at its default. */
	static ParameterList defaults(String[][] allParameters) {
		ParameterList defaults = new ParameterList();
		// Index 0 is the option name and index 3 its default. Rows with a null default are
		// skipped, so those options stay unset.
		for (String[] option : allParameters)
			if (option[3] != null)
				defaults.put(option[0], option[3]);
		return defaults;
	}

	/**
	 * Builds the parameter list the way MyEncoder expects it: the given options, and "o", over a
	 * list of every encoder option at its default.
	 */
	static ParameterList parameters(String output, String... options) {
		ParameterList given = new ParameterList(defaults(Encoder.getAllParameters()));
		given.parseArgs(options);
		given.put("o", output);
		// The returned list is empty and falls back to given, which falls back to the defaults, so
		// lookups go through both layers.
		return new ParameterList(given);
	}

	public static void main(String[] args) throws IOException {
		BufferedImage image = ImageIO.read(new File(args[0]));
		// The first three arguments are the image, output and indexing flag; the rest are encoder
		// options. Fewer than three make the length negative and the allocation throws.
		String[] options = new String[args.length - 3];
		System.arraycopy(args, 3, options, 0, options.length);
		MyEncoder encoder = new MyEncoder(parameters(args[1], options), image, args[2]);
		encoder.run();
		CBlkWTDataSrc wavelet = encoder.getWaveletData();
		CodedCBlkDataSrcEnc coded = encoder.getCodedCoefficients();
		// Without indexing there are no kept code-blocks to report.
		if (wavelet == null)
			return;
		// Only the first tile is counted.
		wavelet.setTile(0, 0);
		coded.setTile(0, 0);
		for (int c = 0; c < wavelet.getNumComps(); c++) {
			int blocks = 0, codedBlocks = 0, bytes = 0;
			while (wavelet.getNextCodeBlock(c, null) != null)
				blocks++;
			for (CBlkRateDistStats cblk; (cblk = coded.getNextCodeBlock(c, null)) != null; codedBlocks++)
				bytes += cblk.nTotTrunc > 0 ? cblk.truncRates[cblk.nTotTrunc - 1] : 0;
			System.out.println("component " + c + ": " + blocks + " wavelet code-blocks, "
					+ codedBlocks + " coded code-blocks, " + bytes + " coded bytes");
		}
	}
}
