package middleware;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

import jj2000.j2k.ModuleSpec;
import jj2000.j2k.codestream.writer.CodestreamWriter;
import jj2000.j2k.encoder.EncoderSpecs;
import jj2000.j2k.entropy.ProgressionSpec;
import jj2000.j2k.entropy.encoder.CodedCBlkDataSrcEnc;
import jj2000.j2k.entropy.encoder.EBCOTRateAllocator;
import jj2000.j2k.entropy.encoder.LayersInfo;
import jj2000.j2k.entropy.encoder.PostCompRateAllocator;
import jj2000.j2k.util.ParameterList;

/***
 * This class is an abstract class to get the CodedCBlkDataSrcEnc object given to the post rate allocator.
 * That object holds the entropy coded code-block data of every precinct on every resolution-level, component per component.
 */


public abstract class MyPostCompRateAllocator extends PostCompRateAllocator{
	
	/**
	 * Static, so the value is shared by every encoder in the process. Concurrent encodes would
	 * overwrite each other's copy.
	 */
	private static CodedCBlkDataSrcEnc srcCopy;
	

	public MyPostCompRateAllocator(CodedCBlkDataSrcEnc imgsrc, int nl, CodestreamWriter ralloc,EncoderSpecs specs) {
		super(imgsrc, nl, ralloc, specs);
	}
	
	
	/**
	 * method that keeps the source of coded code-blocks and returns an EBCOTRateAllocator for it
	 * @return	the rate allocator
	 */
	public static PostCompRateAllocator createInstance(CodedCBlkDataSrcEnc src,
			ParameterList l, float rate, CodestreamWriter out, 
			EncoderSpecs encSpec) {
		
		// Stored before argument checks, so the source is kept even when parsing then fails.
		MyPostCompRateAllocator.srcCopy=src;
		
		l.checkList('A',ParameterList.toNameArray(PostCompRateAllocator.getParameterInfo()));
		
		// Parse the Alayers string
		LayersInfo lyrs=parseAlayers(l.getParameter("Alayers"),rate);
		
		// Set progression type
		int nt = encSpec.nTiles;
		int nc = encSpec.nComp;
		int nl = lyrs.getTotNumLayers();
		// A tile-component spec with the total layer count from Alayers replaces any
		// progression spec already in encSpec.
		encSpec.pocs = new ProgressionSpec(nt,nc,nl,encSpec.dls,ModuleSpec.SPEC_TYPE_TILE_COMP,l);
		
		// Return a EBCOTRateAllocator
		return new EBCOTRateAllocator(src,lyrs,out,encSpec,l);
	}
	
	
	
	/**
	 * method that return the object that contain the data of all code-block of every precinct of every resolution-level of every component
	 * @return	the source given to the last createInstance call
	 */
	static CodedCBlkDataSrcEnc getCodedCoefficients(){
		return srcCopy;
	}
	
	/**
	 * Parses the "Alayers" option. This option has the form "{rate[+L]}",
	 * where rate is a floating point number and L is an integer. A single
	 * word (such as "sl") is also accepted if used alone.
	 *
	 */
	private static LayersInfo parseAlayers(String s, float totRate) {
  LayersInfo lyrs=new LayersInfo(totRate);
  // Parse the line with a StreamTokenizer. No need to give
  // particular attention to '+', 'sl', as they are delimited by the
  // space separator anyway.
  StreamTokenizer stk=
    new StreamTokenizer(new StringReader(s));
  stk.eolIsSignificant(false);
  float nxtRate=0;
  int nxtLastLayIdx=0;
  boolean addingRate=false,addingLayer=false;
  try {
    // Parse the Alayers option
    
    stk.nextToken();
    while (stk.ttype!=StreamTokenizer.TT_EOF) {
      switch (stk.ttype) {
      // A word token must be the only token; anything after it is rejected.
      case StreamTokenizer.TT_WORD:
        // Only valid if used on it's own
        stk.nextToken();
        if (stk.ttype!=StreamTokenizer.TT_EOF) {
          throw new IllegalArgumentException
            ("'sl' "+"argument of '-Alayers' option must be used alone.");
        }
        break;
      // A number ends a pending "+L" as the layer count for the stored rate, or else starts a new
      // rate. A previous rate with no "+L" is first added with 0 layers.
      case StreamTokenizer.TT_NUMBER:
        // must be a quality layer rate.
        if (addingLayer) {
          // Add the previous (Rate,Layer) pair
          try {
            lyrs.addOptPoint(nxtRate,(int)stk.nval);
            addingLayer=false;
            addingRate=false;
          } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException
              ("Error in 'Alayers' option: "+e.getMessage());
          }
        } else {
          if (addingRate) {
            // Add a null last layer.
            try {
              lyrs.addOptPoint(nxtRate,0);
            } catch (IllegalArgumentException e) {
              throw new IllegalArgumentException
                ("Error in 'Alayers' option: "+e.getMessage());
            }
          }
          nxtRate=(float)stk.nval;
          addingRate=true;
        }
        break;
      // '+' is only accepted straight after a rate and only once per rate.
      case '+': // Layer parameter follows
        if (!addingRate || addingLayer) {
          throw new IllegalArgumentException("Layer parameter without "+
                                             "previous rate parameter in "+
                                             "'Alayers' option");
        }
        addingLayer=true;
        break;
      default:
        throw new IllegalArgumentException("Error parsing 'Alayers' option");
      }
      // Get a new token to continue loop
      stk.nextToken();
    }
  } catch (IOException e) {
    // Should never happen here
    throw new Error("An IOException has ocurred where it should never"+
                    " occur");
  }

  // Was there a pending in the parsing process?
  if (addingLayer) {
    throw new IllegalArgumentException("Error parsing 'Alayers' option");
  } else if (addingRate) {
    // Add last  point, that was pending
    try {
      lyrs.addOptPoint(nxtRate,0);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Error in 'Alayers' option: "+
                                         e.getMessage());
    }
  }

  return lyrs;
}

}
