package jj2000.j2k.entropy.encoder;

import jj2000.j2k.StringSpec;
import jj2000.j2k.entropy.CBlkSizeSpec;
import jj2000.j2k.entropy.PrecinctSizeSpec;
import jj2000.j2k.quantization.quantizer.CBlkQuantDataSrcEnc;

/**
 * The standard JJ2000 entropy coder, created by middleware.MyEntropyCoder on the indexing path,
 * whose coded code-blocks the caller reads back after the encode.
 */
public class MyStdEntropyCoder extends StdEntropyCoder {

	/**
	 * Takes the same specifications as StdEntropyCoder and hands them on unchanged, so it codes
	 * exactly as the standard coder does.
	 */
	public MyStdEntropyCoder(CBlkQuantDataSrcEnc src, CBlkSizeSpec cblks, PrecinctSizeSpec pss,
			StringSpec bms, StringSpec mqrs, StringSpec rts, StringSpec css, StringSpec sss,
			StringSpec lcs, StringSpec tts) {
		super(src, cblks, pss, bms, mqrs, rts, css, sss, lcs, tts);
	}
}
