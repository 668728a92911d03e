package vitamin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Pixels are stored as width*height ints in row-major order.
 */
public class VImage {

	public static final int NONE = -1;
	public static final int LUMINANCE = 0;
	public static final int RGB = 1;
	public static final int RGBA = 2;
	public static final int ARGB = 3;
	public static final int ALPHA = 4;
	public static final int BGR = 5;

	int 			_width;
	int 			_height;
	int 			_format;
	int[]			_data;
	
	/**
	 * -1 sizes mark an image that was never loaded. release() sets them to 0 instead.
	 */
	VImage(){
		_data = null;
		_height = -1;
		_width = -1;
		_format = NONE;
		
	}

	VImage(int w, int h, int imageFormat){
		createImage(w, h, imageFormat);
	}
	
	void release(){
		_data = null;
		_width = 0;
		_height = 0;
		_format = NONE;
	}
	

	public boolean loadFromFile(String filename){
		// Only an all-lower or all-upper suffix matches. There is no dot in the test, so any name
		// ending in "tga" goes to the TGA reader.
		if(filename.endsWith("tga") || filename.endsWith("TGA")){
			try {
				return loadImageTGA(filename);	
			} catch (IOException e) {
				System.err.println("(VImage)  Failed to load (TGA) image: "+filename);
				return false; 
			}
			
		}else{
			BufferedImage img = null;
		 
			try {
			// ImageIO.read returns null when no reader recognises the file.
			img = ImageIO.read(new File(filename));
			if (img == null) {
				System.err.println("(VImage)  Failed to load image: "+filename);
				return false;
			}
			_width = img.getWidth();
			 _height = img.getHeight();

			_data = new int[_width * _height];
			// getRGB always converts to packed default ARGB. _format below only records the source
			// type.
			img.getRGB(0, 0, _width, _height, _data, 0, _width);
			
			int imageFormat = RGB;
			
			// get image type
			int type = img.getType();
			switch(type){
			case BufferedImage.TYPE_CUSTOM:
				imageFormat = RGBA;
				System.out.println("(VTexture) Image type: CUSTOM");
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				imageFormat = LUMINANCE;
				System.out.println("(VTexture) Image type: LUMINANCE");
				break;
			case BufferedImage.TYPE_INT_BGR:
				System.out.println("(VTexture) Image type: BGR");
				imageFormat = RGB;
				break;
			case BufferedImage.TYPE_INT_RGB:
				System.out.println("(VTexture) Image type: RGB");
				imageFormat = RGB;
				break;
			case BufferedImage.TYPE_INT_ARGB:
				imageFormat = RGBA;
				System.out.println("(VTexture) Image type: RGBA");
				break;
			case BufferedImage.TYPE_INT_ARGB_PRE:
				imageFormat = RGBA;
				System.out.println("(VTexture) Image type: ARGB_PRE");
				break;
			case BufferedImage.TYPE_3BYTE_BGR:
				imageFormat = BGR;
				System.out.println("(VTexture) Image type: 3BYTE_BGR");
				break;
			case BufferedImage.TYPE_4BYTE_ABGR:
				imageFormat = RGBA;
				System.out.println("(VTexture) Image type: 4BYTE_ABGR");
				break;
			case BufferedImage.TYPE_4BYTE_ABGR_PRE:
				imageFormat = RGBA;
				System.out.println("(VTexture) Image type: 4BYTE_ABGR_PRE");
				break;
			default:
				imageFormat = NONE;
				break;	
			}
			
			_format = imageFormat;
			return true;
			} catch (IOException e) {
				System.err.println("(VImage)  Failed to load image: "+filename);
				return false; 
			}
		}
	}

	void createImage(int w, int h, int imageFormat){
	    _width  = w;
	    _height = h;
	    _data = new int[w*h];
	    _format = imageFormat;
	}

	protected boolean loadImageTGA(String filename) throws IOException {
	    InputStream is = createInput(filename);
	    if (is == null) return false;
	    try {
	      return readImageTGA(filename, is);
	    } finally {
	      is.close();
	    }
	}

