/*
 * Rebuilds indexed-color PNG images from a compact container that holds a set of palettes, a small
 * head for each image and the raw image chunks, and caches the decoded Bitmaps per image and
 * palette. The constructor reads the container header and works out where the palettes, heads and
 * image data begin. MakePNG joins a fixed PNG signature and IHDR, the image's stored IHDR CRC, one
 * palette entry, the image data and an IEND chunk, then writes in the width, height and bit depth.
 * The buffer and clear methods fill and empty the cache, and drawImage draws with an anchor and an
 * optional stored offset. addPalette, setPalette and expandTrns edit the palette area in place and
 * shift the computed offsets to match.
 */
package com.jalvedex.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jalvedex.utils.util;

public class CNG4 
{	//Compact Png Format
	Paint paint;
	/**
	 * Eight header bytes; palette entries start right after them, at plte_offset.
	 */
	private byte CNG_HEAD_LENGTH = 1 + 1 + 2 + 1 + 2 + 1;
	private byte png_head_length = 8;//data length(2byte), IHDR crc(4byte), width, height
	private byte type;
	private boolean short_size;
	private boolean has_offset;
	private int image_count;
	private int plte_length;
	int plte_count;
	private int plte_offset;
	private int head_offset;
	/**
	 * Start of each image's data: the previous start plus the previous image's stored data length.
	 */
	private int[] data_offset;
	/**
	 * Decoded bitmaps in palette-major order: image i with palette p sits at image_count*p + i,
	 * and null means not built yet.
	 */
	private Bitmap[] buffer;
	
	/**
	 * Template for the PNG signature and a 13-byte IHDR chunk (30x16 placeholders, bit depth 8,
	 * color type 3 for indexed color); it is 29 bytes long, so width sits at 16..19, height at
	 * 20..23 and bit depth at 24.
	 */
	private static byte[] head =
    {   (byte)(0x89&0xFF),
        'P','N','G',
        13,10,26,10,
        //length
        0,0,0,13,
        'I','H','D','R',
        //w,h,bit_depth,color_type,compression,filter,interlace,crc32
        0,0,0,30,
        0,0,0,16,
        8,3,0,0,0
    };
	/**
	 * An empty IEND chunk with its fixed CRC.
	 */
	private static byte[] tail =
    {   0,0,0,0,
        'I','E','N','D',
        (byte)0xAE,
        (byte)0x42,
        (byte)0x60,
        (byte)0x82
    };
	private static final int CRC32_LENGTH = 4;
	protected byte[] file;
	
	
	public CNG4(byte[] file)
    {
		this.file = file;
        // header: file[2] flags, file[3] image count, file[4] bit depth,
        // file[5..6] palette length, file[7] palette count;
        // then the palettes, the per-image heads and the image data

        this.type = file[2];
        this.short_size = (type & 0x01)!=0;//width and height stored as 2 bytes each
        // The head grows from 8 to 10 bytes, and width then sits at 6..7 and height at 8..9; with
        // offsets as well it is 12 bytes.
        if (short_size) png_head_length+=2;
        this.has_offset = (type&0x02)!=0;//each image has a draw offset
        if (has_offset) png_head_length+=2;
        this.image_count = file[3]&0xFF;
        this.plte_length = readUShort(file, 5);
        this.plte_count = file[7]&0xFF;
        this.plte_offset = CNG_HEAD_LENGTH;
        // Example: 2 palettes of 50 bytes put the first head at 8+100 = 108.
        this.head_offset = plte_offset+plte_count*plte_length;
        data_offset = new int[image_count];
        // Data follows all the heads. Index 0 is written unconditionally, so the container needs
        // at least one image. With 3 eight-byte heads after the example above, image 0's data
        // starts at 108+24 = 132.
        data_offset[0] = head_offset+png_head_length*image_count;
        for (int i=1;i<image_count;i++) 
        	data_offset[i] = data_offset[i-1]+
        						readUShort(file, head_offset+png_head_length*(i-1));
        buffer = new Bitmap[image_count*plte_count];
    }

