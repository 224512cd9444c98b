/*
 * Gives native code Android's image decoding and glyph rendering through public fields that it
 * reads after each call. To load an image, size aImageFileData with fillImageFileData, fill it,
 * then call loadImage, which leaves ARGB pixels and their size in the iImage fields. drawText
 * renders one character into a 64x64 bitmap and copies it into aTextData, with the iText fields
 * describing the result. computeSampleSize picks a BitmapFactory downscale factor from bounds
 * already read into the options.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class JNIGraphUtils
{
	public Paint oFont = new Paint( );
	public Bitmap fontImage = null; 
	public Canvas fontCanvas = null;
	
	public byte[] aImageFileData = null;
	
	public int iImageWidth = 0;
	public int iImageHeight = 0;
	public int iImagePitch = 0;
	public int iImageAlpha = 0;
	public int[] aImageData = null;
		
	public int iTextWidth = 0;
	public int iTextHeight = 0;
	public int iTextPitch = 0;
	public int iTextAlpha = 0;
	public int[] aTextData = null;
	
	JNIGraphUtils()
	{
		// The glyph bitmap is fixed at 64x64, so aTextData holds exactly 64*64 = 4096 pixels and
		// larger glyphs are clipped.
		this.fontImage = Bitmap.createBitmap( 64, 64, Bitmap.Config.ARGB_8888 );
		this.fontCanvas = new Canvas( this.fontImage );
		this.fontImage.eraseColor( 0x00000000 );
		this.aTextData = new int[ 4096 ];
		this.oFont.setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.NORMAL ) );
		this.oFont.setAntiAlias( true );
	}
	
	public void fillImageFileData( int dataLength )
	{
		this.aImageFileData = new byte[dataLength];
	}

	
	public int loadImage( )
	{
		Bitmap jImage = null;
		// The file bytes are dropped whether or not decoding succeeds, so each load needs a fresh
		// fillImageFileData.
		jImage = BitmapFactory.decodeByteArray( this.aImageFileData , 0, this.aImageFileData.length );
		this.aImageFileData = null;
		if ( jImage != null )
		{
			this.iImageWidth = jImage.getWidth( );
			this.iImageHeight = jImage.getHeight( );
			// Pitch is in bytes at four per pixel, e.g. width 100 gives 400.
			this.iImagePitch = this.iImageWidth << 2;
			this.iImageAlpha = jImage.hasAlpha( ) ? 1 : 0;
			this.aImageData = new int[this.iImageWidth * this.iImageHeight];
			jImage.getPixels( this.aImageData , 0 , this.iImageWidth , 0 , 0 , this.iImageWidth , this.iImageHeight );
			jImage.recycle( );
			return 0;
		}
		return -1;
	
	}

	public void releaseImageData( )
	{
		this.aImageFileData = null;
		this.aImageData = null;
	}
	
	
	public int getTextWidth( String text, int fontSize )
	{
		
		this.oFont.setTextSize( fontSize );
		this.oFont.getTextBounds( text , 0 , text.length( ) , this.mTextRect );
		if ( this.mTextRect.width( ) < 0 )
			return 0;
	
		return this.mTextRect.width();
	}
	
	public void drawText(  char charName, int fontSize )
	{
		String text = String.format( "%c", charName );
		this.oFont.setTextSize( fontSize );
		this.fontImage.eraseColor( 0x00000000 );
		this.oFont.getTextBounds( text , 0 , 1 , this.mTextRect );
		this.oFont.setColor( 0xFFFFFFFF );
		this.iTextWidth = this.mTextRect.right;
		// Height is ascent plus descent plus the glyph's extent below the baseline; the baseline
		// sits at -ascent so the ascent starts at row 0.
		this.iTextHeight = (int) ( -this.oFont.ascent( ) + this.oFont.descent( ) + this.mTextRect.bottom );
		

		this.fontCanvas.drawText(	text, 
									0, 
									-this.oFont.ascent( ), 
									this.oFont );


		// Rows are copied with a stride of 64 and clipped to 64x64; only the iTextWidth by
		// iTextHeight corner is fresh, since other entries keep what earlier calls left.
		if( this.iTextWidth > 0 )
			this.fontImage.getPixels( this.aTextData, 0, this.fontImage.getWidth( ), 0, 0, Math.min( this.iTextWidth , this.fontImage.getWidth( ) ), Math.min( this.iTextHeight , this.fontImage.getHeight( ) ) );
			
		this.iTextPitch = this.fontImage.getWidth( ) << 2;
	}
	
	
	private Rect mTextRect = new Rect( );
	
	public static int computeSampleSize( BitmapFactory.Options options , int minSideLength, int maxNumOfPixels )
	{

	    int initialSize = computeInitialSampleSize( options, minSideLength, maxNumOfPixels );

	    int roundedSize;
	    // Small factors round up to a power of two and larger ones up to a multiple of eight, e.g.
	    // 3 gives 4, 6 gives 8, 17 gives 24.
	    if ( initialSize <= 8 )
	    {
	    	roundedSize = 1;
            while ( roundedSize < initialSize )
            { 
    	        roundedSize <<= 1;
            }
	    }
	    else
	    {
	    	roundedSize = ( initialSize + 7 ) / 8 * 8;
	    }
	    

	    return roundedSize;
	}
	
	private static int computeInitialSampleSize( BitmapFactory.Options options , int minSideLength, int maxNumOfPixels ) 
	{
	    double w = options.outWidth;
	    double h = options.outHeight;

	    // -1 turns a limit off. e.g. 4000x3000 with at most 1000000 pixels gives ceil(sqrt(12)) =
	    // 4, while a 500 minimum side and no pixel limit gives min(8, 6) = 6.
	    int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil( Math.sqrt( w * h / maxNumOfPixels ) );
	    int upperBound = (minSideLength == -1) ? 128 : (int) Math.min( Math.floor( w / minSideLength ), Math.floor( h / minSideLength ) );

	    if ( upperBound < lowerBound )
	    {
	        // return the larger one when there is no overlapping zone.
	        return lowerBound;
	    }

	    if ( (maxNumOfPixels == -1) && (minSideLength == -1) )
	    {
	        return 1;
	    }
	    else if ( minSideLength == -1 )
	    {
	        return lowerBound;
	    }
	    else
	    {
	        return upperBound;
	    }
	}
}
