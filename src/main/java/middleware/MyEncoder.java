package middleware;

import java.awt.Image;
import java.io.IOException;

import jj2000.j2k.codestream.writer.FileCodestreamWriter;
import jj2000.j2k.codestream.writer.HeaderEncoder;
import jj2000.j2k.encoder.EncoderSpecs;
import jj2000.j2k.entropy.encoder.CodedCBlkDataSrcEnc;
import jj2000.j2k.entropy.encoder.EntropyCoder;
import jj2000.j2k.entropy.encoder.PostCompRateAllocator;
import jj2000.j2k.fileformat.writer.FileFormatWriter;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.Tiler;
import jj2000.j2k.image.forwcomptransf.ForwCompTransf;
import jj2000.j2k.quantization.quantizer.Quantizer;
import jj2000.j2k.roi.encoder.ROIScaler;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.analysis.CBlkWTDataSrc;
import jj2000.j2k.wavelet.analysis.ForwardWT;

/***
 * This class is an encoder. It create all the parts to encode a picture.
 * The aim of this class is to be able to recuperate the wavelet coeffient and codestream data
 */
public class MyEncoder implements Runnable{
	
	private Image					img;
	private ParameterList			pl;
	private CBlkWTDataSrc 			waveletData;
	private	 CodedCBlkDataSrcEnc	codedCoef;
	private	 boolean				activateIndexing;
	
	/**
	 * <p> Constructor of the MyEncoder class</p>
	 * 
	 * @param parameterList		list that include all the parameter for the different encoding step
	 * @param image				java.awt.Image that must be encoded
	 * @param active			"true" to keep the wavelet and coded data for indexing
	 */
	public MyEncoder(ParameterList parameterList, Image image, String active){
		
		this.img = image;
		this.pl  = parameterList;
		// Only the exact text "true", in any case, turns indexing on; null or any other text
		// leaves it off.
		this.activateIndexing = Boolean.parseBoolean(active);
		System.out.println("activateIndexing="+activateIndexing);
	
	}

	/**
	 * <p> Method that give back an object that contain all booked data of wavelet coefficient</p> 
	 * @return			object that contain the wavelet coefficient booked, or null if indexing is not active
	 */
	public CBlkWTDataSrc getWaveletData (){
		return waveletData;
	}
	
	/**
	 * 
	 * @return			object that contain the entropy encoded data booked, or null if indexing is not active
	 */
	public CodedCBlkDataSrcEnc getCodedCoefficients(){
		return codedCoef;
	}