	private final Bitmap MakePNG(int idx, int plteid)
	{
		int headoff = head_offset+png_head_length*idx;
        int length=  readUShort(this.file, headoff);
    	// Room for the template, the IHDR CRC from the image head, one whole palette entry, the
    	// image data and IEND.
    	byte[] png=  new byte[head.length+
	           		CRC32_LENGTH+
	                 plte_length+
	                 length+
	                 tail.length];
    	int pos =  0;
        System.arraycopy(head,0,png,pos,head.length);
        pos+=head.length;
        // The CRC sits after the 2-byte length in the head and replaces the template's IHDR CRC,
        // so it covers the width, height and bit depth written below rather than the placeholders.
        System.arraycopy(file,headoff+2,png,pos,CRC32_LENGTH);
        pos+=CRC32_LENGTH;
        System.arraycopy(file,plte_offset+plte_length*plteid,png,pos,plte_length);
        pos+=plte_length;
        System.arraycopy(file, data_offset[idx], png, pos, length);
        pos += length;
        System.arraycopy(tail,0,png,pos,tail.length);
        // Two-byte sizes fill the low 16 bits of the big-endian width and height; one-byte sizes
        // fill only the lowest byte, which limits those images to 255 pixels per side.
        if (this.short_size)//rewrite width, height
        {
            png[18] = file[headoff+6];
            png[19] = file[headoff+7];
            png[22] = file[headoff+8];
            png[23] = file[headoff+9];
        }
        else
        {
            png[19] = file[headoff+6];
            png[23] = file[headoff+7];
        }
        // file[4] holds one bit depth for every image.
        png[24] = file[4];//PNG bit depth

        // Nothing is cached here; buffer stores the result and drawImage only uses it.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
	}
	public final int getImageCount()
	{
		return this.image_count;
	}
	public final int getWidth(int id){
		// Width from the image head: two bytes at 6..7, or one byte at 6.
		return this.short_size?
				readUShort(this.file, this.head_offset+this.png_head_length*id+6):
				this.file[(this.head_offset+this.png_head_length*id+6)]&0xff;
	}
	public final int getHeight(int id){
		// Height from the image head: two bytes at 8..9, or one byte at 7.
		return this.short_size?
				readUShort(this.file, (this.head_offset+this.png_head_length*id+8)):
				this.file[(this.head_offset+this.png_head_length*id+7)]&0xff;
	}
	
	/**
	 * An argument of -1 selects all images or all palettes, and any other value selects one entry;
	 * with id -1, endid becomes image_count-1.
	 */
	public final void clear(int id, int plteid)
	{
		int startid = 0;
	    int startpid = 0;
	    int endid = this.image_count + id;
	    int endpid = this.plte_count - 1;
	    if (id != -1)
	    {
	        startid = endid = id;
	    }
	    if (plteid != -1)
	    {
	        startpid = endpid = plteid;
	    }
	    for (int j = startpid; j <= endpid; j++)
	    {
	        for (int i = startid; i <= endid; i++)
	        {
	            this.buffer[this.image_count * j + i] = null;
	        }
	    }
	}
	/**
	 * Builds missing bitmaps and keeps existing ones. An id of 0 or more selects one image, and a
	 * negative id selects images 0 through image_count+id (so -1 means all, -2 all but the last).
	 * A plteid of -1 selects every palette.
	 */
	public final void buffer(int id, int plteid)
	{
		int startid = 0;
	    int startpid = 0;
	    int endid = this.image_count + id;
	    int endpid = this.plte_count - 1;
	    if (id >= 0)
	    {
	        startid = endid = id;
	    }
	    if (plteid != -1)
	    {
	        startpid = endpid = plteid;
	    }
	    for (int j = startpid; j <= endpid; j++)
	    {
	        for (int i = startid; i <= endid; i++)
	        {
	            if (this.buffer[this.image_count * j + i] == null)
	            {
	                this.buffer[this.image_count * j + i] = this.MakePNG(i, j);
	            }
	        }
	    }
	}
	/**
	 * Inclusive range whose negative ends count from the end: with 5 images, (1, -1, p) builds
	 * images 1 to 4.
	 */
	public final void buffer(int startid, int endid, int plteid)
	{
		int startpid = 0;
	    int endpid = this.plte_count - 1;
	    if (startid < 0) startid += this.image_count;
	    if (endid < 0) endid += this.image_count;
	    if (plteid != -1)
	    {
	        startpid = endpid = plteid;
	    }
	    for (int j = startpid; j <= endpid; j++)
	    {
	        for (int i = startid; i <= endid; i++)
	        {
	            if (this.buffer[this.image_count * j + i] == null)
	            {
	                this.buffer[this.image_count * j + i] = this.MakePNG(i, j);
	            }
	        }
	    }
	}
	/**
	 * The anchor a (0 is treated as 7) picks which point x,y names: 1-3 the bottom edge, 4-6 the
	 * vertical middle, 7-9 the top; a%3 of 1 means left, 2 the middle and 0 the right. Example: a
	 * 40x20 bitmap at (100,100) with a=5 is drawn from (80,90). A bitmap not yet buffered is
	 * decoded for this call only.
	 */
	public final void drawImage(int idx, int plteid, int x, int y, int a, Canvas g)
	{
	    Bitmap m = this.buffer[this.image_count * plteid + idx];
	    if (m == null) m = this.MakePNG(idx, plteid);
	    if (a==0) a = 7;
	    if (a >= 1 && a <= 3)
	    {
	        y -= m.getHeight();
	    }
	    if (a >= 4 && a <= 6)
	    {
	        y -= m.getHeight() / 2;
	    }
	    if (a % 3 == 0)
	    {
	        x -= m.getWidth();
	    }
	    if (a % 3 == 2)
	    {
	        x -= m.getWidth() / 2;
	    }
	    // Stored offsets are signed bytes, -128..127, added after anchoring.
	    if (this.has_offset)
	    {
	        // the x/y offset bytes follow the size fields
	        int offset_offset = this.head_offset +
	                                this.png_head_length * idx +
	                                8 +
	                                (this.short_size?2:0);
	        g.drawBitmap(m,
	                this.file[offset_offset]+x,
	                this.file[offset_offset + 1]+y,
	                paint);
	    }
	    else
	    {
	    	g.drawBitmap(m,
	                  x,
	                  y,
	                  paint);
	    }
	}
	
