/*
 * Builds tag-length-value byte encodings of nested nodes in memory: each node holds a tag and its
 * content bytes, children are appended as already-encoded bytes, and getByte emits the header
 * followed by the content. The nested subclasses only preset the tag in their constructors. A
 * parent must be filled after its children, because add copies a child's bytes at that moment and
 * later changes to the child are not seen.
 */
package galvoto.token;

public class ASNtype {
	/**
	 * The values above 255 are used only as two-byte tlv_long tags, written high byte first by
	 * getByte.
	 */
	private final static int TLV_INT = 2;
	private final static int TLV_SEQUENCE = 12418;
	private final static int TLV_SEQUENCE_short = 48;
	private final static int TLV_SET = 12674;
	private final static int TLV_SET_short = 49;
	private final static int TLV_OID = 6;
	private final static int TLV_NULL = 5;
	private final static int TLV_ZERO= 160;
	private final static int TLV_ZERO_LONG= 41090;
	private final static int TLV_OctetString = 4;
	private final static int TLV_OctetString_long = 1154;
	private final static int TLV_UTF8String = 12;
	private final static int TLV_PrintString = 19;
	private final static int TLV_UTCTime = 23;
	
	/**
	 * Node whose header is a two-byte tag and a two-byte big-endian length, so content up to 65535
	 * bytes is encoded exactly; len counts content bytes only.
	 */
	public static class tlv_long
	{
		public short tag;
		public int len;
		public byte[] data;
		tlv_long()
		{
			tag = 0;
			len= 0;
			data=null;
		}
		/**
		 * Replaces the content with a copy of dat_len bytes starting at scr_index; when dat is
		 * null, only len changes and data is left as it was.
		 */
		void load(byte[] dat,int dat_len,int scr_index)
		{
			if(dat!=null)
			{
				data = new byte[dat_len];
				System.arraycopy(dat, scr_index, data, 0, dat_len);
			}
			len =  dat_len;
		}
		/**
		 * Grows data by allocating an array of the combined size and copying the old bytes and
		 * then the new ones, so each call copies the whole current content; for example len 10
		 * plus dat_len 5 yields a 15-byte data.
		 */
		void add(byte[] dat,int dat_len,int scr_index)
		{	
			if(data!=null)
			{
				byte[] tmp = new byte[len];
				System.arraycopy(data, 0, tmp, 0, len);
				data = new byte[(dat_len + len)];
				System.arraycopy(tmp, 0, data, 0, len);
				System.arraycopy(dat, scr_index, data, len, dat_len);
			}
			else
			{
				data = new byte[dat_len];
				System.arraycopy(dat, scr_index, data, 0, dat_len);
			}
			len += dat_len;
		}
		/**
		 * Appends the child's complete encoding; len+2 is exactly the size of its getByte result,
		 * header included, just as len+4 and len+3 are for the other two overloads.
		 */
		void add(tlv_short tlv)
		{
			add(tlv.getByte(),tlv.len+2,0);
		}
		void add(tlv_long tlv)
		{
			add(tlv.getByte(),tlv.len+4,0);
		}
		void add(tlvOctetString81 tlv)
		{
			add(tlv.getByte(),tlv.len+3,0);
		}
		byte[] getByte()
		{
			byte [] dat = new byte[len + 4];
			// Shifting then masking keeps the 16-bit pattern even for a negative short: tag 41090,
			// stored as -24446, still yields bytes 0xA0 then 0x82.
			dat[0] = (byte)((tag>>8)&0xFF);
			dat[1] = (byte)((tag)&0xFF);
			dat[2] = (byte)((len>>8)&0xFF);
			dat[3] = (byte)((len)&0xFF);
			// With null data the content bytes stay zero.
			if(data!= null)
				System.arraycopy(data, 0, dat, 4, len);
			return dat;
		}
		
		
	}
	/**
	 * Node with a one-byte tag and a one-byte length; only the low 8 bits of len are written, so
	 * content is expected to stay at or below 255 bytes.
	 */
	public static class tlv_short
	{
		
		public byte tag;
		public int len;
		public byte[] data;
		
		tlv_short()
		{
			tag= 0;
			len = 0;
			data =null;
		}
		
