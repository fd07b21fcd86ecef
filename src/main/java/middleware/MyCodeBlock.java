/*
 * Copies a wavelet code-block's size, upper-left corner and subband, and keeps an h-by-w grid of
 * ints, all zero at start, filled cell by cell and returned whole by getData.
 */
package middleware;

import jj2000.j2k.wavelet.analysis.CBlkWTData;
import jj2000.j2k.wavelet.analysis.SubbandAn;

public class MyCodeBlock {

	private int                 w;
	private int                 h;
	private int                 sx;
	private int                 sy;
	private SubbandAn           sb;
	private int[][]           data;
		
	public MyCodeBlock(CBlkWTData dataCodeBlock){
		
		this.w  = dataCodeBlock.w;
		this.h  = dataCodeBlock.h;
		this.sx = dataCodeBlock.ulx;
		this.sy = dataCodeBlock.uly; 
		this.sb = dataCodeBlock.sb;
		// The grid is indexed row first, so setSignificanceValue needs row below h and col below
		// w, or it throws ArrayIndexOutOfBoundsException.
		this.data = new int[h][w];
	}
	
	public void setSignificanceValue(int value, int row, int col){
		this.data[row][col] = value; 
	}
	
	public int[][] getData(){
		return data;
	}

}