	/**
	 * Same anchoring and offset as the other drawImage, but the anchor uses the bitmap's own size,
	 * and the bitmap is then stretched to width by height from the resulting corner.
	 */
	public final void drawImage(int idx, int plteid, int x, int y, int a, int width, int height,Canvas g)
	{
	    Bitmap m = this.buffer[this.image_count * plteid + idx];
	    if (m == null) m = this.MakePNG(idx, plteid);
	    if (a==0) a = 7;
	    if (a >= 1 && a <= 3)
	    {
	        y -= m.getHeight();
	    }
	    if (a >= 4 && a <= 6)
	    {
	        y -= m.getHeight() / 2;
	    }
	    if (a % 3 == 0)
	    {
	        x -= m.getWidth();
	    }
	    if (a % 3 == 2)
	    {
	        x -= m.getWidth() / 2;
	    }
	    if (this.has_offset)
	    {
	        // the x/y offset bytes follow the size fields
	        int offset_offset = this.head_offset +
	                            this.png_head_length * idx +
	                            8 +
	                            (this.short_size?2:0);
	        x += this.file[offset_offset];
	        y += this.file[offset_offset + 1];
	        g.drawBitmap(m,null,new Rect(x,y,x+width,y+height),paint);
	    }
	    else
	    {
	    	g.drawBitmap(m,null,new Rect(x,y,x+width,y+height),paint);
	    }
	}
	
	/**
	 * The object cannot be used after this, as buffer and file are gone.
	 */
	public final void release()
	{
		this.clear(-1, -1);
		this.buffer=null;
	    this.file = null;
	}

