package middleware;

import jj2000.j2k.encoder.EncoderSpecs;
import jj2000.j2k.quantization.quantizer.Quantizer;
import jj2000.j2k.quantization.quantizer.StdQuantizer;
import jj2000.j2k.wavelet.analysis.CBlkWTDataSrc;

/**
 * Quantizer factory that keeps a reference to the wavelet transformed
 * data source given to the quantizer.
 *
 */
public abstract class MyQuantizer extends Quantizer {
	
	/**
	 * Static, so it holds only the source from the most recent createInstance call, shared
	 * process-wide.
	 */
	private static CBlkWTDataSrc srcCopy;

	public MyQuantizer(CBlkWTDataSrc im) {
		super(im);
	}
	
	/***
	 * method that give the CBlkWTDataSrc of the image, after wavelet transform 
	 * @return	the source given to the last createInstance call
	 */
static CBlkWTDataSrc getSourceWaveletCoefficient(){
	return srcCopy;
}
	
    /**
     * Keeps the wavelet source and builds the standard StdQuantizer, so the quantized output is
     * unchanged.
     */
    public static Quantizer createInstance (CBlkWTDataSrc src, EncoderSpecs encSpecs) {
    	
    	srcCopy = src;

        return new StdQuantizer(src,encSpecs);
    }

}