	/**
	 * Do all the encoding step
	 */
	public void run() {
		ForwCompTransf 		forwCompTransf 	= null;
		ForwardWT      	 	forwardWT 		= null;
		Quantizer 			quantizer 		= null;
		ROIScaler 			roiScaler 		= null;
		EntropyCoder		entropyCoder 	= null;
		FileCodestreamWriter 	cWriter 	= null;
		PostCompRateAllocator 	pcRateAllocator = null;
		HeaderEncoder 		headerEncoder	= null;
		int 					c;
		String 					outfn;
		float 					l_rate;
		
	    int						totnumbytes;  
	    
	    boolean[]				isSigned;
	    
	    // Get output file and rate parameters
	    outfn  = pl.getParameter("o");
	    l_rate = pl.getFloatParameter("rate");
	    // A rate of -1 (the default) means no limit: nothing is discarded
	    if (l_rate == -1) l_rate = Float.MAX_VALUE;
		System.out.println(""+outfn+" "+l_rate);
	
		//instantiate the reader
		ImgReaderMTLB	 reader 	= new ImgReaderMTLB(this.img);
		//initialisation of is Signed of each components
		isSigned = new boolean[reader.getNumComps()];
		for (c=0;c<reader.getNumComps();c++)
			isSigned[c] = false;
		System.out.println("Reader instantiated");
		
		// Instantiate Tiler and set tiling parameters
		Tiler tiler = new Tiler(reader, 0, 0, 0, 0, 0, 0);
		System.out.println("Tiler instantiated");
		
		// Instantiate the encoder specifications
		EncoderSpecs encSpec = new EncoderSpecs(tiler.getNumTiles(),reader.getNumComps(),reader,pl.getDefaultParameterList()); 
		System.out.println("Encoder Specifications instantiated");
		
		// Instantiate forward component transformer.
		try {
			forwCompTransf = new ForwCompTransf(tiler, encSpec);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		System.out.println("Forward Component Transform instantiated");
		
		//Instantiate conter to convert from float to int
		ImgDataConverter converter = new ImgDataConverter(forwCompTransf);
		System.out.println("Converter instantiated");
		
		// Instantiate forward wavelet transformer
		try {
			forwardWT = ForwardWT.createInstance(converter, pl, encSpec);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		System.out.println("DWT instantiated");
		
		// Create an instace of the quantizer and initialize it
		try {
			if (activateIndexing)
				quantizer = MyQuantizer.createInstance(forwardWT,encSpec);
			else
				quantizer = Quantizer.createInstance(forwardWT,encSpec);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		System.out.println("Quantizer instantiated");
		
		// This must run after MyQuantizer.createInstance, since the static field read here is only
		// set by that call.
		if (activateIndexing)
			waveletData = MyQuantizer.getSourceWaveletCoefficient();
		
		// Instantiate roi scaler
		try {
			roiScaler = ROIScaler.createInstance(quantizer, pl, encSpec);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		System.out.println("ROI Scaler instantiated");
		
		// Instantiate entropy coder
		
		try {
			if (activateIndexing)
				entropyCoder = MyEntropyCoder.createInstance(roiScaler, pl, encSpec.cblks,encSpec.pss, encSpec.bms,encSpec.mqrs, encSpec.rts, encSpec.css,encSpec.sss, encSpec.lcs, encSpec.tts);
			else
				entropyCoder = EntropyCoder.createInstance(roiScaler, pl, encSpec.cblks,encSpec.pss, encSpec.bms,encSpec.mqrs, encSpec.rts, encSpec.css,encSpec.sss, encSpec.lcs, encSpec.tts);					
		} catch (IllegalArgumentException e) {
			throw e;
		}
		System.out.println("Entropy coder instantiated");
		
		// Instantiate codestream writer
		try {
			// Integer.MAX_VALUE as the byte limit means the codestream length is not capped here;
			// the rate parameter controls the size instead.
			cWriter =	new FileCodestreamWriter(outfn, Integer.MAX_VALUE);
		} catch (IOException e) {
			throw new Error("Error while opening the codestream file", e);
		}
		System.out.println("Codestream Writer instantiated");
		
		// Instantiate rate allocator
		try {
			if (activateIndexing)
				pcRateAllocator = MyPostCompRateAllocator.createInstance(entropyCoder,pl, l_rate, cWriter, encSpec);
			else
				pcRateAllocator = PostCompRateAllocator.createInstance(entropyCoder,pl, l_rate, cWriter, encSpec);
		} catch (IllegalArgumentException e) {
			throw e;
		}
		System.out.println("Post Component Rate Allocator instantiated");
		
		// Read right after createInstance, because the kept source is a static field that any
		// later call would replace.
		if (activateIndexing)
			codedCoef = MyPostCompRateAllocator.getCodedCoefficients();
		
		// Instantiate header encoder
		headerEncoder = new HeaderEncoder(reader,isSigned,forwardWT,tiler,encSpec,roiScaler,pcRateAllocator,pl);
		pcRateAllocator.setHeaderEncoder(headerEncoder);	  
		System.out.println("Header encoder instantiated");
		
		// The main header is encoded once so the allocator can take its size into account during
		// initialize. It is then reset and encoded again before being written, because the
		// allocation can change header contents.
		try {
			// Encode header
			headerEncoder.encodeMainHeader();
		    
			// Perform allocation
			pcRateAllocator.initialize();
		    
			// Re-Encode header
			headerEncoder.reset();
			headerEncoder.encodeMainHeader();
		    
			// Write header to bit-stream
			cWriter.commitBitstreamHeader(headerEncoder);
		    
			// Write bit-stream to disk rate allocation is performed here
			pcRateAllocator.runAndWrite();
		    
			// Close stream
			cWriter.close();
		    
		  } catch (IOException e) {
			    throw new Error("Error while writing the codestream", e);
			}
		  
		  // Write the JP2 file format boxes to disk
		totnumbytes = cWriter.getLength();
		try {
			// Get image parameters
			c=reader.getNumComps();
			int[] bpc = new int[c];
			for (int i =0;i<c;i++)
				bpc[i]=reader.getNomRangeBits(i);
			
			FileFormatWriter ffw= new FileFormatWriter(outfn,reader.getImgHeight(),reader.getImgWidth(),c,bpc,totnumbytes);
			
			// Write the JP2 boxes to the file and get the number of bytes
			// written
			totnumbytes += ffw.writeFileFormat();
			
		} catch (IOException e) {
			throw new Error("Error while writing JP2 file format");
		}
	}
	
}