	/**
	 * Returns a copy of palette entry plteid.
	 */
	public final byte[] getPalette(int plteid)
	{
		byte[] plte = new byte[this.plte_length];
	    System.arraycopy(this.file, this.plte_offset + this.plte_length * plteid, plte, 0, this.plte_length);
	    return plte;
	}
	/**
	 * Inserts plte after the last palette, so only head_offset and data_offset move; plte is
	 * expected to be plte_length bytes, like the arrays getPalette returns. Returns the new
	 * palette's id: with 2 palettes it returns 2 and the count becomes 3.
	 */
	public final int addPalette(byte[] plte)
	{
		byte[] newfile = new byte[this.file.length+ this.plte_length];
	    System.arraycopy(this.file,0,newfile, 0, this.head_offset);
	    System.arraycopy(plte,0,newfile, this.head_offset, plte.length);
	    System.arraycopy(this.file,this.head_offset,newfile, this.head_offset+ this.plte_length, this.file.length - this.head_offset);
	    this.file = null;
	    this.file = newfile;
	    this.head_offset += this.plte_length;
	    for (int i = this.image_count-1; i>=0; i--)
	    {
	        this.data_offset[i] += this.plte_length;
	    }
	    // Palette-major order keeps existing bitmaps at the same indices, and the new palette's
	    // slots start empty.
	    Bitmap[] newbuffer = new Bitmap[this.image_count * (this.plte_count + 1)];
	    for (int i = 0; i < this.buffer.length; i++)
	    {
	        newbuffer[i] = this.buffer[i];
	    }
	    // Empties the old array; its bitmaps stay referenced from newbuffer.
	    clear(-1,-1);
	    this.buffer=null;
	    this.buffer = newbuffer;
	    System.gc();
	    return this.plte_count++;
	}
	/**
	 * Overwrites palette plteid in place, so sizes and offsets do not change, and rebuilds only
	 * the bitmaps already buffered with it.
	 */
	public final void setPalette(int plteid, byte[] plte)
	{
	    System.arraycopy(plte,0,this.file, this.plte_offset + this.plte_length * plteid, this.plte_length);

	    // temp walks that palette's buffer row from its last slot: with 4 images and palette 1, it
	    // visits slots 7 down to 4 for images 3 down to 0.
	    int temp = (plteid + 1) * this.image_count - 1;
	    int i = this.image_count - 1;
	    for (; i>=0; i--, temp--)
	    {
	        if (this.buffer[temp] != null)
	        {
	            this.clear(i, plteid);
	            this.buffer(i, plteid);
	        }
	    }
	}
	/**
	 * Pads each palette's tRNS chunk to one alpha entry per PLTE color. Lengths are read from the
	 * first palette only, so every entry must share its layout: PLTE length, type, colorlen RGB
	 * bytes and CRC, then the tRNS length, type and data.
	 */
	public final void expandTrns()
	{
	    int pstart = this.plte_offset;
	    int colorlen = util.readInt(file,pstart);
	    int colors = colorlen/3;
	    // The 8 skips the PLTE length and type, and the PLTE data and CRC follow, which leads to
	    // the tRNS length.
	    int trnslen = util.readInt(file,pstart+8+colorlen+CRC32_LENGTH);
	    int trnses = trnslen/1;

	    if (colors> trnses)
	    {
	        // Example: 48 PLTE bytes give 16 colors, and 10 alpha bytes mean adding is 6, so each
	        // entry grows by 6.
	        int adding = colors- trnses;
	        int newlen = this.plte_length + adding;
	        byte[] newpltes = new byte[this.plte_count * newlen];
	        int newstart = 0;
	        for (int i = 0; i < this.plte_count; i++)
	        {
	        	// Copies everything up to the end of the old alpha data, leaving out the old tRNS
	        	// CRC.
	        	int temp = 8+colorlen+CRC32_LENGTH+8+trnslen;
	            System.arraycopy(this.file,pstart,newpltes,newstart,temp);
	            // temp now points past the padded alpha data, where the new CRC goes; the padding
	            // stays zero, which in a PNG tRNS chunk means fully transparent.
	            temp += newstart + adding;
	            // The new tRNS length (colors) goes 8 bytes before the data, ahead of the chunk
	            // type.
	            util.writeInt((int)(colors),newpltes,temp-colors-CRC32_LENGTH-CRC32_LENGTH);
	            // The CRC covers the chunk type and the padded data.
	            byte[] crc = util.crc32(newpltes, temp - colors - CRC32_LENGTH, colors + CRC32_LENGTH);
	            System.arraycopy(crc,0,newpltes,temp,CRC32_LENGTH);
	            newstart += newlen;
	            pstart += this.plte_length;
	        }
	        byte[] newfile = new byte[this.file.length + this.plte_count * adding];
	        // The header is kept, the old palettes are replaced by newpltes, and everything from
	        // the heads on follows them.
	        System.arraycopy(this.file,0,newfile,0, this.plte_offset);
	        System.arraycopy(newpltes,0,newfile, this.plte_offset, newpltes.length);
	        System.arraycopy(this.file, this.head_offset, newfile,this.plte_offset + newpltes.length, this.file.length - this.head_offset);
	        this.file = null;
	        this.file = newfile;
	        newfile = null;
	        newpltes = null;
	        this.plte_length = newlen;

	        // Every palette grew, so the heads and data move by adding*plte_count.
	        int temp = adding * this.plte_count;
	        this.head_offset += temp;
	        for (int i = this.image_count-1; i>=0; i--)
	        {
	            this.data_offset[i] += temp;
	        }
	        System.gc();
	    }
	}
	/**
	 * Reads a big-endian unsigned 16-bit value: bytes 0x01, 0x2C give 300.
	 */
	public static final int readUShort(byte[] buf,int pos)
	{
		return ((buf[pos++]<<8)&0xFF00)|(buf[pos]&0xFF);
	}
}
