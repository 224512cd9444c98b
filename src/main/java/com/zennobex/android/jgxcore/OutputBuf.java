/*
 * Builds a little-endian binary message in memory: each Write method reorders bytes and hands them
 * to a DataOutputStream over a ByteArrayOutputStream, and ToByteArray returns everything written
 * since creation or the last Reset.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OutputBuf
{       
        private ByteArrayOutputStream iOutByteBuf;
              private DataOutputStream iOutBuf;
              
        public OutputBuf() {
                iOutByteBuf = new ByteArrayOutputStream();
                iOutBuf = new DataOutputStream(iOutByteBuf);
        }
        
        public int Size() {
                return iOutByteBuf.size();
        }
        
        public byte[] ToByteArray() {
                return iOutByteBuf.toByteArray();
        }
        
        public void Reset() {
                iOutByteBuf.reset();
        }
        
        public void Write(byte[] iByteBuf) throws IOException
        {
                iOutBuf.write(iByteBuf);
        }
        
        public void Write(byte[] iByteBuf, int offset, int length) throws IOException
        {
                iOutBuf.write(iByteBuf,offset,length);
        }
        public void WriteLong(long iLong) throws IOException
        {
                // reverseBytes undoes DataOutputStream's big-endian order, so 1L comes out as 01
                // followed by seven zero bytes.
                iOutBuf.writeLong(Long.reverseBytes(iLong));
        }
        public void WriteInt(int iInt) throws IOException
        {
                // write in little-endian byte order
                int ub = (iInt << 24 & 0xff000000)|( iInt << 8 & 0x00ff0000 )|( iInt >> 8 & 0x0000ff00 )|( iInt >> 24 & 0x000000ff ) ;
                // The swap above turns 0x11223344 into 0x44332211, which writeInt then emits
                // big-endian as 44 33 22 11.
                iOutBuf.writeInt( ub );
        }
        
        public void WriteUInt32(long iInt) throws IOException
        {
            // Only the low 32 bits of the long are kept, so 0xFFFFFFFFL writes FF FF FF FF and
            // larger values lose their upper bits.
            long ub = iInt << 24 & 0xff000000L |
                      iInt << 8 & 0x00ff0000L |
                      iInt >> 8 & 0x0000ff00L |
                      iInt >> 24 & 0x000000ffL;
            iOutBuf.writeInt( (int)ub );
        }

        public void WriteShort(int iShort) throws IOException
        {
                // Only the low 16 bits count: 0x1234 is written as 34 12.
                iOutBuf.writeShort( iShort >> 8 & 0x00ff |( iShort << 8 & 0xff00 )  );
        }
        public void WriteChar (char iChar) throws IOException
        {
                iOutBuf.writeShort( iChar >> 8 & 0x00ff | ( iChar << 8 & 0xff00) );
        }
        public void WriteStr(String ustr) throws IOException
        {
                int i, len;
                len = ustr.length();
                // Layout is an int char count, then UTF-16 units little-endian; an odd count gets
                // a zero unit, so "abc" takes 4 + 6 + 2 = 12 bytes.
                WriteInt(len);
                for (i = 0; i < len; ++i)
                {
                        WriteChar(ustr.charAt(i));
                }
                if ((len&1) != 0) // align 2 byte
                {
                        WriteChar((char)0);
                }
        }

    public void WriteUTF8(String ustr) throws IOException
    {
        if (ustr!=null && ustr.length()>0 ){
          byte[] buf = ustr.getBytes("UTF-8");
          // The prefix is the UTF-8 byte count, not the char count.
          WriteInt(buf.length);
          iOutBuf.write(buf);
        }else {
          // 0 marks an empty string and -1 a null one, so a reader can tell them apart.
          if(ustr!=null)
            WriteInt(0);
          else
            WriteInt(-1);
        }
    }

        public void close()
        {
                try
                {
                        // Closing a ByteArrayOutputStream has no effect, so ToByteArray still
                        // returns the data afterwards.
                        iOutByteBuf.close();
                        iOutBuf.close();
                }
                catch (Exception e)
                {
                }     
        }
}