		/**
		 * Unlike tlv_long.load, dat must not be null here, because it is copied unconditionally.
		 */
		void load(byte[] dat,int dat_len,int scr_index)
		{
			data = new byte[dat_len];
			System.arraycopy(dat, scr_index, data, 0, dat_len);
			len =  dat_len;
		}
		
		void add(byte[] dat,int dat_len,int scr_index)
		{
			if(data!=null)
			{
				byte[] tmp = new byte[len];
				System.arraycopy(data, 0, tmp, 0, len);
				data = new byte[(dat_len + len)];
				System.arraycopy(tmp, 0, data, 0, len);
				System.arraycopy(dat, scr_index, data, len, dat_len);
				
			}
			else
			{
				data = new byte[dat_len];
				System.arraycopy(dat, scr_index, data, 0, dat_len);
			}
			len += dat_len;
		}
		void add(tlv_short tlv)
		{
			add(tlv.getByte(),tlv.len+2,0);
		}
		byte[] getByte()
		{
			byte [] dat = new byte[len + 2];
			dat[0] = tag;
			dat[1] = (byte)((len)&0xFF);
			if(data!= null)
				System.arraycopy(data, 0, dat, 2, len);
			return dat;
		}
		
	}
	/**
	 * Fixed three-byte header of the TLV_OctetString byte, 0x81 and a single length byte, so len
	 * must stay at or below 255; getByte never reads the tag field.
	 */
	public static class tlvOctetString81  
	{
		
		public short tag;
		public int len;
		public byte[] data;
		public tlvOctetString81()
		{
			tag= 1153;
			len = 0;
			data =null;
		}
		void load(byte[] dat,int dat_len,int scr_index)
		{
			
			data = new byte[dat_len];
			System.arraycopy(dat, scr_index, data, 0, dat_len);
			len =  dat_len;
		}
		byte[] getByte()
		{
			byte [] dat = new byte[len + 3];
			dat[0] = TLV_OctetString;
			dat[1] = (byte)(0x81);
			dat[2] = (byte)((len)&0xFF);
			if(data!= null)
				System.arraycopy(data, 0, dat, 3, len);
			return dat;
		}
	}
public static class tlvINT extends tlv_short
{
public tlvINT()
{
	tag = TLV_INT;
}
}
public static class tlvSET extends tlv_short
{
public tlvSET()
{
	tag = TLV_SET_short;
}
}

public static class tlvSETlong extends tlv_long
{
public tlvSETlong()
{
	tag = TLV_SET;
}
}
public static class tlvSEshort extends tlv_short
{
public tlvSEshort()
{
	tag = TLV_SEQUENCE_short;
}
}
public static class tlvSElong extends tlv_long
{
public tlvSElong()
{
	tag = TLV_SEQUENCE;
}
}
public static class tlvOID extends tlv_short
{
public tlvOID()
{
	tag = TLV_OID;
}
}
public static class tlvNULL extends tlv_short
{
/**
 * Left empty, it encodes as the tag byte followed by a zero length byte.
 */
public tlvNULL()
{
	tag = TLV_NULL;
	len = 0;
	data =null;
}
}
public static class tlvZero extends tlv_short
{
public tlvZero()
{
	// 160 is outside the signed byte range, so the cast is required; the stored -96 has the same
	// bit pattern when written out.
	tag = (byte)TLV_ZERO;
}
}
public static class tlvZeroLong extends tlv_long
{
public tlvZeroLong()
{
	// 41090 exceeds Short.MAX_VALUE and needs the cast; the constants assigned without a cast fit
	// their field type.
	tag = (short)TLV_ZERO_LONG;
}
}
public static class tlvOctetString extends tlv_short
{
public tlvOctetString()
{
	tag = TLV_OctetString;
}
}
public static class tlvOctetStringLong extends tlv_long
{
public tlvOctetStringLong()
{
	tag = TLV_OctetString_long;
}
}
public static class tlvPrintString extends tlv_short
{
public tlvPrintString()
{
	tag = TLV_PrintString;
}
}
public static class tlvUTCTime extends tlv_short
{
public tlvUTCTime()
{
	tag = TLV_UTCTime;
}
}
public static class tlvUTF8String extends tlv_short
{
public tlvUTF8String()
{
	tag = TLV_UTF8String;
}
}

}
