package middleware;

import jj2000.j2k.StringSpec;
import jj2000.j2k.entropy.CBlkSizeSpec;
import jj2000.j2k.entropy.PrecinctSizeSpec;
import jj2000.j2k.entropy.encoder.EntropyCoder;
import jj2000.j2k.entropy.encoder.MyStdEntropyCoder;
import jj2000.j2k.quantization.quantizer.CBlkQuantDataSrcEnc;
import jj2000.j2k.util.ParameterList;

/**
 * Entropy coder factory that creates a MyStdEntropyCoder instead of the
 * standard JJ2000 entropy coder, so that the entropy coded code-blocks
 * can be kept.
 *
 */
public abstract class MyEntropyCoder extends EntropyCoder{

	/**
	 * Constructor of MyEntropyCoder that belong to the inheritance of EntropyCoder
	 * @param src	source of quantized code-blocks
	 */
	public MyEntropyCoder(CBlkQuantDataSrcEnc src){
		super(src);
	}
	
	/**
	 * method to get a MyStdEntropyCoder object
	 * @return	the entropy coder
	 */
	public static EntropyCoder createInstance(CBlkQuantDataSrcEnc src, ParameterList l,
                                          CBlkSizeSpec cblks,
                                          PrecinctSizeSpec prss,
                                          StringSpec bms,
                                          StringSpec mqrs,
                                          StringSpec rts,
                                          StringSpec css,
                                          StringSpec sss,
                                          StringSpec lcss,
                                          StringSpec tts) {
		// Options starting with 'C' are checked against the standard entropy coder's parameter
		// names, so the same command-line options apply. The returned MyStdEntropyCoder takes the
		// same specs as the standard coder.
		l.checkList('C',ParameterList.toNameArray(EntropyCoder.getParameterInfo()));
		return new MyStdEntropyCoder(src,cblks,prss,bms,mqrs,rts,css,sss,lcss,tts);
	}
	
}
