/*
 * Reads little-endian values from an in-memory byte array. It wraps the array in a big-endian
 * DataInputStream and swaps the bytes of each result. SetBuf must be called before any read.
 * Strings carry a length prefix, either as UTF-16 code units padded to four bytes or as raw UTF-8
 * bytes.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class InputBuf
{
    ByteArrayInputStream    iByteBuf;
    DataInputStream         iInBuf;

    public InputBuf()
    {
        iByteBuf    = null;
        iInBuf      = null;
    }
    
    public void SetBuf(byte[] inBuf)
    {
        iByteBuf    = new ByteArrayInputStream(inBuf);
        iInBuf      = new DataInputStream(iByteBuf);
    }

    public void Reset() throws IOException
    {
        // Goes back to the start of the buffer, since nothing in this class sets a mark.
        iInBuf.reset();
    }
    
    public int ReadByte() throws IOException
    {
        // Returns one unsigned byte from 0 to 255, or -1 at the end of the buffer.
        return iInBuf.read();
    }

    public void ReadData(byte[] buff) throws IOException
    {
        iInBuf.read(buff);
    }

    public int ReadInt() throws IOException
    {
        // 小端序转换
        int temp1 = iInBuf.readInt();
        // Because & binds tighter than |, each term isolates one byte: bytes 01 02 03 04 are read
        // as 0x01020304 and come out as 0x04030201.
        return (temp1 << 24 | temp1 << 8 & 0x00ff0000 | temp1 >> 8 & 0x0000ff00 | temp1 >> 24 & 0x000000ff);
    }

    public long ReadUInt32() throws IOException
    {
        long temp   = iInBuf.readInt();
        // Same swap as ReadInt, but done in a long with the top byte masked. Bytes FF 00 00 00
        // give 255, and 00 00 00 FF give 4278190080 rather than a negative int.
        return  (temp << 24 & 0xff000000L | temp << 8 & 0x00ff0000 | temp >> 8 & 0x0000ff00 | temp >> 24 & 0x000000ff);
    }

    public long ReadLong() throws IOException
    {
        // 小端序转换
        return Long.reverseBytes(iInBuf.readLong());
    }

    public int ReadChar() throws IOException
    {
        // 小端序转换
        int temp    = iInBuf.readChar();
        return (temp >> 8 & 0x00ff) | (temp << 8 & 0xff00);
    }

    public short ReadShort() throws IOException
    {
        // 小端序转换
        short   temp    = iInBuf.readShort();
        return  (short) ((temp >> 8 & 0x00ff) | (short) ((temp << 8 & 0xff00)));
    }

    public String ReadStr() throws IOException
    {
        // Java以字符读，2个字节一个字符
        int     l   = ReadInt();
        char[]  t   = new char[l];
        // Each code unit takes two bytes. An odd count reads one more unit as padding, so l = 3
        // uses 6 bytes plus 2, keeping the total a multiple of four.
        for (int i = 0; i < l; ++i) t[i] = (char) ReadChar();

        // 4 Align
        if (0 != (l & 0x00000001)) ReadChar();

        return new String(t);
    }

    public String ReadUTF8() throws IOException
    {
        // 带长度前缀的UTF-8字符串
        int len = ReadInt();

        // A length of 0 gives an empty string and a negative length gives null; in both cases no
        // string bytes are read.
        if (0 < len)
        {
            byte[]  str = new byte[len];
            iInBuf.read(str);
            
            return new String(str, "UTF-8");
        }
        else if (0 == len)
        {
            return "";
        }
        
        return null;
    }

    public void close()
    {
        try
        {
            iInBuf.close();
            iByteBuf.close();
        }
        catch (IOException e)
        {
        }
    }
}