	boolean readImageTGA(String filename, InputStream is) throws IOException {
	
	    byte header[] = new byte[18];
	    
	    
	    // A single read may return fewer bytes than asked, so keep reading until all 18 header
	    // bytes are in. End of stream before that fails the load.
	    int offset = 0;
	    do {
	      int count = is.read(header, offset, header.length - offset);
	      if (count == -1) return false;
	      offset += count;
	    } while (offset < 18);
	
	    /*
	      header fields:
	      0: image id field length
	      1: colormap type: 0=no colormap 1=has colormap
	
	      2: compression type
	            1 ubyte     uncompressed paletted
	            2 ubyte     uncompressed rgb 
	            3 ubyte     uncompressed black & white
	            9 ubyte     runlength paletted 
	            10 ubyte    runlength rgb
	            11 ubyte    compressed bw
	            32,33       other compression formats (not supported)
	
	      3-4: color of first entry (if using a colormap)
	      5-6: number of entries
	      7: number of bits per entry
	      8-9 xorigin
	      10-11: yorigin
	      12-13: image width
	      14-15: image height
	      16: bits per pixel (8 for bw or 16,24,32 for color
	
	      17: image attributes
	            bits 0-3: number of attribute (alpha) bits per pixel
	            bit 4: must be 0
	            bit 5: 1=origin at top 0=origin at bottom (right?)
	            bits 6-7: should be 0 for no interleaving
	            interleaving not supported
	     */
	
	    int format = 0;
	    // In header[17], 8 means eight alpha bits and adding 32 sets the top-origin bit.
	    if (((header[2] == 3) || (header[2] == 11)) && // uncompressed or RLE BW
	          ((header[16] == 8) &&         // 8 bits
	           ((header[17] == 8) || (header[17] == 8+32)))) { // origin
	      format = ALPHA;
	
	    } else if (((header[2] == 2) || (header[2] == 10)) &&  // uncompressed or RLE RGB
	                ((header[16] == 24) && // 24 bits (no alpha?)
	                 ((header[17] == 32) || (header[17] == 0)))) { // origin, none
	      format = RGB;
	
	    } else if (((header[2] == 2) || (header[2] == 10)) &&
	               ((header[16] == 32) && // 32 bits (with alpha)
	                ((header[17] == 8) || (header[17] == 32+8)))) { // origin
	      format = ARGB;
	    }
	
	    if (format == 0) {
	      System.err.println("Unknown .tga file format for " + filename);
	      return false;
	    }
	
	    // Width and height are 16-bit little-endian. & 0xff stops sign extension. Example: bytes
	    // 0x80, 0x02 give 640.
	    int w = ((header[13] & 0xff) << 8) + (header[12] & 0xff);
	    int h = ((header[15] & 0xff) << 8) + (header[14] & 0xff);
	
	    createImage(w, h, format);

	    // The image ID field, header[0] bytes long, comes before the pixels.
	    is.skip(header[0] & 0xff);
	
	    // where "upside down" means regular y axis for p5 images
	    boolean upsideDown = (header[17] & 0x20) != 0;
	    
	    
	    if ((header[2] == 2) || (header[2] == 3)) {  // not compressed
	      int index = 0;
	      int count;
	
	      // With bit 5 clear, the first row in the file is the bottom one: it goes to the last row
	      // of _data, and the rows fill upward.
	      if (!upsideDown) {
	        // read bottom row first
	        index = (h - 1) * w;
	        switch (format) {
	        case RGB:
	            for (int y = h-1; y >= 0; y--) {
	              for (int x = 0; x < w; x++) {
	                // The file order B, G, R(, A) packs into 0xAARRGGBB, and RGB gets alpha forced
	                // to 0xff. At end of stream read() gives -1, so such a pixel becomes
	                // 0xFFFFFFFF.
	                _data[index + x] =
	                  is.read() | (is.read() << 8) | (is.read() << 16) |
	                  0xff000000;
	              }
	              index -= w;
	            }
	          break;
	
	        case ARGB:
	            for (int y = h-1; y >= 0; y--) {
	              for (int x = 0; x < w; x++) {
	                _data[index + x] =
	                  is.read() | (is.read() << 8) | (is.read() << 16) |
	                  (is.read() << 24);
	              }
	              index -= w;
	            }
	          break;
	          
	        case ALPHA:
	        	for (int y = h-1; y >= 0; y--) {
	              for (int x = 0; x < w; x++) {
	            	  _data[index + x] = is.read();
	              }
	              index -= w;
	            }
	          break;
	        }
	
	      } else {  // origin at top: rows in file order
	        count = w*h;
	        switch (format) {
	        case RGB:
	            for (int i = 0; i < count; i++) {
	            	_data[i] =
	                  is.read() | (is.read() << 8) | (is.read() << 16) |
	                  0xff000000;
	
	            }
	          break;
	
	        case ARGB:
	            for (int i = 0; i < count; i++) {
	            	_data[i] =
	                  is.read() | (is.read() << 8) | (is.read() << 16) |
	                  (is.read() << 24);
	            }
	          break;
	
	        case ALPHA:
	            for (int i = 0; i < count; i++) {
	            	_data[i] = is.read();
	            }
	          break;
	        }
	      }  // not flipped
	    } else {
	    	
	    	int index = 0;
	        int rle;   // RLE packet header
	    	
	    	int[] inout = _data;
	    	
	    	while (index<inout.length) {  //Decode RLE data until done
		        rle = is.read();
		        if (rle == -1) return false;  // truncated file
		        
		        // A set high bit marks a run packet. rle - 127 equals (rle & 0x7f) + 1. Example:
		        // 0x83 = 131 repeats one pixel 4 times.
		        boolean isRLE = (rle & 0x80) != 0;
		        if(isRLE){
		        	rle = rle - 127;             //Decode packet header
		        	
		        	int pixel = 0;
		            switch (format) {
					case RGB:
						pixel = 0xff000000 | is.read() | (is.read() << 8) | (is.read() << 16);
						break;
						
					case ARGB:
						pixel = is.read() | (is.read() << 8) | (is.read() << 16) | (is.read() << 24);
						break;
						
					case ALPHA:
						pixel = is.read();
						break;
					}
		        	
		        	
		        	for (int i=0; i<rle; i++) {       //Write packet pixel data
		        		inout[index++] = pixel;
		        		// Stops a run from writing past the end of the pixel array.
		        		if (index==inout.length) break;
		        	}
		        	
		        }else{
		        	// A raw packet holds (rle & 0x7f) + 1 literal pixels.
		        	rle = rle + 1;
		        	
		        	switch (format) {
					case RGB:
						for (int i=0;i<rle;i++){
							inout[index++] = 0xff000000 | is.read() | (is.read() << 8) | (is.read() << 16);
						}
						break;
						
					case ARGB:
						for (int i=0;i<rle;i++){
							inout[index++] = is.read() | (is.read() << 8) | (is.read() << 16) | (is.read() << 24);
						}
						break;
						
					case ALPHA:
						for (int i=0;i<rle;i++){
							inout[index++] = is.read();
						}
						break;
					}
		        }
		       
	    	}
	    	
	    	// For compressed data the rows are flipped only when bit 5 is clear. Rows y and h-1-y
	    	// swap through one spare row, and the middle row of an odd height stays put.
	    	if(!upsideDown){
	    		int[] temp = new int[w];
	    		// flip vertically
		    	for (int y = 0; y<h/2; y++) {
		    		int z = h-1-y;
		    		System.arraycopy(inout, y*w,    temp, 0, w);
		    		System.arraycopy(inout, z*w,  inout, y*w, w);
		    		System.arraycopy(temp,  0,    inout, z*w, w);
		    	}
	    	}
	    }
	    _format = format;
	    return true;
	}
	

	// reads local files, first from the data folder, then from the given path
    InputStream createInput(String filename) {  
      InputStream input = null;
      try {
        try {
          try {
            input = new FileInputStream(VStringUtil.dataPath(filename));
            if (input != null) return input;
          } catch (IOException e) {
          }
           
          try {
            
            input = new FileInputStream(filename);
            if (input == null) return null;
            return input;
          } catch (IOException e) {
            return null;
          }
        } catch (SecurityException e) {
          return null;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getFormat() {
		return _format;
	}
	
	/**
	 * Returns the internal array, not a copy.
	 */
	public int[] getData() {
		return _data;
	}
}
